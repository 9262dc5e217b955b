package com.torrotix.air.agent.dummy;

import com.torrotix.air.agent.cmd.LegacyRecoveryDirectory;
import com.torrotix.air.agent.cmd.LegacyRecoveryObject;

import java.util.Collections;
import java.util.Map;
import java.util.UUID;

/**
 * The dummy agents have no prior agent whose steps they could recover.
 */
public class DummyRecoveryDirectory implements LegacyRecoveryDirectory {
    @Override
    public void createDiskDirectory() {
    }

    @Override
    public Map<UUID, LegacyRecoveryObject> getLegacyRecoveryObjects() {
        return Collections.emptyMap();
    }
}
