/*
 * Names by commandId the one command an agent asks for; the agent id comes from the inherited
 * field.
 */
package com.torrotix.air.devilfish.agentcomm.api;

import java.util.UUID;

/**
 * Fetches one command of the agent.
 */
public class GetCommandRequest extends AgentApiRequest {
    private UUID commandId;

    public UUID getCommandId() {
        return commandId;
    }

    public void setCommandId(UUID commandId) {
        this.commandId = commandId;
    }
}
