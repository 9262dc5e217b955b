package com.torrotix.air.agent.upgrade;

import java.util.Objects;

/**
 * Pid files of the agent's processes, read and written with the help of the PidHelper.
 */
public class PidFileHelper {
    private final OSHelper osHelper;
    private final PidHelper pidHelper;

    public PidFileHelper(OSHelper osHelper, PidHelper pidHelper) {
        this.osHelper = Objects.requireNonNull(osHelper);
        this.pidHelper = Objects.requireNonNull(pidHelper);
    }
}
