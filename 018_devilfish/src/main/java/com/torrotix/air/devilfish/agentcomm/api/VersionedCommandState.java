package com.torrotix.air.devilfish.agentcomm.api;

import com.torrotix.air.devilfish.agentcomm.proto.http.CommandState;

/**
 * A command state with the version the server gave it; each change raises the version by one.
 */
public class VersionedCommandState {
    private final CommandState state;
    private final int version;

    public VersionedCommandState(CommandState state, int version) {
        this.state = state;
        this.version = version;
    }

    public CommandState getState() {
        return state;
    }

    public int getVersion() {
        return version;
    }

    @Override
    public String toString() {
        return state + "/v" + version;
    }
}
