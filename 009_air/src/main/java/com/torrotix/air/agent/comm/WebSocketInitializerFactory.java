/*
 * Holds the TLS context and pin-handler factory shared by connections and combines them with a
 * per-connection URI, proxy and client handler to build a WebSocketInitializer.
 */
package com.torrotix.air.agent.comm;

import com.torrotix.air.devilfish.agentcomm.ProxyAddress;

import io.netty.handler.ssl.SslContext;

import java.net.URI;

public class WebSocketInitializerFactory {

    private final SslContext clientSslContext;
    private final AgentPublicKeyPinHandlerFactory
            agentPublicKeyPinHandlerFactory;

    public WebSocketInitializerFactory(SslContext clientSslContext, 
            AgentPublicKeyPinHandlerFactory pinHandlerFactory) {
        if (clientSslContext == null) throw new NullPointerException();
        if (pinHandlerFactory == null) throw new NullPointerException();
        this.clientSslContext = clientSslContext;
        this.agentPublicKeyPinHandlerFactory = pinHandlerFactory;
    }
    
    /**
     * A null proxy means a direct connection, while a null uri or clientHandler is rejected by the
     * WebSocketInitializer constructor.
     */
    public WebSocketInitializer create(URI uri, ProxyAddress proxy,
            WebSocketClientHandler clientHandler) {
        return new WebSocketInitializer(uri, proxy, this.clientSslContext,
                clientHandler, this.agentPublicKeyPinHandlerFactory);
    }
}
