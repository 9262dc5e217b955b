package com.torrotix.air.devilfish.apps.plugin;

import java.io.Serializable;

/**
 * Leads a listener kept with a dialogue back to the plugin runtime client.
 */
public interface PluginRuntimeClientReference extends Serializable {

    PluginRuntimeClient getClient();
}
