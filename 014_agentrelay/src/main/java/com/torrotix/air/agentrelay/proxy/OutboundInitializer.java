/*
 * Serves as the outbound channel initializer; it adds no handlers and, being a ChannelInitializer,
 * removes itself, leaving the pipeline empty after connect.
 */
package com.torrotix.air.agentrelay.proxy;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.socket.SocketChannel;

class OutboundInitializer extends ChannelInitializer<SocketChannel> {
    @Override
    protected void initChannel(SocketChannel ch) throws Exception {
        // Intentionally empty
    }
}
