package com.torrotix.air.devilfish.apps.agentcontrol;

import com.torrotix.air.devilfish.common.StatusCode;

import java.io.Serializable;

/**
 * Told of the result of a connectivity test an agent ran. It is kept with the dialogue, so it is
 * Serializable.
 */
public interface AgentConnectivityListener extends Serializable {

    /**
     * @param testLog the agent's report of each check
     */
    void handleSuccess(String endpointId, String testLog);

    void handleFailure(String endpointId, StatusCode code);
}
