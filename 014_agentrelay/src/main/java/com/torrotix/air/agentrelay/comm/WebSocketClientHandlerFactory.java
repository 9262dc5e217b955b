/*
 * Creates one WebSocketClientHandler per server URI. Each handler gets a fresh version 13
 * handshaker and a fresh frame handler, so no handshake or frame state is shared between handlers.
 */
package com.torrotix.air.agentrelay.comm;

import io.netty.handler.codec.http.DefaultHttpHeaders;
import io.netty.handler.codec.http.websocketx.WebSocketClientHandshaker;
import io.netty.handler.codec.http.websocketx.WebSocketClientHandshakerFactory;
import io.netty.handler.codec.http.websocketx.WebSocketVersion;

import java.net.URI;
import java.util.Objects;

public class WebSocketClientHandlerFactory {
    private final WebSocketFrameHandlerFactory webSocketFrameHandlerFactory;

    public WebSocketClientHandlerFactory(WebSocketFrameHandlerFactory webSocketFrameHandlerFactory) {
        this.webSocketFrameHandlerFactory = Objects.requireNonNull(webSocketFrameHandlerFactory);
    }

    public WebSocketClientHandler create(URI uri) {
        // Uses no subprotocol, disallows extensions and adds no extra headers to the handshake
        // request.
        WebSocketClientHandshaker handshaker = WebSocketClientHandshakerFactory.newHandshaker(
                uri, WebSocketVersion.V13, null, false, new DefaultHttpHeaders());

        WebSocketFrameHandler frameHandler = webSocketFrameHandlerFactory.create();
        return new WebSocketClientHandler(handshaker, frameHandler);
    }
}
