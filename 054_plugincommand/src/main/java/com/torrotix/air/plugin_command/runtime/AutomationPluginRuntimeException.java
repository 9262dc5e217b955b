package com.torrotix.air.plugin_command.runtime;

/**
 * A plugin step could not be run: the plugin could not be loaded or a required property has no
 * value.
 */
public class AutomationPluginRuntimeException extends Exception {

    private static final long serialVersionUID = 1L;

    public AutomationPluginRuntimeException(String message) {
        super(message);
    }
}
