/*
 * Serializable callbacks for a plugin step's outcome; each gets the step's dialogue and its output
 * properties, which are empty when a failure carried none.
 */
package com.torrotix.air.devilfish.apps.plugin;

import com.torrotix.air.devilfish.common.SaDialogue;

import java.io.Serializable;
import java.util.Properties;

public interface PluginExecutionListener extends Serializable {
    public void pluginCommandCompleted(SaDialogue dialogue, Properties outProps);
    
    public void pluginCommandFailed(SaDialogue dialogue, Properties outProps);
    
    public void pluginCommandCancelled(SaDialogue dialogue, Properties outProps);
}
