/*
 * Lists special kinds of plugin property group; AUTO_DISCOVERY is the only constant.
 */
package com.torrotix.air.plugin.server.ud.ext;

public enum UDPluginPropertyGroupSpecialType {
    AUTO_DISCOVERY
}
