package com.torrotix.air.plugin.server.ext;

/**
 * Represents all the legal command plugin types.
 */
public enum PluginCommandType {
    // Type values specific to the source plugin extension
    SCM_Populate,
    SCM_Cleanup,
    SCM_Changelog,
    SCM_QuietPeriod,
    SCM_Label,

    /**
     * These are outside the source-specific group above. CommandExtension.apiEquals compares
     * extensions by this value alone.
     */
    AUTO_DISCOVERY,
    AUTO_CONFIGURE,
    APPLY_CONFIGURATION;
}
