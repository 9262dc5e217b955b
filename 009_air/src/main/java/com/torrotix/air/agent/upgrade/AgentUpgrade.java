package com.torrotix.air.agent.upgrade;

import java.util.Properties;

/**
 * One step that brings an agent installation from an older version to the current one.
 */
public interface AgentUpgrade {
    /**
     * @param curVersion the installed (configuration) version being upgraded from
     * @param props the installed properties; changes are stored by the caller
     * @return true when the agent must restart for the change to take effect
     */
    boolean upgrade(String curVersion, Properties props) throws Exception;
}
