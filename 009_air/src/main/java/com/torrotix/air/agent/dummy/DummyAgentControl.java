/*
 * Agent control that reports the version given at construction and ignores shutdown, upgrade and
 * restart.
 */
package com.torrotix.air.agent.dummy;

import com.torrotix.air.agent.AgentControl;

public class DummyAgentControl implements AgentControl {
    private String version;

    /**
     * The constructor is package-private, so only code in this package can create one.
     */
    DummyAgentControl(String version) {
        this.version = version;
    }

    @Override
    public String getVersion() {
        return version;
    }

    @Override
    public void shutdown() {
        // No-op
    }

    @Override
    public void upgrade() {
        // No-op
    }

    @Override
    public void restart() {
        // No-op
    }
}
