package com.torrotix.air.devilfish.agentcomm.api;

import com.torrotix.air.devilfish.agentcomm.RelayId;

/**
 * A call made by a relay; the relay id must be set.
 */
public abstract class RelayApiRequest extends ApiRequest {
    private RelayId relayId;

    public RelayId getRelayId() {
        return relayId;
    }

    public void setRelayId(RelayId relayId) {
        this.relayId = relayId;
    }
}
