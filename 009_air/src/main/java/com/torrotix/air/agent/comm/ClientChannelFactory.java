/*
 * Opens a client channel for one ServerConnectionPath. It appends the fixed event endpoint to the
 * path's WebSocket URI, creates a WebSocketClientHandler for that URI, and bootstraps an NIO
 * channel whose initializer receives the URI, the proxy and that handler. The server URI, proxy
 * and path are stored as channel attributes. The send and receive helpers are attached as soon as
 * the connect starts, and the result wraps the handler together with the pending connect future.
 */
package com.torrotix.air.agent.comm;

import com.torrotix.air.devilfish.agentcomm.ServerConnectionPath;
import com.torrotix.air.devilfish.agentcomm.proto.RecvHelperFactory;
import com.torrotix.air.devilfish.agentcomm.proto.SendHelperFactory;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Objects;

import javax.net.ssl.SSLException;

public class ClientChannelFactory {
    
    private final WebSocketClientHandlerFactory wschFactory;
    private final EventLoopGroup group;
    private final WebSocketInitializerFactory webSocketInitializerFactory;
    
    private final SendHelperFactory sendHelperFactory;
    private final RecvHelperFactory recvHelperFactory;
    
    public ClientChannelFactory(
        final EventLoopGroup group,
        final WebSocketClientHandlerFactory wschFactory,
        final WebSocketInitializerFactory webSocketInitializerFactory,
        final SendHelperFactory sendHelperFactory,
        final RecvHelperFactory recvHelperFactory)
        throws SSLException
    {
        this.group = Objects.requireNonNull(group);
        this.wschFactory = Objects.requireNonNull(wschFactory);
        this.webSocketInitializerFactory = Objects.requireNonNull(webSocketInitializerFactory);
        this.sendHelperFactory = Objects.requireNonNull(sendHelperFactory);
        this.recvHelperFactory = Objects.requireNonNull(recvHelperFactory);
    }
    
    public ClientChannel create(ServerConnectionPath path) {
        URI eventUri = join(path.getWebSocketURI(), "/agent-api/v1/wss/event");
        WebSocketClientHandler wsHandler = wschFactory.create(eventUri);
        
        Bootstrap bstrap = new Bootstrap();
        bstrap
            .group(group)
            .channel(NioSocketChannel.class)
            .attr(UCDAttrKeys.ServerUri, path.getWebSocketURI())
            .attr(UCDAttrKeys.ProxyAddress, path.getProxy())
            .attr(UCDAttrKeys.ServerConnectionPath, path)
            .handler(webSocketInitializerFactory.create(eventUri, path.getProxy(), wsHandler));
        
        int port = eventUri.getPort();
        if(port == -1)
            port = "wss".equalsIgnoreCase(eventUri.getScheme()) || "https".equalsIgnoreCase(eventUri.getScheme()) ? 443 : 80;
        // The target is the event URI's host; here the proxy address is only stored as an
        // attribute and passed to the initializer.
        ChannelFuture connectionFuture = bstrap.connect(eventUri.getHost(), port);
        
        // The channel is available from the future before the connection completes, so the helpers
        // are in place before any frame handler looks them up.
        Channel ch = connectionFuture.channel();
        ch.attr(UCDAttrKeys.Sender).set(sendHelperFactory.createFromChannel(ch));
        ch.attr(UCDAttrKeys.Recver).set(recvHelperFactory.createFromChannel(ch));
        
        return new ClientChannel(wsHandler, connectionFuture);
    }
    
    private URI join(URI base, String path) {
        String baseText = base.toString();
        while(baseText.endsWith("/"))
            baseText = baseText.substring(0, baseText.length() - 1);
        while(path.startsWith("/"))
            path = path.substring(1);
        
        try {
            return new URI(baseText + "/" + path);
        }
        catch(URISyntaxException e) {
            // Wraps the checked exception so create needs no throws clause; the message shows the
            // base URI and the trimmed path.
            throw new RuntimeException(String.format("cannot join URI: uri=%s path=%s", base, path), e);
        }
    }

}
