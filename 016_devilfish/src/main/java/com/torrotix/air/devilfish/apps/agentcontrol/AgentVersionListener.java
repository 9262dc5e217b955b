/*
 * Callback for a version request: handleSuccess receives the agent name, version and work
 * directory, and handleFailure receives any non-SUCCESS status.
 */
package com.torrotix.air.devilfish.apps.agentcontrol;

import com.torrotix.air.devilfish.common.StatusCode;

import java.io.Serializable;

public interface AgentVersionListener extends Serializable {
    public void handleSuccess(String agentName, String agentVersion, 
            String workDir);

    public void handleFailure(StatusCode code);
}
