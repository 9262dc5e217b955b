package com.torrotix.air.plugin.server.ext;

/**
 * Represents all the legal plugin types.
 *
 */
public enum PluginType {
    Automation,
    Source,
    Connector,
    Task;
}
