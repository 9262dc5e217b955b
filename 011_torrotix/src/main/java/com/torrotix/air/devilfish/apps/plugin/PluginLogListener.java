/*
 * Serializable no-argument callbacks for the outcome of a log upload.
 */
package com.torrotix.air.devilfish.apps.plugin;

import java.io.Serializable;

public interface PluginLogListener extends Serializable {
    public void pluginLogUploaded();
    
    public void pluginLogUploadFailed();
}
