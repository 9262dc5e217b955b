package com.torrotix.air.agent;

import java.io.IOException;

/**
 * An agent control that can turn a monitor/worker agent into a compact agent.
 */
public interface CompactMigratable {
    void migrateToCompact() throws IOException;
}
