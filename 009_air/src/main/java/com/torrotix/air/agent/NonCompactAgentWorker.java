/*
 * Builds the agent worker used when the agent is not in compact form. A factory creates one
 * AgentPathHelper and wraps it in an adapter that forwards shutdown, restart and upgrade requests
 * to the WorkerImplLauncher singleton. The adapter, the helper and OS and installed-properties
 * helpers all go to the CompactAgentWorker constructor. The subclass reports itself as not
 * compact, asks the migration helper whether compact mode is possible, and points upgrades at the
 * legacy upgrade jar.
 */
package com.torrotix.air.agent;

import static java.util.Objects.requireNonNull;

import com.torrotix.air.agent.upgrade.OSHelper;
import com.torrotix.air.mw.worker.Worker;
import com.torrotix.air.mw.worker.WorkerImplLauncher;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/**
 * The "non-compact" version of the agent worker.
 */
class NonCompactAgentWorker extends CompactAgentWorker implements Worker {

    /**
     * Controls the agent through the {@link WorkerImplLauncher}.
     */
    static class AgentControlAdapter implements AgentControl, CompactMigratable {
        private final AgentPathHelper agentPathHelper;

        AgentControlAdapter(AgentPathHelper agentPathHelper) {
            this.agentPathHelper = requireNonNull(agentPathHelper);
        }

        @Override
        public String getVersion() {
            return AgentVersion.getInstance().getVersion();
        }

        @Override
        public void shutdown() {
            WorkerImplLauncher.getInstance().shutdown();
        }

        @Override
        public void restart() {
            WorkerImplLauncher.getInstance().restart();
        }

        @Override
        public void upgrade() {
            WorkerImplLauncher.getInstance().upgrade();
        }

        @Override
        public void migrateToCompact() throws IOException {
            // Files.createFile throws if the marker already exists, so a repeated request fails
            // here and never reaches upgrade(). On success the marker is on disk before the
            // upgrade starts.
            Files.createFile(agentPathHelper.getRequestCompactMigrationMarkerFile());
            upgrade();
        }
    }

    /**
     * One AgentPathHelper is shared by the adapter and the worker, so the marker file and the
     * upgrade jar resolve against the same paths.
     */
    public static NonCompactAgentWorker create() {
        AgentPathHelper agentPathHelper = AgentPathHelper.create();

        AgentControlAdapter agentControl = new AgentControlAdapter(agentPathHelper);
        return new NonCompactAgentWorker(agentControl, agentPathHelper, new OSHelper(), new InstalledPropertiesHelper());
    }

    /**
     * Don't instantiate this yourself! Instead use {@link #create()}.
     */
    NonCompactAgentWorker(AgentControlAdapter agentControlAdapter,
            AgentPathHelper agentPathHelper,
            OSHelper osHelper,
            InstalledPropertiesHelper installedPropertiesHelper) {
        super(agentControlAdapter, agentPathHelper, osHelper, installedPropertiesHelper);
    }

    public void setArguments(List<String> arguments) {
        // no-op: the arguments are not used
    }

    @Override
    protected boolean isCompact() {
        return false;
    }

    @Override
    protected boolean isCompactCapable() throws IOException, InterruptedException {
        // Compact capability is decided by the migration helper, not by this class.
        return getCompactMigrationHelper().isCompactCapable();
    }

    // legacy upgrade uses the upgrade jar file
    @Override
    protected Path getUpgradeFile() {
        return getAgentPathHelper().getLegacyUpgradeJarFile();
    }
}
