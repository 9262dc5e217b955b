/*
 * Holds the agent id, version and property set given at construction, and on run posts them in one
 * SetAgentPropertiesRequest through ApiClient. The properties object is kept by reference, so its
 * state at run time is what the server receives.
 */
package com.torrotix.air.agent.comm.handler;

import com.torrotix.air.agent.AgentVersion;
import com.torrotix.air.devilfish.agentcomm.AgentId;
import com.torrotix.air.devilfish.agentcomm.api.AgentProperties;
import com.torrotix.air.devilfish.agentcomm.api.ApiClient;
import com.torrotix.air.devilfish.agentcomm.api.SetAgentPropertiesRequest;

import java.util.Objects;

import org.apache.log4j.Logger;

/**
 * The server's copy of the agent properties is stale (their cookie differs): sends them again.
 */
class PropertyCookieMismatchHandler implements Runnable {
    private static final Logger log = Logger.getLogger(PropertyCookieMismatchHandler.class);

    private final AgentId agentId;
    private final AgentVersion agentVersion;
    private final AgentProperties properties;
    private final ApiClient apiClient;

    PropertyCookieMismatchHandler(AgentId agentId, AgentVersion agentVersion, AgentProperties properties,
            ApiClient apiClient) {
        this.agentId = Objects.requireNonNull(agentId);
        this.agentVersion = Objects.requireNonNull(agentVersion);
        this.properties = Objects.requireNonNull(properties);
        this.apiClient = Objects.requireNonNull(apiClient);
    }

    @Override
    public void run() {
        SetAgentPropertiesRequest request = new SetAgentPropertiesRequest();
        request.setAgentId(agentId);
        // Only the version string from AgentVersion goes into the request.
        request.setVersion(agentVersion.getVersion());
        request.setProperties(properties);
        // A failed send is only logged; run returns normally either way and does not retry.
        try {
            apiClient.setAgentProperties(request);
        }
        catch (Exception e) {
            log.error("Cannot send agent properties", e);
        }
    }
}
