package com.torrotix.air.devilfish.agentcomm.api;

/**
 * On conflict, the state the command really has.
 */
public class SetCommandOutcomeResult extends ApiResult<SetCommandOutcomeRequest> {
    private VersionedCommandState actualState;

    public VersionedCommandState getActualState() {
        return actualState;
    }

    public void setActualState(VersionedCommandState actualState) {
        this.actualState = actualState;
    }
}
