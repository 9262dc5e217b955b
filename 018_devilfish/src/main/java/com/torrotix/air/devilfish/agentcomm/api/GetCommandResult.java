/*
 * Result of a GetCommandRequest; command stays null until setCommand is called.
 */
package com.torrotix.air.devilfish.agentcomm.api;

import com.torrotix.air.devilfish.agentcomm.proto.http.AgentCommandMessage;

/**
 * The command, when the call succeeded.
 */
public class GetCommandResult extends ApiResult<GetCommandRequest> {
    private AgentCommandMessage command;

    public AgentCommandMessage getCommand() {
        return command;
    }

    public void setCommand(AgentCommandMessage command) {
        this.command = command;
    }
}
