package com.torrotix.air.devilfish.agentcomm.proto.ws.a2s;

import com.torrotix.air.devilfish.agentcomm.proto.HasMessageId;

/**
 * Base of the messages an agent and the server exchange over the agent WebSocket. The message id
 * is set by the sender and is optional on the wire.
 */
public abstract class AgentMessage implements HasMessageId {
    private String messageId;

    public String getMessageId() {
        return messageId;
    }

    @Override
    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }
}
