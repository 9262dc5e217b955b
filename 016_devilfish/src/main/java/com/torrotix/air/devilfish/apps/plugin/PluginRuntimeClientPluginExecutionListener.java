/*
 * Wraps a caller's PluginExecutionListener as the dialogue listener for one plugin step. On a
 * successful exec_response it stores the output properties and reuses the same dialogue to request
 * the log upload. The outcome is reported to the child listener when the log_response arrives, or
 * at once if the upload request throws. An AtomicBoolean guards this success-path report so that
 * it fires at most once.
 */
package com.torrotix.air.devilfish.apps.plugin;

import com.torrotix.air.devilfish.common.SaDialogue;
import com.torrotix.air.devilfish.common.SaDialogueEventListener;
import com.torrotix.air.devilfish.common.SaIncomingMsg;
import com.torrotix.air.devilfish.common.StatusCode;

import java.io.IOException;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;

/**
 * Handles server-side notification of plugin execution completion and initiates upload of logs.
 *
 */
class PluginRuntimeClientPluginExecutionListener implements PluginExecutionListener, PluginRuntimeConstants, SaDialogueEventListener {
    private static final long serialVersionUID = 1L;
    private final static Logger log = Logger.getLogger(PluginRuntimeClientPluginExecutionListener.class);

    private final PluginRuntimeClient pluginRuntimeClient;
    private final PluginCommandLogUpload logUpload;
    private final PluginExecutionListener childListener;
    /**
     * Set by the first reportOutcome call that gets past the null check, so the log_response path
     * and the upload-error path cannot both report.
     */
    private final AtomicBoolean handled = new AtomicBoolean(false);

    /**
     * Stays null until a SUCCESS exec_response arrives. It is volatile so that a value written
     * while handling that response is visible when the later log_response is handled.
     */
    volatile Properties outProps;

    PluginRuntimeClientPluginExecutionListener(PluginRuntimeClient pluginRuntimeClient, PluginCommandLogUpload logUpload,
            PluginExecutionListener childListener) {
        this.pluginRuntimeClient = pluginRuntimeClient;
        this.logUpload = logUpload;
        this.childListener = childListener;
    }

    /**
     * The client reads this result only for log_response, as whether to send the final exec_ack,
     * and ignores it for exec_response.
     */
    public boolean handleResponse(SaIncomingMsg msg) {
        boolean deleteDialogue;
        String msgType = msg.getType();
        SaDialogue dialogue = msg.getDialogue();
        if (MSG_TYPE_LOG_RESPONSE.equals(msgType)) {
            deleteDialogue = reportOutcome(dialogue);
        } else if (MSG_TYPE_EXEC_RESPONSE.equals(msgType)) {
            if (StatusCode.SUCCESS.equals(msg.getStatusCode())) {
                // Stored rather than reported here, because reporting waits for the log_response.
                outProps = (Properties) msg.getProperty(PROP_PROPS);
            } else {
                pluginCommandFailed(dialogue, new Properties());
            }
            // Upload errors are logged. In that case no log response arrives, so an outcome not yet
            // reported is reported here and the dialogue is deleted.
            try {
                // Sends the log request on this same dialogue, with the dialogue's own id as the
                // one to upload, so the log_response comes back to this listener.
                pluginRuntimeClient.uploadLogsForExecutingPluginStep(dialogue, dialogue.getDialogueId(), logUpload);
            } catch (Exception e) {
                log.error("Error attempting to upload plugin command logs.", e);
                reportOutcome(dialogue);
                try {
                    dialogue.delete();
                } catch (IOException ioe) {
                    log.warn("Unable to delete dialogue", ioe);
                }
            }
            // Keeps the dialogue open for the pending log_response.
            deleteDialogue = false;
        } else {
            pluginCommandFailed(dialogue, new Properties());
            deleteDialogue = true;
        }

        return deleteDialogue;
    }

    /**
     * Reports the outcome of a successful execution response once; returns whether it was reported.
     */
    private boolean reportOutcome(SaDialogue dialogue) {
        if (outProps == null || handled.getAndSet(true)) {
            return false;
        }
        String status = outProps.getProperty("Status");
        // A missing Status, or "Failure" in any case such as "FAILURE", counts as failed. Any
        // other value, such as "Success", counts as completed.
        if (status == null || "Failure".equalsIgnoreCase(status)) {
            pluginCommandFailed(dialogue, outProps);
        } else {
            pluginCommandCompleted(dialogue, outProps);
        }
        return true;
    }

    public void pluginCommandCompleted(SaDialogue dialogue, Properties outProps) {
        childListener.pluginCommandCompleted(dialogue, outProps);
    }

    public void pluginCommandFailed(SaDialogue dialogue, Properties outProps) {
        childListener.pluginCommandFailed(dialogue, outProps);
    }
}
