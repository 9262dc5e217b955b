package com.torrotix.air.agent.cmd;

import java.util.Map;

/**
 * A step that a prior agent implementation finished but could not report before it stopped.
 */
public interface LegacyRecoveryObject {
    Map<String, String> getOutputProperties();

    /** Called once the step's outcome has been reported (or is no longer needed). */
    void recoveryComplete();
}
