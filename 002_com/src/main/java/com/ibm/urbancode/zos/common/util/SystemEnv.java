/*
 * Reads four named environment variables through one lookup that either returns the trimmed value
 * or throws the unchecked SystemEnvironmentVariableNotFoundException.
 */
package com.ibm.urbancode.zos.common.util;

import com.ibm.torrotix.zos.common.util.SystemEnvironmentVariableNotFoundException;

/**
 * The environment variables the deploy engine reads: a missing one throws, a value is trimmed.
 */
public final class SystemEnv {

    private SystemEnv() {
    }

    public static String getPluginHome() {
        return get("PLUGIN_HOME");
    }

    public static String getBuzToolkitHome() {
        return get("BUZ_TOOLKIT_HOME");
    }

    public static String getAgentHome() {
        return get("AGENT_HOME");
    }

    public static String getAgentBinHome() {
        return get("AGENT_BIN_HOME");
    }

    /**
     * Only an unset variable counts as missing; one set to spaces comes back as "" after trimming.
     */
    private static String get(String variableName) {
        String value = System.getenv(variableName);
        if (value == null) {
            throw new SystemEnvironmentVariableNotFoundException("Environment Variable " + variableName + " not found.");
        }
        return value.trim();
    }
}
