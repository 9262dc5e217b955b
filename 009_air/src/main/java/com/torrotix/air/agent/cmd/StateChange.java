package com.torrotix.air.agent.cmd;

import com.torrotix.air.devilfish.agentcomm.proto.http.CommandState;

/**
 * An event for a command state machine: a server state (with its version), or, made with no
 * arguments, an internal wake-up that re-runs the current state.
 */
class StateChange {
    private final boolean internalChange;
    private final CommandState update;
    private final int updateVersion;

    StateChange() {
        this.internalChange = true;
        this.update = null;
        this.updateVersion = 0;
    }

    StateChange(CommandState update, int updateVersion) {
        this.internalChange = false;
        this.update = update;
        this.updateVersion = updateVersion;
    }

    boolean isInternalChange() {
        return internalChange;
    }

    CommandState getUpdate() {
        return update;
    }

    int getUpdateVersion() {
        return updateVersion;
    }
}
