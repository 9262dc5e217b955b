/*
 * Carries one command's state change as a plain mutable bean: a command id, the old and new state,
 * and a version number for the new state. Every field is set and read only through its setter and
 * getter, with no checks between them.
 */
package com.torrotix.air.devilfish.agentcomm.proto.ws.a2s;

import com.torrotix.air.devilfish.agentcomm.proto.http.CommandState;
import java.util.UUID;

/**
 * Server tells the agent that a command changed state (the old state may be unknown).
 */
public class CommandStateChangeMessage extends AgentMessage {
    private UUID commandId;
    private CommandState oldState;
    private CommandState newState;
    /**
     * An int that reads as 0 when never set.
     */
    private int newStateVersion;

    public UUID getCommandId() {
        return commandId;
    }

    public void setCommandId(UUID commandId) {
        this.commandId = commandId;
    }

    public CommandState getOldState() {
        return oldState;
    }

    public void setOldState(CommandState oldState) {
        this.oldState = oldState;
    }

    public CommandState getNewState() {
        return newState;
    }

    public void setNewState(CommandState newState) {
        this.newState = newState;
    }

    public int getNewStateVersion() {
        return newStateVersion;
    }

    public void setNewStateVersion(int newStateVersion) {
        this.newStateVersion = newStateVersion;
    }
}
