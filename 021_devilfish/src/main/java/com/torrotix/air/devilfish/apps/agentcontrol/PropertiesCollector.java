package com.torrotix.air.devilfish.apps.agentcontrol;

import java.util.Map;

/**
 * Collects the properties an agent reports to the server (environment, host, JVM and network
 * values) and the errors met while collecting them.
 */
public interface PropertiesCollector {

    Map<String, String> getProperties();

    Map<String, String> getErrors();
}
