package com.torrotix.air.devilfish.apps.plugin;

import com.torrotix.air.devilfish.common.SaDialogue;

import java.io.Serializable;
import java.util.Properties;

/**
 * Interface for receiving notification of plugin command completion.
 *
 */
public interface PluginExecutionListener extends Serializable {
    /**
     * Called when the plugin command execution completes successfully.
     * @param dialogue - The dialogue used in communicating the plugin command results.
     * @param outProps - The output properties from executing the plugin command.
     */
    public void pluginCommandCompleted(SaDialogue dialogue, Properties outProps);

    /**
     * Called when the plugin command execution fails.
     * @param dialogue - The dialogue used in communicating the plugin command results.
     * @param outProps - The output properties from executing the plugin command.
     */
    public void pluginCommandFailed(SaDialogue dialogue, Properties outProps);
}
