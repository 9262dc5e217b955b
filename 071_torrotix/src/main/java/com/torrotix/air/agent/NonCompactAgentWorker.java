/*
 * Specializes the compact agent worker for the non-compact layout. The base class receives an
 * adapter that forwards shutdown, restart and upgrade requests to the WorkerImplLauncher
 * singleton. The overridden hooks report non-compact mode, leave the compact-capability check to
 * the migration helper, point upgrades at the legacy upgrade jar, and prune monitor libraries left
 * over from the old log4j setup. Migration to compact mode writes a request marker file before it
 * triggers an upgrade, so the marker already exists when the upgrade starts.
 */
package com.torrotix.air.agent;

import com.torrotix.air.agent.upgrade.OSHelper;
import com.torrotix.air.mw.worker.Worker;
import com.torrotix.air.mw.worker.WorkerImplLauncher;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Objects;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

class NonCompactAgentWorker extends CompactAgentWorker implements Worker {

    /**
     * Bridges agent control calls to process-wide singletons. The version comes from AgentVersion,
     * and lifecycle actions go to WorkerImplLauncher, so this adapter holds no state beyond the
     * path helper.
     */
    static class AgentControlAdapter implements AgentControl, CompactMigratable {

        private final AgentPathHelper agentPathHelper;

        AgentControlAdapter(AgentPathHelper agentPathHelper) {
            this.agentPathHelper = Objects.requireNonNull(agentPathHelper);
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
            // here and never reaches upgrade().
            Files.createFile(agentPathHelper.getRequestCompactMigrationMarkerFile());
            upgrade();
        }
    }

    public static NonCompactAgentWorker create() {
        AgentPathHelper agentPathHelper = AgentPathHelper.create();
        // One AgentPathHelper instance is shared by the adapter and the worker, so both resolve
        // the marker file and the upgrade jar from the same paths.
        return new NonCompactAgentWorker(new AgentControlAdapter(agentPathHelper), agentPathHelper, new OSHelper(),
                new InstalledPropertiesHelper());
    }

    NonCompactAgentWorker(AgentControlAdapter agentControlAdapter, AgentPathHelper agentPathHelper, OSHelper osHelper,
            InstalledPropertiesHelper installedPropertiesHelper) {
        super(agentControlAdapter, agentPathHelper, osHelper, installedPropertiesHelper);
    }

    public void setArguments(List<String> args) {
        // no args
    }

    @Override
    protected boolean isCompact() {
        return false;
    }

    @Override
    protected boolean isCompactCapable() throws IOException, InterruptedException {
        return getCompactMigrationHelper().isCompactCapable();
    }

    @Override
    protected Path getUpgradeFile() {
        return getAgentPathHelper().getLegacyUpgradeJarFile();
    }

    @Override
    protected void removeObsoleteMonitorWorkerFiles() throws IOException {
        // Every file involved lives in the monitor directory, and the monitor jar is the one whose
        // manifest decides whether cleanup runs.
        Path monitorDir = getAgentPathHelper().getMonitorDirectory();
        Path monitorJar = monitorDir.resolve("air-monitor.jar");
        Path oldLog4jJar = monitorDir.resolve("log4j.jar");

        // only cleanup if the older log4j file exists and the monitor jar
        // is using the newer log4j2 libaries
        if (Files.isRegularFile(oldLog4jJar) && isUsingLog4j2(monitorJar)) {
            // The three deletes are independent: each failure is logged and the remaining files
            // are still attempted.
            silentlyDeleteFile(oldLog4jJar);
            silentlyDeleteFile(monitorDir.resolve("CommonsUtil.jar"));
            silentlyDeleteFile(monitorDir.resolve("air-diagnostics.jar"));
        }
    }

    private void silentlyDeleteFile(Path path) {
        // Any exception is caught and logged at debug level, so cleanup never aborts the caller; a
        // file that is already absent is not an error for deleteIfExists.
        try {
            Files.deleteIfExists(path);
        } catch (Exception e) {
            getLog().debug(String.format("Cannot remove file: path=[%s]", path), e);
        }
    }

    private boolean isUsingLog4j2(Path monitorJar) {
        // examine monitor jar for "log4j-api.jar" in classpath
        // indicating the monitor jar is using the newer log4j2 dependency
        try (JarFile jar = new JarFile(monitorJar.toFile())) {
            Manifest manifest;
            String classpath;
            
            // The assignments inside the condition evaluate left to right. A jar with no manifest,
            // or a manifest with no Class-Path attribute, yields false before contains() is
            // reached.
            return (manifest = jar.getManifest()) != null
                    && (classpath = manifest.getMainAttributes().getValue("Class-Path")) != null
                    && classpath.contains("log4j-api.jar");
        } catch (IOException e) {
            // A missing or unreadable monitor jar counts as not using log4j2, which leaves the old
            // files in place.
            getLog().debug(String.format("Cannot access monitor jar manifest: path=[%s]", monitorJar), e);
            return false;
        }

    }

}
