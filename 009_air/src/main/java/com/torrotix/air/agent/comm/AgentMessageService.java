package com.torrotix.air.agent.comm;

/**
 * Sends agent messages to the server over the agent's WebSocket.
 */
public interface AgentMessageService {
    /**
     * @throws IllegalStateException when the agent is not connected to a server
     */
    void send(Object message);
}
