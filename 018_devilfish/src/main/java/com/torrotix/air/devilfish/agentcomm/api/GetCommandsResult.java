/*
 * Result of a GetCommandsRequest, holding one AgentCommandStateSummary per command. The setter
 * keeps the caller's list object itself, so later changes to that list show through getCommands.
 */
package com.torrotix.air.devilfish.agentcomm.api;

import com.torrotix.air.devilfish.agentcomm.proto.http.AgentCommandStateSummary;

import java.util.List;

/**
 * The agent's commands, when the call succeeded.
 */
public class GetCommandsResult extends ApiResult<GetCommandsRequest> {
    private List<AgentCommandStateSummary> commands;

    public List<AgentCommandStateSummary> getCommands() {
        return commands;
    }

    public void setCommands(List<AgentCommandStateSummary> commands) {
        this.commands = commands;
    }
}
