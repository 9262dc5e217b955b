package com.torrotix.air.agentrelay.proxy;

import com.torrotix.air.agentrelay.proxy.response.ProxyResponseEncoder;
import com.torrotix.air.agentrelay.proxy.response.ProxyResponseFactory;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpServerCodec;

/**
 * Sets up each accepted proxy connection: HTTP parsing, the reply encoder, the first-request timer
 * and the CONNECT handler that turns the connection into a tunnel.
 */
class ProxyInitializer extends ChannelInitializer<SocketChannel> {
    private static final int MAX_REQUEST_SIZE = 64 * 1024;

    private final ProxyResponseFactory proxyResponseFactory;

    ProxyInitializer(ProxyResponseFactory proxyResponseFactory) {
        this.proxyResponseFactory = proxyResponseFactory;
    }

    @Override
    protected void initChannel(SocketChannel ch) throws Exception {
        ChannelPipeline p = ch.pipeline();
        p.addLast(new HttpServerCodec());
        p.addLast(new HttpObjectAggregator(MAX_REQUEST_SIZE));
        p.addLast(new ProxyResponseEncoder());
        p.addLast(new FirstRequestTimeoutHandler());
        p.addLast(new TunnelCreationHandler(proxyResponseFactory, new ConnectionFactory()));
    }
}
