/*
 * Sits between PluginRuntimeClient.handleMessage and the caller's PluginExecutionListener for one
 * exec_step dialogue. handleResponse turns an exec_response into an outcome callback and then asks
 * the client to send a log_request on the same dialogue. Its boolean result tells handleMessage
 * whether to send the final exec_ack when log_response arrives. The handled flag records that an
 * outcome was reported from a successful exec_response. Each callback logs at trace level and then
 * passes the call on to the child listener.
 */
package com.torrotix.air.devilfish.apps.plugin;

import com.torrotix.air.devilfish.common.SaDialogue;
import com.torrotix.air.devilfish.common.SaDialogueEventListener;
import com.torrotix.air.devilfish.common.SaIncomingMsg;
import com.torrotix.air.devilfish.common.StatusCode;

import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;

/**
 * The plugin execution listener that the plugin runtime client uses internally.
 */
class PluginRuntimeClientPluginExecutionListener implements PluginExecutionListener, PluginRuntimeConstants,
                                                            SaDialogueEventListener {
    private static final long serialVersionUID = 1L;
    private static final Logger log = Logger.getLogger(PluginRuntimeClientPluginExecutionListener.class);
     
    private final PluginRuntimeClientReference clientRef;
    private final PluginCommandLogUpload logUpload;
    private final PluginExecutionListener childListener;
    /**
     * Set by the first SUCCESS exec_response that carries props; later ones with props report
     * nothing, and log_response reads this flag to decide whether to ack.
     */
    private final AtomicBoolean handled = new AtomicBoolean(false);
    
    /**
     * Last props taken from a SUCCESS exec_response, or null when it had none; it is volatile, so
     * a read on another thread sees the latest assignment.
     */
    volatile Properties outProps;
    
    PluginRuntimeClientPluginExecutionListener(PluginRuntimeClientReference clientRef, 
                                               PluginCommandLogUpload logUpload, 
                                               PluginExecutionListener childListener) {
        this.clientRef = clientRef;
        this.logUpload = logUpload;
        this.childListener = childListener;
    }
    
    @Override
    public boolean handleResponse(SaIncomingMsg msg) {
        boolean result;
        
        String type = msg.getType();
        SaDialogue dialogue = msg.getDialogue();
        
        if ("log_response".equals(type)) {
            // should've taken care of with pluginCommandCompleted or pluginCommandFailed
            if (handled.get()) {
                result = true;
            }
            else {
                // the execution response was not handled yet, so no exec ack is sent
                result = false;
            }
            
        }
        else if ("exec_response".equals(type)) {
            // A non-SUCCESS status reports failure with empty properties and leaves handled unset,
            // so each such response reports again.
            if (StatusCode.SUCCESS.equals(msg.getStatusCode())) {
                outProps = (Properties) msg.getProperty("props");
                // getAndSet checks and sets the flag in one atomic step, so two concurrent
                // exec_responses cannot both report.
                if (outProps != null && !handled.getAndSet(true)) {
                    String status = outProps.getProperty("Status");
                    // Status is compared ignoring case: Success completes, PLUGIN_TASK_CANCELLED
                    // cancels, and any other value, including a missing Status, counts as failed.
                    if ("Success".equalsIgnoreCase(status)) {
                        pluginCommandCompleted(dialogue, outProps);
                    }
                    else if ("PLUGIN_TASK_CANCELLED".equalsIgnoreCase(status)) {
                        pluginCommandCancelled(dialogue, outProps);
                    }
                    else { // failed
                        pluginCommandFailed(dialogue, outProps);
                    }
                }
            }
            else {
                // server did not record an execution response, so report failure
                pluginCommandFailed(dialogue, new Properties());
            }

            // Logs are requested whatever the outcome, reusing this dialogue and its id as the
            // step to fetch; a failure here is only logged, since the child listener has already
            // been told the outcome.
            try {
                PluginRuntimeClient client = clientRef.getClient();
                client.uploadLogsForExecutingPluginStep(dialogue, dialogue.getDialogueId(), logUpload);
            }
            catch (Exception e) {
                log.error("Error attempting to upload plugin command logs.", e);
            }
            
            // handleMessage ignores this value for exec_response; the ack is decided later, on
            // log_response.
            result = false;
        }
        else {
            // unexpected message type. Report a failure and exit.
            pluginCommandFailed(dialogue, new Properties());
            // Covers error and unknown types, which are reported as failures even after an earlier
            // success; handleMessage ignores the true returned here for those types.
            result = true;
        }
        
        return result;
    }

    @Override
    public void pluginCommandCompleted(SaDialogue dialogue, Properties outProps) {
        if (log.isTraceEnabled()) {
            log.trace("pluginCommandCompleted(): Dialogue=" + dialogue.getDialogueId());
            log.trace("OutputProps : ");
            if (outProps != null) {
                for (Map.Entry<Object, Object> property : outProps.entrySet()) {
                    log.trace(property.getKey() + " : " + property.getValue());
                }
            }
        }
        // childListener must be non-null; neither the constructor nor executePluginStep checks it.
        childListener.pluginCommandCompleted(dialogue, outProps);
    }

    @Override
    public void pluginCommandFailed(SaDialogue dialogue, Properties outProps) {
        if (log.isTraceEnabled()) {
            log.trace("pluginCommandFailed(): Dialogue=" + dialogue.getDialogueId());
            log.trace("OutputProps : ");
            if (outProps != null) {
                for (Map.Entry<Object, Object> property : outProps.entrySet()) {
                    log.trace(property.getKey() + " : " + property.getValue());
                }
            }
        }
        childListener.pluginCommandFailed(dialogue, outProps);
    }
    
    @Override
    public void pluginCommandCancelled(SaDialogue dialogue, Properties outProps) {
        if (log.isTraceEnabled()) {
            log.trace("pluginCommandCancelled(): Dialogue=" + dialogue.getDialogueId());
            log.trace("OutputProps : ");
            if (outProps != null) {
                for (Map.Entry<Object, Object> property : outProps.entrySet()) {
                    log.trace(property.getKey() + " : " + property.getValue());
                }
            }
        }
        childListener.pluginCommandCancelled(dialogue, outProps);
    }
}
