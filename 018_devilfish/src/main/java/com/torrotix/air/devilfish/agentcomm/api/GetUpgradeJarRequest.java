/*
 * Carries the URL of the upgrade jar and the local file to write it to. It extends ApiRequest
 * directly, so it has no agent or relay id, only the inherited request id and affinity token.
 */
package com.torrotix.air.devilfish.agentcomm.api;

import java.io.File;

/**
 * Downloads the upgrade jar at a URL into a file.
 */
public class GetUpgradeJarRequest extends ApiRequest {
    private File upgradeJarDestination;
    private String upgradeJarUrl;

    public File getUpgradeJarDestination() {
        return upgradeJarDestination;
    }

    public void setUpgradeJarDestination(File upgradeJarDestination) {
        this.upgradeJarDestination = upgradeJarDestination;
    }

    public String getUpgradeJarUrl() {
        return upgradeJarUrl;
    }

    public void setUpgradeJarUrl(String upgradeJarUrl) {
        this.upgradeJarUrl = upgradeJarUrl;
    }
}
