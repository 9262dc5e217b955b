/*
 * Builds the client channel pipeline for the relay's WebSocket connection. In order it adds an
 * application-handshake timeout, TLS to the URI's host and port, a key-pin check for that host,
 * the HTTP client codec and aggregator, the WebSocket client handler, and a final exception
 * handler. Inbound data passes these handlers front to back, so each one sees only what the
 * handlers before it let through.
 */
package com.torrotix.air.agentrelay.comm;

import com.torrotix.air.devilfish.agentcomm.ApplicationHandshakeTimeoutHandler;
import com.torrotix.air.devilfish.agentcomm.GenericExceptionHandler;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.http.HttpClientCodec;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslHandler;

import java.net.URI;
import java.util.Objects;

class WebSocketInitializer extends ChannelInitializer<SocketChannel> {
    private final URI uri;
    private final SslContext sslCtx;
    private final WebSocketClientHandler webSocketClientHandler;
    private final RelayPublicKeyPinHandlerFactory agentPublicKeyPinHandlerFactory;

    WebSocketInitializer(URI uri, SslContext sslCtx, WebSocketClientHandler webSocketClientHandler,
            RelayPublicKeyPinHandlerFactory agentPublicKeyPinHandlerFactory) {
        this.uri = Objects.requireNonNull(uri);
        this.sslCtx = Objects.requireNonNull(sslCtx);
        this.webSocketClientHandler = Objects.requireNonNull(webSocketClientHandler);
        this.agentPublicKeyPinHandlerFactory = Objects.requireNonNull(agentPublicKeyPinHandlerFactory);
    }

    @Override
    protected void initChannel(SocketChannel ch) throws Exception {
        ChannelPipeline p = ch.pipeline();

        // Placed ahead of TLS, using the initial-request timeout from RelayTimeouts.
        p.addLast(new ApplicationHandshakeTimeoutHandler(RelayTimeouts.getInitialRequestMillis()));

        // The host and port give the TLS engine the peer's name and port.
        SslHandler sslHandler = sslCtx.newHandler(ch.alloc(), uri.getHost(), uri.getPort());

        // Zero disables the SSL handler's own handshake timeout.
        sslHandler.setHandshakeTimeoutMillis(0L);

        p.addLast("SSL", sslHandler);
        // A new pin handler is created for each channel, for the URI host, and placed right after
        // the SSL handler.
        p.addLast(agentPublicKeyPinHandlerFactory.create(uri.getHost()));
        p.addLast(new HttpClientCodec());
        // Combines HTTP message parts into one full message of at most 8192 content bytes, so the
        // handler after it receives whole responses.
        p.addLast(new HttpObjectAggregator(8192));
        p.addLast(webSocketClientHandler);
        // Last in the pipeline, so it receives exceptions that earlier handlers did not handle.
        p.addLast(new GenericExceptionHandler());
    }

}
