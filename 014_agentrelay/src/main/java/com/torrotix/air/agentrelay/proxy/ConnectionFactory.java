/*
 * Starts a non-blocking outbound TCP connect to a target on the given event loop group and returns
 * the connect future without waiting, so the caller must act on its completion.
 */
package com.torrotix.air.agentrelay.proxy;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;

import java.net.InetSocketAddress;

class ConnectionFactory {

    ChannelFuture create(EventLoopGroup eventLoopGroup,
            InetSocketAddress target) {

        Bootstrap outbound = new Bootstrap()
                .group(eventLoopGroup)
                .channel(NioSocketChannel.class)
                .handler(new OutboundInitializer())
                // NB that we disable auto read and directly handle read
                // operations.
                .option(ChannelOption.AUTO_READ, false)
                .option(ChannelOption.CONNECT_TIMEOUT_MILLIS,
                        ProxyTimeouts.CONNECT_TIMEOUT)
                .option(ChannelOption.TCP_NODELAY, true);

        // The returned future fails if the connect has not completed within CONNECT_TIMEOUT,
        // 60,000 ms.
        return outbound.connect(target);
    }

}
