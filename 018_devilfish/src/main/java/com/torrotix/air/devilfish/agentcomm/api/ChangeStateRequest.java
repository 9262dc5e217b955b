/*
 * Carries an agent's request to move one command, named by commandId, from an expected versioned
 * state to updateState. toMessage turns only the state fields into a SetCommandStateMessage,
 * leaving out the command id and the inherited agent id, request id and affinity token.
 */
package com.torrotix.air.devilfish.agentcomm.api;

import com.torrotix.air.devilfish.agentcomm.proto.http.CommandState;
import com.torrotix.air.devilfish.agentcomm.proto.http.SetCommandStateMessage;

import java.util.UUID;

/**
 * Moves a command from the state the agent expects to a new state.
 */
public class ChangeStateRequest extends AgentApiRequest {
    private UUID commandId;
    private VersionedCommandState expectState;
    private CommandState updateState;

    public UUID getCommandId() {
        return commandId;
    }

    public void setCommandId(UUID commandId) {
        this.commandId = commandId;
    }

    public VersionedCommandState getExpectState() {
        return expectState;
    }

    public void setExpectState(VersionedCommandState expectState) {
        this.expectState = expectState;
    }

    public CommandState getUpdateState() {
        return updateState;
    }

    public void setUpdateState(CommandState updateState) {
        this.updateState = updateState;
    }

    // HELPERS

    SetCommandStateMessage toMessage() {
        SetCommandStateMessage msg = new SetCommandStateMessage();
        // expectState must be set before toMessage is called, because a null value throws
        // NullPointerException here. It is split into two message fields: the state and its
        // version number.
        msg.setExpectState(expectState.getState());
        msg.setExpectStateVersion(expectState.getVersion());
        msg.setUpdateState(updateState);
        return msg;
    }
}
