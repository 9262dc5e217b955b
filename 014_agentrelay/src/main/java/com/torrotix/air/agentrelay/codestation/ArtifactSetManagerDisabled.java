package com.torrotix.air.agentrelay.codestation;

import com.ibm.uclab.csrepl.asm.ArtifactSetManager;

/**
 * ArtifactSetManager of the modes without the legacy cache: it has nothing to start or stop.
 */
class ArtifactSetManagerDisabled implements ArtifactSetManager {

    @Override
    public void start() {
    }

    @Override
    public void stop() {
    }
}
