package com.torrotix.air.plugin.runtime;

import java.util.Map;

/**
 * The values a property resolver looks names up in: the step properties first, then the
 * combined environment.
 */
public interface PluginPropertyProvider {
    Map<String, String> getProperties();

    Map<String, String> getCombinedEnvironment();
}
