package com.torrotix.air.agent;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Locale;
import java.util.Objects;

/**
 * Where the agent's files live. The configuration home is AGENT_HOME; the binary home is
 * AGENT_BIN_HOME, or AGENT_HOME when that is unset or blank (a "split install" has them differ).
 * Relative configuration paths of installed.properties are relative to the working directory,
 * which the launcher requires to be AGENT_HOME/bin.
 */
public class AgentPathHelper {
    private final Path agentHome;
    private final Path agentBinHome;
    private final Path workingDirectory;
    private final boolean windows;

    public static AgentPathHelper create() {
        String home = System.getenv("AGENT_HOME");
        if (home == null || home.trim().isEmpty()) {
            throw new IllegalStateException("AGENT_HOME is not set");
        }
        String binHome = System.getenv("AGENT_BIN_HOME");
        if (binHome == null || binHome.trim().isEmpty()) {
            binHome = home;
        }
        boolean windows = System.getProperty("os.name", "").toLowerCase(Locale.US).contains("win");
        return new AgentPathHelper(Paths.get(home.trim()), Paths.get(binHome.trim()), Paths.get(""), windows);
    }

    AgentPathHelper(Path agentHome, Path agentBinHome, Path workingDirectory, boolean windows) {
        this.agentHome = Objects.requireNonNull(agentHome).toAbsolutePath().normalize();
        this.agentBinHome = Objects.requireNonNull(agentBinHome).toAbsolutePath().normalize();
        this.workingDirectory = Objects.requireNonNull(workingDirectory).toAbsolutePath().normalize();
        this.windows = windows;
    }

    public boolean isSplitInstall() {
        return !agentHome.equals(agentBinHome);
    }

    public Path getWorkingDirectory() {
        return workingDirectory;
    }

    public Path getAgentConfigHomeDirectory() {
        return agentHome;
    }

    public Path getAgentBinaryHomeDirectory() {
        return agentBinHome;
    }

    public Path getBinDirectory() {
        return agentHome.resolve("bin");
    }

    /** The launcher's class-path file (see com.torrotix.launcher.ClassPathConfig). */
    public Path getClasspathConfFile() {
        return agentBinHome.resolve("bin").resolve("classpath.conf");
    }

    /** The script that starts the agent and answers "env", "_restart", "_upgrade" and "_testjvm". */
    public Path getAgentExecutableFile() {
        return getBinDirectory().resolve(windows ? "agent.exe" : "agent");
    }

    public Path getLegacyWindowsAgentExecutableFile() {
        return getBinDirectory().resolve("agent.cmd");
    }

    public Path getInstalledPropertiesFile() {
        return agentHome.resolve("conf").resolve("agent").resolve("installed.properties");
    }

    public Path getJavaoptsConfFile() {
        return agentHome.resolve("conf").resolve("agent").resolve("javaopts.conf");
    }

    public Path getJavahomeConfFile() {
        return agentHome.resolve("conf").resolve("agent").resolve("javahome.conf");
    }

    public Path getPinnedServerPublicKeysDirectory() {
        return agentHome.resolve("conf").resolve("pinned-server-keys");
    }

    public Path getJavaHomesDirectory() {
        return agentHome.resolve("javahomes");
    }

    public Path getWorkDirectory() {
        return agentHome.resolve("var").resolve("work");
    }

    public Path getUpgradeJarFile() {
        return agentHome.resolve("var").resolve("upgrade").resolve("air-agentupgrade.jar");
    }

    public Path getUpgradeUnpackDirectory() {
        return agentHome.resolve("var").resolve("upgrade").resolve("agent-upgrade");
    }

    /** Polled by the compact agent: when it appears, the agent deletes it and shuts down. */
    public Path getShutdownSignalFile() {
        return getBinDirectory().resolve("shutdown");
    }

    /** Polled by the compact agent: when it appears, the agent deletes it and restarts. */
    public Path getRestartSignalFile() {
        return getBinDirectory().resolve("restart");
    }

    public Path getRequestCompactMigrationMarkerFile() {
        return agentHome.resolve("var").resolve("compact-migration-requested");
    }

    public Path getPostCompactMigrationMarkerFile() {
        return agentHome.resolve("var").resolve("compact-migration-complete");
    }

    public Path getWindowsImpersonaterExecutableFile() {
        return agentBinHome.resolve("Impersonater.exe");
    }

    /** The monitor of the monitor/worker agent. */
    public Path getMonitorDirectory() {
        return agentHome.resolve("monitor");
    }

    public Path getLegacyUpgradeJarFile() {
        return getMonitorDirectory().resolve("air-agentupgrade.jar");
    }

    public Path getLegacyWorkerArgsFile() {
        return getBinDirectory().resolve("worker-args.conf");
    }

    public Path getLegacyNewWorkerArgsFile() {
        return getBinDirectory().resolve("worker-args.conf.new");
    }
}
