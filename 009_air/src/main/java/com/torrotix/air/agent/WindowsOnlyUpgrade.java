/*
 * Wraps another agent upgrade and passes the call on only when the JVM's os.name contains "win",
 * ignoring case; otherwise it returns false, reporting that no restart is needed.
 */
package com.torrotix.air.agent;

import com.torrotix.air.agent.upgrade.AgentUpgrade;

import java.util.Locale;
import java.util.Objects;
import java.util.Properties;

/**
 * Runs the upgrade it wraps only on Windows.
 */
public class WindowsOnlyUpgrade implements AgentUpgrade {
    private final AgentUpgrade upgrade;

    public WindowsOnlyUpgrade(AgentUpgrade upgrade) {
        this.upgrade = Objects.requireNonNull(upgrade);
    }

    @Override
    public boolean upgrade(String curVersion, Properties props) throws Exception {
        // A missing os.name reads as empty and counts as not Windows. Locale.US keeps the
        // lowercasing free of the default locale.
        if (!System.getProperty("os.name", "").toLowerCase(Locale.US).contains("win")) {
            return false;
        }
        return upgrade.upgrade(curVersion, props);
    }
}
