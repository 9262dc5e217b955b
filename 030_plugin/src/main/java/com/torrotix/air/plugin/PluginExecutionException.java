/*
 * Checked exception whose message alone is shown to the user when a command cannot be set up or
 * run.
 */
package com.torrotix.air.plugin;

public class PluginExecutionException extends Exception {
    
    private static final long serialVersionUID = 6059273594076959800L;

    public PluginExecutionException(String message) {
        super(message);
    }
}
