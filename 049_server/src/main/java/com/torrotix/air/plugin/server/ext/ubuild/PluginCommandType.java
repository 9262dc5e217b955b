package com.torrotix.air.plugin.server.ext.ubuild;

/**
 * Command types for source plugins.
 */
public enum PluginCommandType {
    /**
     * Each constant has a matching command getter in SourcePlugin.
     */
    SCM_Populate,
    SCM_Cleanup,
    SCM_Changelog,
    SCM_QuietPeriod,
    SCM_Label,
}
