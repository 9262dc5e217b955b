/*
 * Pairs a plugin's old id with its new id for one version migration; both values are set once in
 * the constructor and only read afterwards.
 */
package com.torrotix.air.plugin_command.upgrade;

/**
 * A plugin id change in a version migration.
 */
public class PluginIdUpgrade {

    private String oldPluginId;
    private String newPluginId;

    public PluginIdUpgrade(String oldPluginId, String newPluginId) {
        this.oldPluginId = oldPluginId;
        this.newPluginId = newPluginId;
    }

    public String getOldPluginId() {
        return oldPluginId;
    }

    public String getNewPluginId() {
        return newPluginId;
    }
}
