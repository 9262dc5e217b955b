/*
 * Builds a Netty client connection for one server path, aimed at the relay-event WebSocket
 * endpoint under the path's WebSocket URI. The server URI and path are stored as channel
 * attributes, where the pin handler reads the host and RelayWSClient reads the path. The connect
 * is started without waiting, and the matching handshake and first-message futures from the
 * handler are returned together.
 */
package com.torrotix.air.agentrelay.comm;

import com.torrotix.air.devilfish.agentcomm.ServerConnectionPath;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Objects;

public class ClientChannelFactory {
    
    private final EventLoopGroup group;
    private final WebSocketClientHandlerFactory webSocketClientHandlerFactory;
    private final WebSocketInitializerFactory webSocketInitializerFactory;
    
    public ClientChannelFactory(
            EventLoopGroup group,
            WebSocketClientHandlerFactory webSocketClientHandlerFactory,
            WebSocketInitializerFactory webSocketInitializerFactory) {
        this.group = Objects.requireNonNull(group);
        this.webSocketClientHandlerFactory = Objects
                .requireNonNull(webSocketClientHandlerFactory);
        this.webSocketInitializerFactory = Objects
                .requireNonNull(webSocketInitializerFactory);
    }
    
    public ClientChannel create(ServerConnectionPath path) {
        
        // Both the handler and the initializer get this joined URI, while the channel attribute
        // keeps the unjoined base URI.
        URI eventUri = join(path.getWebSocketURI(), "/agent-api/v1/wss/relay-event");
        WebSocketClientHandler webSocketClientHandler = 
                webSocketClientHandlerFactory.create(eventUri);
        Bootstrap bootstrap = new Bootstrap()
                .group(group)
                .channel(NioSocketChannel.class)
                .attr(UCDAttrKeys.ServerUri, path.getWebSocketURI())
                .attr(UCDAttrKeys.ServerConnectionPath, path)
                .handler(webSocketInitializerFactory.create(
                        eventUri, webSocketClientHandler));
        ChannelFuture connectionFuture = bootstrap.connect(
                eventUri.getHost(), eventUri.getPort());
        
        Channel channel = connectionFuture.channel();
        
        // Handshake and first-message futures are looked up for this channel on the same handler
        // that the initializer installs.
        ChannelFuture webSocketHandshakeFuture = webSocketClientHandler
                .getHandshakeFuture(channel);
        
        ChannelFuture firstMessageFuture = webSocketClientHandler
                .getFirstMessageFuture(channel);
        
        return new ClientChannel(connectionFuture, webSocketHandshakeFuture,
                firstMessageFuture);
    }
    
    /**
     * Trims trailing slashes from the base and leading slashes from the path, then joins with
     * exactly one slash; e.g. base ending in "/" plus "/agent-api/v1/wss/relay-event" yields a
     * single slash between them. A result that fails to parse becomes a RuntimeException.
     */
    private URI join(URI base, String path) {
        StringBuilder sb = new StringBuilder();
        sb.append(base);
        while (sb.length() > 0 && sb.charAt(sb.length() - 1) == '/') {
            sb.setLength(sb.length() - 1);
        }
        while (path.startsWith("/")) {
            path = path.substring(1);
        }
        try {
            return new URI(sb.toString() + '/' + path);
        }
        catch (URISyntaxException e) {
            throw new RuntimeException(
                    String.format("cannot join URI: uri=%s path=%s", base, path), 
                    e);
        }
    }

}
