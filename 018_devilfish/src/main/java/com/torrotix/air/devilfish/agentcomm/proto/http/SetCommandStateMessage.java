package com.torrotix.air.devilfish.agentcomm.proto.http;

/**
 * The body of a command state change: the state the agent expects the command to be in, and the new state.
 */
public class SetCommandStateMessage {
    private CommandState expectState;
    private int expectStateVersion;
    private CommandState updateState;

    public CommandState getExpectState() {
        return expectState;
    }

    public void setExpectState(CommandState expectState) {
        this.expectState = expectState;
    }

    public int getExpectStateVersion() {
        return expectStateVersion;
    }

    public void setExpectStateVersion(int expectStateVersion) {
        this.expectStateVersion = expectStateVersion;
    }

    public CommandState getUpdateState() {
        return updateState;
    }

    public void setUpdateState(CommandState updateState) {
        this.updateState = updateState;
    }
}
