/*
 * Plugin kinds, held as the type of a PluginExtension.
 */
package com.torrotix.air.plugin.server.ext.ubuild;

public enum PluginType {
    Automation,
    Dashboard,
    Source,
}
