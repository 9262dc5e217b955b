/*
 * Callback for a properties request: handleSuccess receives the agent's properties, system
 * properties and environment maps, and handleFailure receives any non-SUCCESS status.
 */
package com.torrotix.air.devilfish.apps.agentcontrol;

import com.torrotix.air.devilfish.common.StatusCode;

import java.io.Serializable;
import java.util.Map;

public interface AgentPropertiesListener extends Serializable {
    public void handleSuccess(Map<String, String> properties, 
    		Map<String, String> systemProperties, 
    		Map<String, String> environment);

    public void handleFailure(StatusCode code);
}
