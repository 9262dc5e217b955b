package com.ibm.torrotix.zos.common.util;

import java.util.Map;

/**
 * Util class to read system environment variables
 */
public class SystemEnv {

    /**
     * The environment is captured once, when the class loads. Later changes to the process
     * environment are not seen.
     */
    private static final Map<String, String> systemEnvironmentVariables = System.getenv();

    /**
     * Gets the $PLUGIN_HOME
     * @return the $PLUGIN_HOME, trim space
     */
    public static String getPluginHome() {
        // Surrounding spaces are trimmed, so "  /opt/x " gives "/opt/x".
        return getEnvironmentVariable("PLUGIN_HOME").trim();
    }

    /**
     * Gets the $BUZ_TOOLKIT_HOME
     * @return the $BUZ_TOOLKIT_HOME, trim space
     */
    public static String getBuzToolkitHome() {
        return getEnvironmentVariable("BUZ_TOOLKIT_HOME").trim();
    }

    private static String getEnvironmentVariable(String variableName) {
        // A missing variable throws. A variable set to an empty value passes and yields "".
        if (!systemEnvironmentVariables.containsKey(variableName)) {
            throw new SystemEnvironmentVariableNotFoundException("Environment Variable " + variableName + " not found.");
        }

        return systemEnvironmentVariables.get(variableName);
    }
}
