/*
 * Client end of the plugin runtime protocol. executePluginStep opens a dialogue to an agent URI
 * and sends exec_step, and handleMessage then runs the rest of that dialogue as replies arrive. On
 * exec_response the dialogue's listener, normally a PluginRuntimeClientPluginExecutionListener,
 * reports the outcome and sends a log_request on the same dialogue. The log_response that follows
 * may trigger a FIN exec_ack, after which the dialogue is deleted. A dialogue with no listener is
 * acknowledged or deleted at once. The constructor registers this instance with
 * SingletonPluginRuntimeClientReference, the reference type each execution listener uses to call
 * back into the client.
 */
package com.torrotix.air.devilfish.apps.plugin;

import com.torrotix.air.devilfish.common.BaseSaApp;
import com.torrotix.air.devilfish.common.SaDialogue;
import com.torrotix.air.devilfish.common.SaDialogueEventListener;
import com.torrotix.air.devilfish.common.SaIncomingMsg;
import com.torrotix.air.devilfish.common.SaOutgoingMsg;
import com.torrotix.air.devilfish.common.StatusCode;
import com.torrotix.shell.impersonation.ImpersonationToken;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.log4j.Logger;

public class PluginRuntimeClient extends BaseSaApp implements PluginRuntimeConstants {
    private static final Logger log = Logger.getLogger(PluginRuntimeClient.class);
    
    public PluginRuntimeClient() {
        SingletonPluginRuntimeClientReference.setClient(this);
    }
    
    @Override
    public String getAppName() {
        return "com.torrotix.air.devilfish.apps.plugin.PluginRuntime";
    }

    @Override
    public void destroy() {

    }

    @Override
    public boolean isDialogueInitiator(String msgType) {
        // Returns false for every message type.
        return false;
    }
    
    public SaDialogue executePluginStep(URI uri, PluginExecutionListener listener, 
            String pluginId, String pluginVer, String stepName, String workDirName,
            Map<String, String> props, Map<String, String> envProps, Set<String> secureValues,
            PluginCommandLogUpload logUpload) throws Exception {
        // Overload without an impersonation token.
        return executePluginStep(uri, listener, pluginId, pluginVer, stepName, workDirName,
                props, envProps, secureValues, logUpload, null);
    }

    public SaDialogue executePluginStep(URI uri, PluginExecutionListener listener, 
            String pluginId, String pluginVer, String stepName, String workDirName,
            Map<String, String> props, Map<String, String> envProps, Set<String> secureValues,
            PluginCommandLogUpload logUpload, ImpersonationToken impersonationToken) throws Exception {
        // Passes null for the post-processing body and for the dialogue id, so the createDialogue
        // call without an id is the one used below.
        return executePluginStep(uri, listener, pluginId, pluginVer, stepName, workDirName,
                props, envProps, secureValues, logUpload, impersonationToken, null, null);
    }
    
    public SaDialogue executePluginStep(URI uri, PluginExecutionListener listener, 
            String pluginId, String pluginVer, String stepName, String workDirName, 
            Map<String, String> props, Map<String, String> envProps, Set<String> secureValues,
            PluginCommandLogUpload logUpload, ImpersonationToken impersonationToken,
            String postProcBody, UUID predefinedDialogueId) throws Exception {
        // Only these four arguments are required; the maps, the secure value set, the token and
        // the post-processing body may be null and are put on the message as given.
        if (pluginId == null) {
            throw new IllegalArgumentException("Plugin id is required to execute plugin command.");
        }
        if (pluginVer == null) {
            throw new IllegalArgumentException("Plugin version is required to execute plugin command.");
        }
        
        if (stepName == null) {
            throw new IllegalArgumentException("Plugin step is required to execute plugin command.");
        }
        
        if (workDirName == null) {
            throw new IllegalArgumentException("Working directory is required to execute plugin command.");
        }
        
        // The caller's listener is wrapped, and handleMessage deals only with the wrapper. The
        // wrapper decides about acks and log uploads and passes the outcomes on to the caller's
        // listener.
        PluginRuntimeClientPluginExecutionListener internalListener = 
                new PluginRuntimeClientPluginExecutionListener(
                        new SingletonPluginRuntimeClientReference(), logUpload, listener);
        
        SaDialogue dialogue;

        // With predefinedDialogueId the dialogue takes that id; otherwise createDialogue is called
        // without one.
        if (predefinedDialogueId == null) {
            dialogue = createDialogue(uri, internalListener);
        }
        else {
            dialogue = createDialogue(uri, internalListener, predefinedDialogueId);
        }
        
        try {
            SaOutgoingMsg message = new SaOutgoingMsg(StatusCode.INITIAL, dialogue,
                    "exec_step");
            message.setProperty("plugin_id", pluginId);
            message.setProperty("plugin_ver", pluginVer);
            message.setProperty("step_name", stepName);
            message.setProperty("work_dir_name", workDirName);
            message.setProperty("props", props);
            message.setProperty("env_props", envProps);
            message.setProperty("secure_values", secureValues);
            message.setProperty("imp_token", impersonationToken);
            
            message.setProperty("post_process_body", postProcBody);
            
            // sets up log upload message
            message.setProperty("logs_url", logUpload.getUploadUrl());

            if (log.isTraceEnabled()) {
                log.trace("Sending environment:");
                // Props and env props are logged through maskSecureValues, so entries named in
                // secureValues show as ****.
                log.trace(maskSecureValues(envProps, secureValues));
                log.trace("Sending properties:");
                log.trace(maskSecureValues(props, secureValues));
                log.trace("Sending postProcScript:");
                log.trace(postProcBody);
            }
            sendMessage(message);
            // the dialogue is kept since it is still used to handle the response
            return dialogue;
        }
        catch (Exception e) {
            quietlyDeleteDialogue(dialogue); // notify server and delete dialogue
            // Rethrown unchanged after cleanup, so the caller sees the original failure and the
            // dialogue does not stay behind.
            throw e;
        }
    }
    
    public void cancelPluginStep(SaDialogue dialogue) throws Exception {
        // Sends cancel on the step's existing dialogue and does not delete it, so replies on that
        // dialogue still reach handleMessage.
        SaOutgoingMsg message = new SaOutgoingMsg(StatusCode.INITIAL, dialogue, "cancel");
        log.trace("Sending cancel message for " + dialogue.getDialogueId());
        sendMessage(message);
    }
    
    public void cancelPluginStep(UUID dialogueId) throws Exception {
        // Looks the dialogue up in the local store by id and passes the result on without checking
        // it.
        SaDialogue dialogue = getDialogueStore().getDialogue(dialogueId);
        cancelPluginStep(dialogue);
    }
    
    @Override
    public void handleMessage(SaIncomingMsg msg) {
        SaDialogue dialogue = msg.getDialogue();
        String type = msg.getType();
        SaDialogueEventListener listener = dialogue.getListener();
        
        if (log.isTraceEnabled()) {
            log.trace("PluginRuntimeClient.handleMessage() msg.type: " + type + 
                    ", msg.fromUrl: " + msg.getFromUrl() + ", msg.status: " + msg.getStatusCode());
            for (String propName : msg.getPropertyNames()) {
                log.trace("    " + propName + " = " + msg.getProperty(propName));
            }
        }
        
        try {
            // exec_ack needs no action, and the dialogue is kept.
            if ("exec_ack".equals(type)) {
                // nothing to do
            }
            else if ("exec_response".equals(type)) {
                // assume the execution dialogue is finished
                if (listener != null) {
                    log.trace("Invoking listener for execution completion");
                    // An execution listener reports the outcome here and sends log_request on this
                    // same dialogue; its return value is ignored here because the exec_ack waits
                    // for log_response.
                    listener.handleResponse(msg);
                    // the dialogue is out-standing until the listener finishes
                    dialogue.store();
                }
                else {
                    // With no listener nothing will request logs, so the step gets a FIN ack at
                    // once and the dialogue is finished.
                    try {
                        // notify the server as such
                        SaOutgoingMsg ack = new SaOutgoingMsg(StatusCode.SUCCESS, dialogue, 
                                "exec_ack");
                        ack.setProperty("FIN", Boolean.TRUE.toString());
                        log.trace("Sending exec_ack");
                        sendMessage(ack);
                    }
                    finally {
                        log.trace("Execution completion response received, no listener, deleting dialogue.");
                        // there is no executionListener, so safe to delete.
                        quietlyDeleteDialogue(dialogue); // notify server and delete dialogue
                    }
                }
            }
            else if ("log_response".equals(type)) {
                // assume that log upload dialogue is finished
                boolean sendExecAck = true;
                try {
                    if (listener != null) {
                        log.trace("Invoking listener for log response");
                        // The listener decides whether an ack is due; an execution listener
                        // returns true only if it already reported an outcome from a successful
                        // exec_response.
                        sendExecAck = listener.handleResponse(msg);
                    }
                }
                finally {
                    try {
                        // The nested finally blocks make sure the dialogue is deleted even when
                        // the listener or the ack send throws.
                        if (sendExecAck) {
                            // notify the server as such
                            SaOutgoingMsg ack = new SaOutgoingMsg(StatusCode.SUCCESS, dialogue, 
                                    "exec_ack");
                            ack.setProperty("FIN", Boolean.TRUE.toString());
                            log.trace("Sending exec_ack");
                            sendMessage(ack);
                        }
                    }
                    finally {
                        log.trace("Log upload response received, deleting dialogue.");
                        quietlyDeleteDialogue(dialogue); // notify server and delete dialogue
                    }
                }
            }
            else if ("error".equals(type)) {
                // Report the error to the listener of the executePluginStep()
                // operation; it may arrive even after a successful exec_response.
                if (listener != null) {
                    // An execution listener treats error as a failure and calls
                    // pluginCommandFailed, even when an earlier exec_response already reported
                    // success; its return value is ignored.
                    listener.handleResponse(msg);
                    dialogue.store();
                }
                else {
                    log.trace("No listener found for error, deleting dialogue");
                    quietlyDeleteDialogue(dialogue); // notify server and delete dialogue
                }
            }
            else {
                // unexpected message
                log.error("Plugin Client Received unexpected message of type: " 
                        + type + " status: " + msg.getStatusCode());
                if (listener != null) {
                    // As with error, an execution listener reports a failure, and the dialogue is
                    // kept.
                    listener.handleResponse(msg);
                    dialogue.store();
                }
                else {
                    log.trace("No listener found for unrecognized message, deleting dialogue");
                    quietlyDeleteDialogue(dialogue); // notify server and delete dialogue
                }
            }
        }
        catch (Exception e) {
            // Wrapped unchecked because handleMessage declares no exceptions; the message type and
            // status are kept in the text.
            throw new RuntimeException("Error handling message: " + type + " status: " + msg.getStatusCode(), e);
        }
    }
    
    /**
     * Returns a masked copy and leaves the caller's map untouched; an entry is masked when its key
     * or its value is in secureValues. Example: {user=bob, pass=s3cr} with secureValues {s3cr}
     * gives {user=bob, pass=****}. If either argument is null, the input is returned unmasked.
     */
    private static Map<String, String> maskSecureValues(Map<String, String> values, Set<String> secureValues) {
        if (values == null || secureValues == null) {
            return values;
        }
        Map<String, String> masked = new HashMap<String, String>(values);
        for (Map.Entry<String, String> e : masked.entrySet()) {
            if (secureValues.contains(e.getKey()) || secureValues.contains(e.getValue())) {
                e.setValue("****");
            }
        }
        return masked;
    }
    
    /**
     * Requests logs for a step over a new dialogue whose listener wraps the given
     * PluginLogListener; stepDialogueId names the step's dialogue. If sending fails, the new
     * dialogue is deleted and the exception is rethrown.
     */
    public void uploadLogsForExecutingPluginStep(URI uri, UUID stepDialogueId, PluginCommandLogUpload logUpload, 
                                                 PluginLogListener listener) throws Exception {
        PluginRuntimeClientPluginLogListener internalListener = new PluginRuntimeClientPluginLogListener(listener);
        SaDialogue dialogue = createDialogue(uri, internalListener);
        
        try {
            uploadLogsForExecutingPluginStep(dialogue, stepDialogueId, logUpload);
        }
        catch (Exception e) {
            quietlyDeleteDialogue(dialogue); // notify server and delete dialogue
            throw e;
        }
    }
    
    /**
     * The execution listener also calls this, passing the step's own dialogue, so there
     * stepDialogueId equals that dialogue's id. Header and basic credentials are each added only
     * when set up, so both may be sent together.
     */
    void uploadLogsForExecutingPluginStep(SaDialogue dialogue, UUID stepDialogueId, PluginCommandLogUpload logUpload) throws Exception {
        log.trace("PluginRuntimeClient.uploadLogsForExecutingPluginStep()");
        SaOutgoingMsg message = new SaOutgoingMsg(StatusCode.INITIAL, dialogue, "log_request");
        
        // sets up the initial log request message
        message.setProperty("log_dialogue_id", stepDialogueId);
        message.setProperty("logs_url", logUpload.getUploadUrl());

        if (logUpload.isUsingAuthenticationHeader()) {
            message.setProperty("auth_header", logUpload.getAuthenticationHeaderName());
            message.setProperty("auth_token", logUpload.getAuthenticationToken());
        }
        
        if (logUpload.isUsingBasicAuthentication()) {
            message.setProperty("basic_user", logUpload.getBasicAuthenticationUserName());
            message.setProperty("basic_pwd", logUpload.getBasicAuthenticationPassword());
        }
        
        sendMessage(message);
    }
}
