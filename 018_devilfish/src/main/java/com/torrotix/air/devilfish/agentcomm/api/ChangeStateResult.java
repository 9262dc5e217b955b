package com.torrotix.air.devilfish.agentcomm.api;

/**
 * The command state after the call: the new one, or on conflict the one the server has.
 */
public class ChangeStateResult extends ApiResult<ChangeStateRequest> {
    private VersionedCommandState actualState;

    public VersionedCommandState getActualState() {
        return actualState;
    }

    public void setActualState(VersionedCommandState actualState) {
        this.actualState = actualState;
    }
}
