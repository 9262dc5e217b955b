/*
 * Wraps the id of the relay an agent uses.
 */
package com.torrotix.air.devilfish.agentcomm.proto.ws.a2s;

import com.torrotix.air.devilfish.agentcomm.RelayId;

/**
 * The relay an agent connects through.
 */
public class AgentRelayInfo {
    private RelayId relayId;

    public RelayId getRelayId() {
        return relayId;
    }

    public void setRelayId(RelayId relayId) {
        this.relayId = relayId;
    }

    @Override
    public String toString() {
        // String.valueOf gives "null" for an unset id, where relayId.toString() would throw.
        return String.valueOf(relayId);
    }
}
