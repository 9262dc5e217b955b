package com.torrotix.air.devilfish.agentcomm.api;

import com.torrotix.air.devilfish.agentcomm.AgentId;

/**
 * A call made by an agent; the agent id must be set.
 */
public abstract class AgentApiRequest extends ApiRequest {
    private AgentId agentId;

    public AgentId getAgentId() {
        return agentId;
    }

    public void setAgentId(AgentId agentId) {
        this.agentId = agentId;
    }
}
