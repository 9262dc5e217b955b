package com.torrotix.air.devilfish.agentcomm;

/**
 * Id of an agent: at most 64 characters without '/', not starting with a server or relay prefix
 * (the same rule as the AGENT_ID part of the API paths).
 */
public class AgentId extends EndpointId {

    public AgentId(String id) {
        super(id, isAgentId(id));
    }

    public static boolean isAgentId(String id) {
        return isPlainId(id, 64) && !id.startsWith(ServerId.PREFIX) && !id.startsWith(RelayId.PREFIX);
    }
}
