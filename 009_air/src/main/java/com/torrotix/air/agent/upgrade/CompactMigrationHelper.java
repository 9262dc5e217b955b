package com.torrotix.air.agent.upgrade;

import com.torrotix.air.agent.AgentPathHelper;
import com.torrotix.commons.util.IO;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Objects;

import org.apache.log4j.Logger;

/**
 * Moves a monitor/worker agent installation to the compact (single process) layout.
 */
public class CompactMigrationHelper {
    private static final Logger log = Logger.getLogger(CompactMigrationHelper.class);

    private final AgentPathHelper agentPathHelper;
    private final OSHelper osHelper;
    private final PidHelper pidHelper;
    private final PidFileHelper pidFileHelper;
    private final String vendor;
    private final boolean dryRun;
    private final boolean verbose;

    public CompactMigrationHelper(AgentPathHelper agentPathHelper, OSHelper osHelper, PidHelper pidHelper,
            PidFileHelper pidFileHelper, String vendor, boolean dryRun, boolean verbose) {
        this.agentPathHelper = Objects.requireNonNull(agentPathHelper);
        this.osHelper = Objects.requireNonNull(osHelper);
        this.pidHelper = Objects.requireNonNull(pidHelper);
        this.pidFileHelper = Objects.requireNonNull(pidFileHelper);
        this.vendor = Objects.requireNonNull(vendor);
        this.dryRun = dryRun;
        this.verbose = verbose;
    }

    /**
     * A compact agent needs one installation home (no split install), the launcher's class-path
     * file and the agent script that restarts it.
     */
    public boolean isCompactCapable() {
        boolean capable = !agentPathHelper.isSplitInstall()
                && Files.isRegularFile(agentPathHelper.getClasspathConfFile())
                && Files.isRegularFile(agentPathHelper.getAgentExecutableFile());
        if (verbose) {
            log.info(String.format("Compact capable: %s vendor=%s os=%s", capable, vendor, osHelper.getOs()));
        }
        return capable;
    }

    /**
     * Deletes the monitor, its worker argument files and upgrade jar, then the marker that a
     * migration took place.
     */
    public void removeObsoleteMonitorWorkerFiles() throws IOException {
        for (Path path : Arrays.asList(
                agentPathHelper.getLegacyWorkerArgsFile(),
                agentPathHelper.getLegacyNewWorkerArgsFile(),
                agentPathHelper.getLegacyUpgradeJarFile(),
                agentPathHelper.getMonitorDirectory(),
                agentPathHelper.getPostCompactMigrationMarkerFile())) {
            if (Files.exists(path)) {
                log.info("Removing obsolete file: " + path);
                if (!dryRun) {
                    IO.delete(path.toFile());
                }
            }
        }
    }
}
