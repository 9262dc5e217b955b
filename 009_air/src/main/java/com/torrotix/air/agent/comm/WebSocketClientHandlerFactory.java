package com.torrotix.air.agent.comm;

import com.torrotix.air.agent.AgentNetworkInfoLookup;

import io.netty.handler.codec.http.DefaultHttpHeaders;
import io.netty.handler.codec.http.websocketx.WebSocketClientHandshaker;
import io.netty.handler.codec.http.websocketx.WebSocketClientHandshakerFactory;
import io.netty.handler.codec.http.websocketx.WebSocketVersion;

import java.net.URI;
import java.util.Objects;

/**
 * Builds a new handler, handshaker and frame handler on every call, since the handler keeps
 * per-connection handshake state.
 */
public class WebSocketClientHandlerFactory {
    private final AgentNetworkInfoLookup agentIPLookup;
    private final AgentWebSocketFrameHandlerFactory wsfhFactory;

    /**
     * Constructor.
     * @param agentIPLookup used for reporting back local IP used for the connection
     *        with the server
     * @param wsfhFactory factory for agent web socket frame handler
     */
    public WebSocketClientHandlerFactory(AgentNetworkInfoLookup agentIPLookup,
            AgentWebSocketFrameHandlerFactory wsfhFactory) {
        Objects.requireNonNull(agentIPLookup);
        Objects.requireNonNull(wsfhFactory);

        this.agentIPLookup = agentIPLookup;
        this.wsfhFactory = wsfhFactory;
    }

    /**
     * Creates a web socket client handler for the given URI.
     * @param uri the server URI to handshake with
     * @return the created handler
     */
    public WebSocketClientHandler create(URI uri) {
        // Protocol version 13, no subprotocol, extensions not allowed and no extra headers; the
        // frame payload limit is the library default.
        WebSocketClientHandshaker handshaker =
                WebSocketClientHandshakerFactory.newHandshaker(
                        uri, WebSocketVersion.V13, null, false,
                        new DefaultHttpHeaders());
        AgentWebSocketFrameHandler frameHandler = wsfhFactory.create();
        return new WebSocketClientHandler(handshaker, agentIPLookup, frameHandler);
    }
}
