package com.torrotix.air.devilfish.agentcomm.api;

import java.util.UUID;

/**
 * Base of a call of the agent HTTP API. The request id is made once, so every retry of the call
 * carries the same id.
 */
public abstract class ApiRequest {
    private final UUID requestId = UUID.randomUUID();
    private AffinityToken affinityToken;

    public UUID getRequestId() {
        return requestId;
    }

    public AffinityToken getAffinityToken() {
        return affinityToken;
    }

    public void setAffinityToken(AffinityToken affinityToken) {
        this.affinityToken = affinityToken;
    }
}
