/*
 * Drives the client side of a WebSocket connection on a Netty pipeline. Activation starts the
 * handshake, and the first inbound message finishes it: that step records the agent's local IP,
 * completes the handshake promise and hands control to the frame handler. After that, text frames
 * go to the frame handler while ping, pong and close frames are handled here. Idle events either
 * close a connection that has stopped receiving or send a keep-alive message. A proxy connection
 * event stores a validated relay ID as a channel attribute, and exceptionCaught fails the shared
 * handshake promise if it is still pending.
 */
package com.torrotix.air.agent.comm;

import com.torrotix.air.agent.AgentNetworkInfoLookup;
import com.torrotix.air.agent.comm.proxy.UCDProxyConnectionEvent;
import com.torrotix.air.devilfish.agentcomm.NoIdleMessage;
import com.torrotix.air.devilfish.agentcomm.PinAttrs;
import com.torrotix.air.devilfish.agentcomm.RelayId;
import com.torrotix.air.devilfish.agentcomm.proto.SendHelper;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.websocketx.CloseWebSocketFrame;
import io.netty.handler.codec.http.websocketx.PingWebSocketFrame;
import io.netty.handler.codec.http.websocketx.PongWebSocketFrame;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketClientHandshaker;
import io.netty.handler.codec.http.websocketx.WebSocketFrame;
import io.netty.handler.timeout.IdleState;
import io.netty.handler.timeout.IdleStateEvent;
import io.netty.util.CharsetUtil;

import java.net.InetSocketAddress;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Client works with Netty to handle WebSocket handshaking and frame handling.
 */
class WebSocketClientHandler extends SimpleChannelInboundHandler<Object> {

    private static final Logger log = Logger.getLogger(WebSocketClientHandler.class);

    private final WebSocketClientHandshaker handshaker;
    private final AgentNetworkInfoLookup agentIPLookup;
    private final AgentWebSocketFrameHandler frameHandler;

    /**
     * Created lazily by getHandshakeFuture from whichever channel asks first; it is succeeded in
     * channelRead0 or failed in exceptionCaught.
     */
    private ChannelPromise handshakeFuture;
    /**
     * Cached copy of the channel's Sender attribute, filled on first use by getSender.
     */
    private SendHelper sender;

    public WebSocketClientHandler(WebSocketClientHandshaker handshaker,
                                    AgentNetworkInfoLookup agentIPLookup,
                                    AgentWebSocketFrameHandler frameHandler) {
        // Each getClass call below dereferences the argument just stored, so a null argument
        // throws NullPointerException at construction.
        this.handshaker = handshaker;
        this.handshaker.getClass();
        this.agentIPLookup = agentIPLookup;
        this.agentIPLookup.getClass();
        this.frameHandler = frameHandler;
        this.frameHandler.getClass();
    }

    /**
     * Synchronized so that outside callers and the handler itself get the same promise: the first
     * call creates it from the given channel, and later calls return it whatever channel they
     * pass.
     */
    synchronized ChannelPromise getHandshakeFuture(Channel ch) {
        if (handshakeFuture != null) {
            return handshakeFuture;
        }
        else {
            return (handshakeFuture = ch.newPromise());
        }
    }

    /**
     * Delegates entirely to the frame handler, which owns the promise for the first message after
     * the handshake.
     */
    ChannelPromise getFirstMessageFuture(Channel ch) {
        return frameHandler.getFirstMessageFuture(ch);
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) {
        // Starts the handshake as soon as the connection is up; the server's HTTP response comes
        // back through channelRead0.
        handshaker.handshake(ctx.channel());
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) {
        log.debug("WebSocket client disconnected");
    }

    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
        // Send heartbeats, close idle connections.
        if (evt instanceof IdleStateEvent) {
            IdleStateEvent idleEvt = (IdleStateEvent) evt;
            // No data received within the reader timeout, so the connection is closed rather than
            // kept.
            if (idleEvt.state() == IdleState.READER_IDLE) {
                log.error("Closing idle connection");
                ctx.close();
            }
            else if (idleEvt.state() == IdleState.WRITER_IDLE) {
                // Nothing written within the writer timeout, so a keep-alive message is sent to
                // keep traffic flowing on the connection.
                log.debug("Sending NOIDLE");
                getSender(ctx).send(NoIdleMessage.INSTANCE);
            }
            // Idle events stop here and are not passed further down the pipeline.
            return;
        }
        // Record the relay ID if we connect through a proxy.
        if (evt instanceof UCDProxyConnectionEvent) {
            UCDProxyConnectionEvent connEvt = (UCDProxyConnectionEvent) evt;
            HttpHeaders headers = connEvt.responseHeaders();
            if (headers != null) {
                for (Map.Entry<String, String> e : headers) {
                    log.info(String.format("Proxy response header: %s=%s", e.getKey(), e.getValue()));
                }
                // An absent header leaves the relay ID attribute untouched, and a malformed value
                // is only logged.
                String id = headers.get("X-UCD-Relay-ID");
                if (id != null) {
                    if (!RelayId.isRelayId(id)) {
                        log.warn("Proxy reported invalid relay ID: relayId="+id);
                    }
                    else {
                        RelayId relayId = new RelayId(id);
                        // Stored on the channel so that
                        // WebSocketFrameFactory.createAgentInitMessage can include it as relay
                        // info.
                        ctx.channel().attr(UCDAttrKeys.ProxyRelayId).set(relayId);
                    }
                }
            }
        }
        // Proxy events and all other event types continue along the pipeline.
        super.userEventTriggered(ctx, evt);
    }

    @Override
    public void channelRead0(ChannelHandlerContext ctx, Object msg) throws Exception {
        Channel ch = ctx.channel();
        // Until the handshake completes, the message is assumed to be the server's HTTP upgrade
        // response; any other type fails the cast.
        if (!handshaker.isHandshakeComplete()) {
            // Throws if the upgrade response is rejected, which routes to exceptionCaught and
            // fails the handshake promise; on success the IP is recorded before the promise
            // completes, so code waiting on the promise sees it.
            handshaker.finishHandshake(ch, (FullHttpResponse) msg);

            // On handshake completion, record the agent's IP address from the local endpoint.
            agentIPLookup.setIp(((InetSocketAddress)ch.localAddress()).getAddress().getHostAddress());

            // Connection is officially established.
            getHandshakeFuture(ch).setSuccess();

            // Handle matters now in the specifics of the frame handler.
            frameHandler.handshakeComplete(ctx);
            return;
        }

        // Once the handshake is done, an HTTP response is a protocol violation; the exception ends
        // up in exceptionCaught.
        if (msg instanceof FullHttpResponse) {
            FullHttpResponse response = (FullHttpResponse) msg;
            throw new IllegalStateException(
                    "Unexpected FullHttpResponse (getStatus=" + response.status() +
                            ", content=" + response.content().toString(CharsetUtil.UTF_8) + ')');

        }

        WebSocketFrame frame = (WebSocketFrame) msg;
        if (log.isDebugEnabled()) {
            log.debug(String.format("Received frame: ch=%s local=%s remote=%s peer=%s class=%s",
                        ch.id(), ch.localAddress(), ch.remoteAddress(), PinAttrs.getPeerName(ch),
                        frame.getClass().getSimpleName()));
        }

        if (frame instanceof TextWebSocketFrame) {
            frameHandler.frameReceived(ctx, (TextWebSocketFrame) frame);
        }
        else if (frame instanceof PingWebSocketFrame) {
            // SimpleChannelInboundHandler releases the frame after channelRead0 returns, and the
            // pong reuses the same buffer, so an extra reference keeps the payload alive until the
            // pong is written.
            frame.content().retain();
            write(ctx, new PongWebSocketFrame(frame.content()));
        }
        else if (frame instanceof PongWebSocketFrame) {
            // nothing
        }
        else if (frame instanceof CloseWebSocketFrame) {
            // Closes the channel without sending a close frame back.
            ctx.close();
        }
        else {
            log.info("Received unimplemented websocket frame type: "+frame.getClass().getSimpleName());
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        // The exception is forwarded down the pipeline first; the promise is then failed only if
        // still pending, so a handshake that already succeeded is left as is.
        ctx.fireExceptionCaught(cause);
        ChannelPromise handshakeFuture = getHandshakeFuture(ctx.channel());
        if (!handshakeFuture.isDone()) {
            handshakeFuture.setFailure(cause);
        }
    }

    private void write(ChannelHandlerContext ctx, Object msg) {
        // Write failures are raised as pipeline exceptions and also close the channel.
        ctx.writeAndFlush(msg)
            .addListener(ChannelFutureListener.FIRE_EXCEPTION_ON_FAILURE)
            .addListener(ChannelFutureListener.CLOSE_ON_FAILURE);
    }

    private SendHelper getSender(ChannelHandlerContext ctx) {
        // Looked up only while no sender is cached; once found, it is reused for every later call.
        if (sender == null) {
            sender = ctx.channel().attr(UCDAttrKeys.Sender).get();
        }
        return sender;
    }
}
