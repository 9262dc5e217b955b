package com.torrotix.air.agent;

import com.torrotix.air.agent.upgrade.AgentUpgrade;
import com.torrotix.commons.util.SortedProperties;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.log4j.Logger;

/**
 * Brings the agent's configuration up to the version of its binaries: when the configuration
 * version (installed.version) differs from the binary version, every added upgrade runs in turn on
 * the installed properties and the binary version becomes the installed version.
 */
public class AgentUpgrader {
    private static final Logger log = Logger.getLogger(AgentUpgrader.class);

    private final String version;
    private final String binaryVersion;
    private final SortedProperties props;
    private final AgentVersion agentVersion;
    private final List<AgentUpgrade> upgrades = new ArrayList<AgentUpgrade>();

    public AgentUpgrader(String version, String binaryVersion, SortedProperties props, AgentVersion agentVersion) {
        this.version = version;
        this.binaryVersion = binaryVersion;
        this.props = Objects.requireNonNull(props);
        this.agentVersion = Objects.requireNonNull(agentVersion);
    }

    public void addUpgrade(AgentUpgrade upgrade) {
        upgrades.add(Objects.requireNonNull(upgrade));
    }

    /**
     * @return true when an upgrade needs the agent to restart
     */
    public boolean upgrade() throws Exception {
        if (binaryVersion == null || "unknown".equals(binaryVersion) || binaryVersion.equals(version)) {
            return false;
        }
        log.info(String.format("Upgrading agent configuration: from=%s to=%s", version, binaryVersion));
        boolean restart = false;
        for (AgentUpgrade upgrade : upgrades) {
            if (upgrade.upgrade(version, props)) {
                log.info("Upgrade requires restart: " + upgrade.getClass().getSimpleName());
                restart = true;
            }
        }
        agentVersion.setVersion(binaryVersion);
        agentVersion.writeVersionToFile();
        return restart;
    }
}
