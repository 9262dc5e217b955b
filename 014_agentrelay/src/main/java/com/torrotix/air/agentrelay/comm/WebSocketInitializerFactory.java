/*
 * Keeps the client SSL context and the pin-handler factory, and builds a WebSocketInitializer for
 * a given server URI and client handler.
 */
package com.torrotix.air.agentrelay.comm;

import io.netty.handler.ssl.SslContext;

import java.net.URI;
import java.util.Objects;

public class WebSocketInitializerFactory {
    private final SslContext clientSslContext;
    private final RelayPublicKeyPinHandlerFactory agentPublicKeyPinHandlerFactory;

    public WebSocketInitializerFactory(SslContext clientSslContext,
            RelayPublicKeyPinHandlerFactory agentPublicKeyPinHandlerFactory) {
        this.clientSslContext = Objects.requireNonNull(clientSslContext);
        this.agentPublicKeyPinHandlerFactory = Objects.requireNonNull(agentPublicKeyPinHandlerFactory);
    }

    /**
     * Each call returns a new initializer, while the SSL context and pin factory are shared by all
     * of them.
     */
    public WebSocketInitializer create(URI uri, WebSocketClientHandler webSocketClientHandler) {
        return new WebSocketInitializer(uri, clientSslContext, webSocketClientHandler, agentPublicKeyPinHandlerFactory);
    }

}
