package com.torrotix.air.devilfish.apps.agentcontrol;

import com.torrotix.air.devilfish.common.StatusCode;

import java.io.Serializable;
import java.util.Map;

/**
 * Told of an agent's answer to a metadata request. It is kept with the dialogue, so it is
 * Serializable.
 */
public interface AgentMetadataListener extends Serializable {

    void handleSuccess(String endpointId, String agentName, String agentVersion, String workDir,
            Map<String, String> properties, Map<String, String> errors);

    void handleFailure(String endpointId, StatusCode code);
}
