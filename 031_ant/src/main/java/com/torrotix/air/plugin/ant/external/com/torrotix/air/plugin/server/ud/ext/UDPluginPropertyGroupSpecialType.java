/*
 * Lists the special kinds a property group can be marked with.
 */
package com.torrotix.air.plugin.ant.external.com.torrotix.air.plugin.server.ud.ext;

public enum UDPluginPropertyGroupSpecialType {
    // Represents an AutoDiscovery
    AUTO_DISCOVERY
}
