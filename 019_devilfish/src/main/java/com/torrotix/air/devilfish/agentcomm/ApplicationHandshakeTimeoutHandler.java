package com.torrotix.air.devilfish.agentcomm;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.util.concurrent.ScheduledFuture;

import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * Closes a channel whose application handshake (TLS, WebSocket upgrade and the server's init
 * message) has not completed within the given time after connecting. It removes itself when the
 * ApplicationHandshakeCompleteEvent arrives, so it must sit first in the pipeline.
 */
public class ApplicationHandshakeTimeoutHandler extends ChannelInboundHandlerAdapter {
    private static final Logger log = Logger.getLogger(ApplicationHandshakeTimeoutHandler.class);

    private final long millis;
    private ScheduledFuture<?> timeout;

    public ApplicationHandshakeTimeoutHandler(long millis) {
        this.millis = millis;
    }

    @Override
    public void channelActive(final ChannelHandlerContext ctx) throws Exception {
        timeout = ctx.executor().schedule(new Runnable() {
            @Override
            public void run() {
                log.error(String.format("Application handshake timed out: ch=%s local=%s remote=%s millis=%d",
                        ctx.channel().id(), ctx.channel().localAddress(), ctx.channel().remoteAddress(), millis));
                ctx.close();
            }
        }, millis, TimeUnit.MILLISECONDS);
        ctx.fireChannelActive();
    }

    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
        if (evt instanceof ApplicationHandshakeCompleteEvent) {
            cancel();
            ctx.pipeline().remove(this);
        }
        ctx.fireUserEventTriggered(evt);
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        cancel();
        ctx.fireChannelInactive();
    }

    private void cancel() {
        if (timeout != null) {
            timeout.cancel(false);
            timeout = null;
        }
    }
}
