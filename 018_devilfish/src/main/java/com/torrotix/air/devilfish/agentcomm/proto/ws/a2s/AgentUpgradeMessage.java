package com.torrotix.air.devilfish.agentcomm.proto.ws.a2s;

/**
 * Server asks the agent to upgrade from the jar at the URL, optionally to the compact layout.
 */
public class AgentUpgradeMessage extends AgentMessage {
    private String upgradeJarUrl;
    private boolean compactMigrationRequested;

    public String getUpgradeJarUrl() {
        return upgradeJarUrl;
    }

    public void setUpgradeJarUrl(String upgradeJarUrl) {
        this.upgradeJarUrl = upgradeJarUrl;
    }

    public boolean isCompactMigrationRequested() {
        return compactMigrationRequested;
    }

    public void setCompactMigrationRequested(boolean compactMigrationRequested) {
        this.compactMigrationRequested = compactMigrationRequested;
    }
}
