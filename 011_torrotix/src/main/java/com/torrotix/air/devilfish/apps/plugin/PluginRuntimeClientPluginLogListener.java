package com.torrotix.air.devilfish.apps.plugin;

import com.torrotix.air.devilfish.common.SaDialogueEventListener;
import com.torrotix.air.devilfish.common.SaIncomingMsg;
import com.torrotix.air.devilfish.common.StatusCode;

import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Listens for a "log_response" message from the agent side and notifies the log
 * listener whether the logs were uploaded.
 * <p>
 * Only the first log response message per client side dialogue is handled.
 */
class PluginRuntimeClientPluginLogListener
        implements PluginLogListener, PluginRuntimeConstants, SaDialogueEventListener {
    private static final long serialVersionUID = 1L;
    
    
    private final PluginLogListener childListener;
    
    private final AtomicBoolean handled;
    
    volatile Properties outProps;
    
    
    PluginRuntimeClientPluginLogListener(PluginLogListener childListener) {
        this.handled = new AtomicBoolean(false);
        
        this.childListener = childListener;
    }

    
    public boolean handleResponse(SaIncomingMsg msg) {
        String type = msg.getType();
        if (MSG_TYPE_LOG_RESPONSE.equals(type)) {
            boolean alreadyHandled = handled.getAndSet(true);
            if (!alreadyHandled) {
                if (StatusCode.SUCCESS.equals(msg.getStatusCode())) {
                    pluginLogUploaded();
                }
                else {
                    pluginLogUploadFailed();
                }
            }
        }

        return false;
    }


    public void pluginLogUploaded() {
        childListener.pluginLogUploaded();
    }


    public void pluginLogUploadFailed() {
        childListener.pluginLogUploadFailed();
    }
}
