/*
 * Sets up the pipeline of each new channel to the server: idle detection, an optional proxy
 * handler, TLS for the server host, a key-pin check, HTTP codec and aggregation, the WebSocket
 * client handler and a final exception handler. Order matters because inbound data passes through
 * handlers in the order they are added.
 */
package com.torrotix.air.agent.comm;

import com.torrotix.air.agent.comm.proxy.UCDHttpProxyHandler;
import com.torrotix.air.devilfish.agentcomm.GenericExceptionHandler;
import com.torrotix.air.devilfish.agentcomm.ProxyAddress;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.http.HttpClientCodec;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.timeout.IdleStateHandler;

import java.net.InetSocketAddress;
import java.net.URI;

class WebSocketInitializer extends ChannelInitializer<SocketChannel> {
    private final URI uri;
    private final ProxyAddress proxyAddress;
    private final SslContext sslCtx;
    private final WebSocketClientHandler clientHandler;
    private final AgentPublicKeyPinHandlerFactory
            agentPublicKeyPinHandlerFactory;
    
    WebSocketInitializer(URI uri, 
            ProxyAddress proxyAddress,
            SslContext sslCtx,
            WebSocketClientHandler handler,
            AgentPublicKeyPinHandlerFactory agentPublicKeyPinHandlerFactory) {
        if (uri == null) throw new NullPointerException();
        if (sslCtx == null) throw new NullPointerException();
        if (handler == null) throw new NullPointerException();
        if (agentPublicKeyPinHandlerFactory == null) {
            throw new NullPointerException();
        }
        this.uri = uri;
        this.proxyAddress = proxyAddress;
        this.sslCtx = sslCtx;
        this.clientHandler = handler;
        this.agentPublicKeyPinHandlerFactory = agentPublicKeyPinHandlerFactory;
    }

    @Override
    protected void initChannel(SocketChannel ch) throws Exception {
        ChannelPipeline pipeline = ch.pipeline();
        // signal a reader-idle event if nothing is read for 90 seconds and a
        // writer-idle event (which sends NOIDLE) if nothing is written for
        // 30 seconds.
        pipeline.addLast(new IdleStateHandler(90, 30, 0));
        // The proxy handler sits closest to the socket, so the TLS and HTTP handlers added after
        // it work over the proxied connection.
        if (this.proxyAddress != null) {
            InetSocketAddress proxySocketAddress = 
                    this.proxyAddress.getResolvedInetSocketAddress();
            pipeline.addLast(new UCDHttpProxyHandler(proxySocketAddress));
        }
        // Host and port come from the server URI, not the proxy, so the TLS handshake targets the
        // server; a URI with no explicit port gives -1.
        pipeline.addLast(
                "SSL",
                this.sslCtx.newHandler(
                    ch.alloc(),
                    this.uri.getHost(), 
                    this.uri.getPort()));
        pipeline.addLast(this.agentPublicKeyPinHandlerFactory.create(
                this.uri.getHost()));
        pipeline.addLast(new HttpClientCodec());
        pipeline.addLast(new HttpObjectAggregator(8192));
        // The same client handler instance goes into every channel this initializer sets up.
        pipeline.addLast(this.clientHandler);
        pipeline.addLast(new GenericExceptionHandler());
    }
}
