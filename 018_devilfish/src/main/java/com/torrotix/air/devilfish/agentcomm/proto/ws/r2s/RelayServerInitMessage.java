package com.torrotix.air.devilfish.agentcomm.proto.ws.r2s;

import com.torrotix.air.devilfish.agentcomm.ServerId;

/**
 * The server's answer to a relay init message: the server's id.
 */
public class RelayServerInitMessage extends RelayMessage {
    private ServerId id;

    public ServerId getId() {
        return id;
    }

    public void setId(ServerId id) {
        this.id = id;
    }
}
