/*
 * Lists the plugin command kinds: five SCM operations plus auto-discovery and auto-configure.
 */
package com.torrotix.air.plugin.server.ext;

public enum PluginCommandType { 
    SCM_Populate, 
    SCM_Cleanup, 
    SCM_Changelog, 
    SCM_QuietPeriod,
    SCM_Label, 
    AUTO_DISCOVERY, 
    AUTO_CONFIGURE;
}
