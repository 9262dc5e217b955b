package com.torrotix.air.devilfish.agentcomm.api;

/**
 * Outcome of an upgrade jar download; a local failure (e.g. writing the file) is kept apart.
 */
public class GetUpgradeJarResult extends ApiResult<GetUpgradeJarRequest> {
    private Throwable localFailureCause;

    public Throwable getLocalFailureCause() {
        return localFailureCause;
    }

    public void setLocalFailureCause(Throwable localFailureCause) {
        this.localFailureCause = localFailureCause;
    }
}
