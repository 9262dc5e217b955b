package com.torrotix.air.agent.cmd;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;

/**
 * The folder where a prior agent implementation left the results of steps it could not report.
 */
public interface LegacyRecoveryDirectory {
    void createDiskDirectory() throws IOException;

    /** The recoverable steps by command id. */
    Map<UUID, LegacyRecoveryObject> getLegacyRecoveryObjects();
}
