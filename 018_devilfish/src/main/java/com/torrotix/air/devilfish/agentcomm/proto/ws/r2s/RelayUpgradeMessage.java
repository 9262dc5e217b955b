package com.torrotix.air.devilfish.agentcomm.proto.ws.r2s;

/**
 * Server asks the relay to upgrade from the jar at the URL.
 */
public class RelayUpgradeMessage extends RelayMessage {
    private String upgradeJarUrl;

    public String getUpgradeJarUrl() {
        return upgradeJarUrl;
    }

    public void setUpgradeJarUrl(String upgradeJarUrl) {
        this.upgradeJarUrl = upgradeJarUrl;
    }
}
