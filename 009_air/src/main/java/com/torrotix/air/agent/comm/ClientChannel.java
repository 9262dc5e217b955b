package com.torrotix.air.agent.comm;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;

import java.util.Objects;

/**
 * One connection attempt: its channel and the futures of the TCP connect, the WebSocket handshake
 * and the server's first message.
 */
public class ClientChannel {
    private final WebSocketClientHandler handler;
    private final ChannelFuture connectionFuture;

    ClientChannel(WebSocketClientHandler handler, ChannelFuture connectionFuture) {
        this.handler = Objects.requireNonNull(handler);
        this.connectionFuture = Objects.requireNonNull(connectionFuture);
    }

    /**
     * The channel is available as soon as the connect is started, before it completes.
     */
    public Channel getChannel() {
        return connectionFuture.channel();
    }

    public ChannelFuture getConnectionFuture() {
        return connectionFuture;
    }

    public ChannelFuture getWebSocketHandshakeFuture() {
        return handler.getHandshakeFuture(getChannel());
    }

    public ChannelFuture getFirstMessageFuture() {
        return handler.getFirstMessageFuture(getChannel());
    }
}
