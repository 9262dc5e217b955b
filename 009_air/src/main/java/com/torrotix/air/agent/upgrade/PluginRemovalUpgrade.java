/*
 * Upgrade step that deletes every entry in var/plugins under the agent home given by the
 * properties. It never asks for a restart.
 */
package com.torrotix.air.agent.upgrade;

import com.torrotix.commons.util.IO;

import java.io.File;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Empties the plugin cache (AGENT_HOME/var/plugins) so that plugins are fetched again by the
 * upgraded runtime.
 */
public class PluginRemovalUpgrade implements AgentUpgrade {
    private static final Logger log = Logger.getLogger(PluginRemovalUpgrade.class);

    public PluginRemovalUpgrade() {
    }

    @Override
    public boolean upgrade(String curVersion, Properties props) throws Exception {
        // Without a locked/agent.home property, the step is skipped and nothing is deleted.
        String agentHome = props.getProperty("locked/agent.home");
        if (agentHome == null) {
            return false;
        }
        // listFiles returns null when the directory is missing or cannot be read, so the loop is
        // skipped instead of throwing.
        File[] plugins = new File(agentHome.trim(), "var/plugins").listFiles();
        if (plugins != null) {
            log.info("Removing cached plugins: count=" + plugins.length);
            for (File plugin : plugins) {
                IO.delete(plugin);
            }
        }
        return false;
    }
}
