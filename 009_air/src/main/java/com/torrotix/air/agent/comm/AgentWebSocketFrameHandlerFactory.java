/*
 * Hands out a new AgentWebSocketFrameHandler on each call to create, giving every instance the
 * same executor, frame factory, message handler factory and verify id lookup that were passed in
 * here. A new instance per call matters because each handler keeps its own init flag, insecure
 * flag, first-message promise and cached helpers.
 */
package com.torrotix.air.agent.comm;

import com.torrotix.air.agent.comm.handler.AgentMessageHandlerFactory;
import com.torrotix.air.agent.comm.test.WebSocketConfigTestVerifyIdLookup;

import java.util.Objects;
import java.util.concurrent.Executor;

public class AgentWebSocketFrameHandlerFactory {

    private final Executor commPool;
    private final WebSocketFrameFactory wsfFactory;
    private final AgentMessageHandlerFactory agentMessageHandlerFactory;
    private final WebSocketConfigTestVerifyIdLookup verifyIdLookup;
    
    public AgentWebSocketFrameHandlerFactory(
        final Executor commPool,
        final WebSocketFrameFactory wsfFactory,
        final AgentMessageHandlerFactory agentMessageHandlerFactory,
        final WebSocketConfigTestVerifyIdLookup verifyIdLookup)
    {
        this.commPool = Objects.requireNonNull(commPool);
        this.wsfFactory = Objects.requireNonNull(wsfFactory);
        this.agentMessageHandlerFactory = Objects.requireNonNull(agentMessageHandlerFactory);
        this.verifyIdLookup = Objects.requireNonNull(verifyIdLookup);
    }
    
    public AgentWebSocketFrameHandler create() {
        return new AgentWebSocketFrameHandler(commPool, wsfFactory, agentMessageHandlerFactory, verifyIdLookup);
    }
    
}
