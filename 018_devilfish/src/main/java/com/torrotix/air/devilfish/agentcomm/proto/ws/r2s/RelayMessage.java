package com.torrotix.air.devilfish.agentcomm.proto.ws.r2s;

import com.torrotix.air.devilfish.agentcomm.proto.HasMessageId;

/**
 * Base of the messages a relay and the server exchange over the relay WebSocket. The message id
 * is set by the sender and is optional on the wire.
 */
public abstract class RelayMessage implements HasMessageId {
    private String messageId;

    public String getMessageId() {
        return messageId;
    }

    @Override
    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }
}
