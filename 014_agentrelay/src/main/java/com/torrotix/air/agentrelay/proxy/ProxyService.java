/*
 * Runs the relay's HTTP proxy listener on the configured port. The constructor prepares a Netty
 * server bootstrap with a one-thread acceptor group, a worker group, and a ProxyInitializer child
 * handler built around a response factory carrying the relay id. start binds the port. Binding is
 * asynchronous, so start waits briefly. A failure is then reported by throwing if the bind
 * finished within the wait, or by a fatal log if it finishes later.
 */
package com.torrotix.air.agentrelay.proxy;

import com.torrotix.air.agentrelay.AgentRelayProperties;
import com.torrotix.air.agentrelay.Service;
import com.torrotix.air.agentrelay.comm.DaemonThreadFactory;
import com.torrotix.air.agentrelay.proxy.response.ProxyResponseFactory;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;

import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class ProxyService implements Service {
    private final static Logger log = Logger.getLogger(ProxyService.class);

    private final int port;
    private final ServerBootstrap bootstrap;

    public ProxyService(AgentRelayProperties relayProperties) {
        port = relayProperties.getRelayHttpProxyPort();

        EventLoopGroup acceptorGroup = new NioEventLoopGroup(1,
                new DaemonThreadFactory("proxy-acceptor-pool"));
        // A thread count of 0 makes Netty use its default number of worker threads.
        EventLoopGroup workerGroup = new NioEventLoopGroup(0,
                new DaemonThreadFactory("proxy-worker-pool"));

        ProxyResponseFactory proxyResponseFactory =
                new ProxyResponseFactory(relayProperties.getRelayId());

        ProxyInitializer childHandler =
                new ProxyInitializer(proxyResponseFactory);

        // TCP_NODELAY is set on each accepted client channel, not on the listening socket.
        bootstrap = new ServerBootstrap()
                .group(acceptorGroup, workerGroup)
                .channel(NioServerSocketChannel.class)
                .childOption(ChannelOption.TCP_NODELAY, true)
                .childHandler(childHandler);
    }

    @Override
    public void start() {
        // An interrupted wait ends start without checking the bind result; the bind itself carries
        // on, and no listener is attached to report its outcome.
        try {
            ChannelFuture future = bootstrap.bind(port);

            // Waiting at most 100 ms keeps start from blocking; a failure that arrives after that
            // cannot reach the caller and is only logged by the listener below.
            if (future.await(100, TimeUnit.MILLISECONDS)) {
                // Bind completed quickly; fail on error
                if (!future.isSuccess()) {
                    Throwable cause = future.cause();
                    throw new RuntimeException(
                            "Proxy failed to start: " + cause.getMessage(),
                            cause);
                }
            }
            else {
                // Bind still pending; report a later failure
                future.addListener(startFuture -> {
                    if (!startFuture.isSuccess()) {
                        Throwable cause = startFuture.cause();
                        log.fatal("Proxy failed to start: " + cause.getMessage(),
                                cause);
                    }
                });
            }
        }
        catch (InterruptedException e) {
            // Restore the interrupt flag
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void stop() {
    }
}
