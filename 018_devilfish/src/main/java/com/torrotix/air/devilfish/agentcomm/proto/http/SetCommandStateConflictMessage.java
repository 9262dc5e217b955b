package com.torrotix.air.devilfish.agentcomm.proto.http;

/**
 * The body of a 409 answer to a state change: the state the command really has.
 */
public class SetCommandStateConflictMessage {
    private CommandState actualState;
    private int actualStateVersion;

    public CommandState getActualState() {
        return actualState;
    }

    public void setActualState(CommandState actualState) {
        this.actualState = actualState;
    }

    public int getActualStateVersion() {
        return actualStateVersion;
    }

    public void setActualStateVersion(int actualStateVersion) {
        this.actualStateVersion = actualStateVersion;
    }
}
