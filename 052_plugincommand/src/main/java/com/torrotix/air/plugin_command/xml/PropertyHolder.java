package com.torrotix.air.plugin_command.xml;

import com.torrotix.air.plugin_command.properties.PluginCommandProperty;

/**
 * An element of plugin.xml that holds properties; the property marshaller adds to it.
 */
public interface PropertyHolder {
    void addPluginProp(PluginCommandProperty property);
}
