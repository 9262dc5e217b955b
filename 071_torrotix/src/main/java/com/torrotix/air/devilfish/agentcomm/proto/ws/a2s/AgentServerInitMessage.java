/*
 * Carries a ServerId and a configTestVerifyId string as an AgentMessage subtype, each held in its
 * own field and read or replaced through a plain getter and setter.
 */
package com.torrotix.air.devilfish.agentcomm.proto.ws.a2s;

import com.torrotix.air.devilfish.agentcomm.ServerId;

public class AgentServerInitMessage extends AgentMessage {
    private ServerId id;
    private String configTestVerifyId;

    public ServerId getId() {
        return id;
    }

    public void setId(ServerId id) {
        this.id = id;
    }

    public String getConfigTestVerifyId() {
        return configTestVerifyId;
    }

    public void setConfigTestVerifyId(String configTestVerifyId) {
        this.configTestVerifyId = configTestVerifyId;
    }
}
