/*
 * Holds the dependencies that every frame handler shares and builds a new WebSocketFrameHandler on
 * each create call, so each handler starts with its own init flags and first-message promise.
 */
package com.torrotix.air.agentrelay.comm;

import com.torrotix.air.devilfish.agentcomm.RelayId;
import com.torrotix.air.devilfish.agentcomm.api.ApiClient;
import com.torrotix.air.devilfish.agentcomm.api.IOHelper;
import com.torrotix.air.devilfish.agentcomm.proto.ProtocolSerializer;
import com.torrotix.air.devilfish.log.Log4jLogFileRetriever;

import java.util.Objects;
import java.util.concurrent.Executor;

public class WebSocketFrameHandlerFactory {
    private final WebSocketFrameFactory wsfFactory;
    private final ProtocolSerializer serializer;
    private final ApiClient client;
    private final RelayId relayId;
    private final Executor commPool;
    private final int proxyPort;

    public WebSocketFrameHandlerFactory(RelayId relayId, WebSocketFrameFactory wsfFactory, Executor commPool,
            ProtocolSerializer serializer, ApiClient client, int proxyPort) {
        this.relayId = Objects.requireNonNull(relayId);
        this.commPool = Objects.requireNonNull(commPool);
        this.wsfFactory = Objects.requireNonNull(wsfFactory);
        this.serializer = Objects.requireNonNull(serializer);
        this.client = Objects.requireNonNull(client);
        this.proxyPort = proxyPort;
    }

    /**
     * Each handler gets a fresh IOHelper and Log4jLogFileRetriever, plus the default RelayControl
     * from the eight-argument constructor.
     */
    public WebSocketFrameHandler create() {
        return new WebSocketFrameHandler(relayId, wsfFactory, commPool, client, serializer, proxyPort, new IOHelper(), new Log4jLogFileRetriever());
    }

}
