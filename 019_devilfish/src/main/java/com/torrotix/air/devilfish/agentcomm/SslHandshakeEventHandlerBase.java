package com.torrotix.air.devilfish.agentcomm;

import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.ssl.SslHandler;
import io.netty.handler.ssl.SslHandshakeCompletionEvent;

import java.util.Objects;

/**
 * Turns the TLS handshake event of the SslHandler registered under sslHandlerName into a call of
 * onHandshakeSuccess or onHandshakeFailure. The event goes on down the pipeline only when that call
 * returns true; other events always do.
 */
public abstract class SslHandshakeEventHandlerBase extends ChannelDuplexHandler {
    private final String sslHandlerName;

    protected SslHandshakeEventHandlerBase(String sslHandlerName) {
        this.sslHandlerName = Objects.requireNonNull(sslHandlerName);
    }

    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
        if (evt instanceof SslHandshakeCompletionEvent) {
            SslHandshakeCompletionEvent e = (SslHandshakeCompletionEvent) evt;
            boolean pass;
            if (e.isSuccess()) {
                SslHandler ssl = (SslHandler) ctx.pipeline().get(sslHandlerName);
                pass = onHandshakeSuccess(ctx, new SslSessionDetails(ssl.engine().getSession()));
            }
            else {
                pass = onHandshakeFailure(ctx, e.cause());
            }
            if (!pass) {
                return;
            }
        }
        ctx.fireUserEventTriggered(evt);
    }

    /** @return whether to pass the handshake event on */
    protected abstract boolean onHandshakeSuccess(ChannelHandlerContext ctx, SslSessionDetails details);

    /** @return whether to pass the handshake event on */
    protected abstract boolean onHandshakeFailure(ChannelHandlerContext ctx, Throwable cause);
}
