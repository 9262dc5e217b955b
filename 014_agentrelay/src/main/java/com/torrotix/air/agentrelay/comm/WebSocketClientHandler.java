/*
 * Drives one WebSocket client connection over Netty. It starts the handshake when the channel
 * becomes active and completes it with the first HTTP response. After that it routes frames: text
 * frames go to a WebSocketFrameHandler, pings are answered, and close frames close the channel. A
 * lazily created promise reports the handshake outcome, succeeding after finishHandshake and
 * failing from exceptionCaught. Idle-state events close a connection that has gone quiet on reads,
 * or send a NOIDLE text frame when writes have been idle.
 */
package com.torrotix.air.agentrelay.comm;

import com.torrotix.air.devilfish.agentcomm.PinAttrs;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.websocketx.CloseWebSocketFrame;
import io.netty.handler.codec.http.websocketx.PingWebSocketFrame;
import io.netty.handler.codec.http.websocketx.PongWebSocketFrame;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketClientHandshaker;
import io.netty.handler.codec.http.websocketx.WebSocketFrame;
import io.netty.handler.timeout.IdleState;
import io.netty.handler.timeout.IdleStateEvent;
import io.netty.util.CharsetUtil;

import java.util.Objects;

import org.apache.log4j.Logger;

class WebSocketClientHandler extends SimpleChannelInboundHandler<Object> {
    private static final Logger log = Logger.getLogger(WebSocketClientHandler.class);

    private final WebSocketClientHandshaker handshaker;
    private final WebSocketFrameHandler frameHandler;
    /**
     * Created on first request and reused afterwards. All access goes through the synchronized
     * getter.
     */
    private ChannelPromise handshakeFuture;

    public WebSocketClientHandler(WebSocketClientHandshaker handshaker, WebSocketFrameHandler frameHandler) {
        this.handshaker = Objects.requireNonNull(handshaker);
        this.frameHandler = Objects.requireNonNull(frameHandler);
    }

    /**
     * Whichever caller comes first creates the promise on the given channel; later calls return
     * that same promise whatever channel they pass, so one handler instance serves a single
     * channel.
     */
    synchronized ChannelPromise getHandshakeFuture(Channel ch) {
        if (handshakeFuture != null)
            return handshakeFuture;

        return handshakeFuture = ch.newPromise();
    }

    ChannelPromise getFirstMessageFuture(Channel ch) {
        return frameHandler.getFirstMessageFuture(ch);
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) {
        handshaker.handshake(ctx.channel());
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) {
        log.debug("WebSocket client disconnected");
    }

    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
        if (evt instanceof IdleStateEvent) {
            IdleStateEvent idleEvt = (IdleStateEvent) evt;

            if (idleEvt.state() == IdleState.READER_IDLE) {
                log.error("Closing idle connection");
                ctx.close();
            }
            else if (idleEvt.state() == IdleState.WRITER_IDLE) {
                log.debug("Sending NOIDLE");
                write(ctx, new TextWebSocketFrame("NOIDLE"));
            }

            return;
        }

        super.userEventTriggered(ctx, evt);
    }

    @Override
    public void channelRead0(ChannelHandlerContext ctx, Object msg) throws Exception {
        Channel ch = ctx.channel();

        // Before the handshake completes, the only expected message is the server's upgrade
        // response, hence the cast. The order matters: the handshaker finishes first, then the
        // promise succeeds, then the frame handler is told.
        if (!handshaker.isHandshakeComplete()) {
            handshaker.finishHandshake(ch, (FullHttpResponse) msg);
            getHandshakeFuture(ch).setSuccess();
            frameHandler.handshakeComplete(ctx);
            return;
        }

        // An HTTP response after the handshake is unexpected. Throwing here routes the error to
        // exceptionCaught.
        if (msg instanceof FullHttpResponse) {
            FullHttpResponse response = (FullHttpResponse) msg;
            throw new IllegalStateException("Unexpected FullHttpResponse (getStatus=" + response.status() +
                    ", content=" + response.content().toString(CharsetUtil.UTF_8) + ")");
        }

        WebSocketFrame frame = (WebSocketFrame) msg;

        if (log.isDebugEnabled()) {
            log.debug(String.format("Received frame: ch=%s local=%s remote=%s peer=%s class=%s", ch.id(), ch.localAddress(),
                    ch.remoteAddress(), PinAttrs.getPeerName(ch), frame.getClass().getSimpleName()));
        }

        if (frame instanceof TextWebSocketFrame) {
            frameHandler.frameReceived(ctx, (TextWebSocketFrame) frame);
        }
        else if (frame instanceof PingWebSocketFrame) {
            // SimpleChannelInboundHandler releases the ping once this method returns, and the pong
            // reuses the same buffer. The extra retain keeps that buffer alive until the pong is
            // written.
            frame.content().retain();
            write(ctx, new PongWebSocketFrame(frame.content()));
        }
        else if (frame instanceof PongWebSocketFrame) {
            // pongs need no handling
        }
        else if (frame instanceof CloseWebSocketFrame) {
            ctx.close();
        }
        else {
            log.info("Received unimplemented websocket frame type: " + frame.getClass().getSimpleName());
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        // The exception is passed on down the pipeline first. A handshake promise that has already
        // succeeded is left untouched.
        ctx.fireExceptionCaught(cause);

        // connection failures and handshake failures are caught here
        // want client to know that the connection failure 'future' is 'done'
        ChannelPromise handshakeFuture = getHandshakeFuture(ctx.channel());
        if (!handshakeFuture.isDone())
            handshakeFuture.setFailure(cause);
    }

    /**
     * On a failed write, the error is fired into the pipeline and the channel is closed, so a
     * failed pong or NOIDLE write ends the connection.
     */
    private void write(ChannelHandlerContext ctx, Object msg) {
        ctx.writeAndFlush(msg)
            .addListener(ChannelFutureListener.FIRE_EXCEPTION_ON_FAILURE)
            .addListener(ChannelFutureListener.CLOSE_ON_FAILURE);
    }
}
