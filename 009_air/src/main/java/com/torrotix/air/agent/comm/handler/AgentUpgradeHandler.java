/*
 * Takes the jar URL and the compact-migration flag from the server's upgrade message and, on run,
 * downloads the jar to upgradeFile through ApiClient. Only after a successful download does it
 * hand control to AgentControl. It calls migrateToCompact when the server requested it, the local
 * setting allows it and AgentControl implements CompactMigratable, and upgrade otherwise. Any
 * exception along the way is logged and ends the run.
 */
package com.torrotix.air.agent.comm.handler;

import com.torrotix.air.agent.AgentControl;
import com.torrotix.air.agent.CompactMigratable;
import com.torrotix.air.devilfish.agentcomm.api.ApiClient;
import com.torrotix.air.devilfish.agentcomm.api.GetUpgradeJarRequest;
import com.torrotix.air.devilfish.agentcomm.api.GetUpgradeJarResult;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.AgentUpgradeMessage;
import com.torrotix.commons.util.IO;

import java.nio.file.Path;
import java.util.Objects;

import org.apache.log4j.Logger;

/**
 * Downloads the upgrade jar the server names, then upgrades the agent (or moves it to the compact
 * layout when the server asks and the agent can).
 */
class AgentUpgradeHandler implements Runnable {
    private static final Logger log = Logger.getLogger(AgentUpgradeHandler.class);

    private final Path upgradeFile;
    private final ApiClient apiClient;
    private final AgentControl agentControl;
    private final boolean compactMigrationEnabled;
    private final String upgradeJarUrl;
    private final boolean compactMigrationRequested;

    AgentUpgradeHandler(Path upgradeFile, ApiClient apiClient, AgentControl agentControl,
            boolean compactMigrationEnabled, AgentUpgradeMessage msg) {
        this.upgradeFile = Objects.requireNonNull(upgradeFile);
        this.apiClient = Objects.requireNonNull(apiClient);
        this.agentControl = Objects.requireNonNull(agentControl);
        this.compactMigrationEnabled = compactMigrationEnabled;
        this.upgradeJarUrl = msg.getUpgradeJarUrl();
        this.compactMigrationRequested = msg.isCompactMigrationRequested();
    }

    @Override
    public void run() {
        log.info("Received upgrade request from server: url=" + upgradeJarUrl);
        try {
            // getAbsoluteFile guarantees a parent even for a bare relative name; e.g. upgrade.jar
            // alone has no parent, but resolves under the working directory here.
            IO.mkdirs(upgradeFile.toFile().getAbsoluteFile().getParentFile());
            GetUpgradeJarRequest request = new GetUpgradeJarRequest();
            request.setUpgradeJarUrl(upgradeJarUrl);
            request.setUpgradeJarDestination(upgradeFile.toFile());
            GetUpgradeJarResult result = apiClient.getUpgradeJar(request);
            // A failed download returns before any upgrade or migration starts, logging the status
            // and any local failure cause.
            if (!result.isSuccess()) {
                log.error("Upgrade jar download failed: status=" + result.getStatus(), result.getLocalFailureCause());
                return;
            }
            // All three conditions must hold; e.g. requested true but enabled false falls through
            // to a plain upgrade rather than doing nothing.
            if (compactMigrationRequested && compactMigrationEnabled && agentControl instanceof CompactMigratable) {
                ((CompactMigratable) agentControl).migrateToCompact();
            }
            else {
                agentControl.upgrade();
            }
        }
        catch (Exception e) {
            log.error("Upgrade failed", e);
        }
    }
}
