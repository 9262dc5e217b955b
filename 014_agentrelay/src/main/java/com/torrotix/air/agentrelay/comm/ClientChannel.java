/*
 * Bundles the three futures of one outgoing relay connection attempt: TCP connect, WebSocket
 * handshake and first message received, so callers can attach a listener to each stage. The
 * channel is taken from the connect future, which has one as soon as the connect is started.
 */
package com.torrotix.air.agentrelay.comm;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;

import java.util.Objects;

public class ClientChannel {
    
    private final ChannelFuture connectionFuture;
    private final ChannelFuture webSocketHandshakeFuture;
    private final ChannelFuture firstMessageFuture;
    
    public ClientChannel(ChannelFuture connectionFuture, 
            ChannelFuture webSocketHandshakeFuture,
            ChannelFuture firstMessageFuture) {
        this.connectionFuture = Objects.requireNonNull(connectionFuture);
        this.webSocketHandshakeFuture = Objects.requireNonNull(webSocketHandshakeFuture);
        this.firstMessageFuture = Objects.requireNonNull(firstMessageFuture);
    }
    
    public Channel getChannel() {
        return connectionFuture.channel();
    }
    
    public ChannelFuture getConnectionFuture() {
        return connectionFuture;
    }
    
    public ChannelFuture getWebSocketHandshakeFuture() {
        return webSocketHandshakeFuture;
    }
    
    public ChannelFuture getFirstMessageFuture() {
        return firstMessageFuture;
    }    

}
