package com.torrotix.air.devilfish.apps.plugin;

import com.torrotix.air.devilfish.common.BaseSaApp;
import com.torrotix.air.devilfish.common.SaDialogue;
import com.torrotix.air.devilfish.common.SaDialogueEventListener;
import com.torrotix.air.devilfish.common.SaDialogueStore;
import com.torrotix.air.devilfish.common.SaIncomingMsg;
import com.torrotix.air.devilfish.common.SaMessageSender;
import com.torrotix.air.devilfish.common.SaOutgoingMsg;
import com.torrotix.air.devilfish.common.StatusCode;
import com.torrotix.shell.impersonation.ImpersonationToken;

import java.net.URI;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * Shared Devilfish app for managing plugin step execution.
 */
public class PluginRuntimeClient extends BaseSaApp implements PluginRuntimeConstants {
    /** 
     * This class' associated log4j Logger 
     */
    private static final Logger log = Logger.getLogger(PluginRuntimeClient.class);

    /** Facilitates the rescheduling of messages */
    private final ExecReqResender resender;

    public PluginRuntimeClient() {
        this(new DefaultExecReqResender());
    }

    public PluginRuntimeClient(ExecReqResender resender) {
        // Every construction registers this instance, before resender is assigned. The internal
        // listener built in executePluginStep reaches the client through
        // SingletonPluginRuntimeClientReference.
        SingletonPluginRuntimeClientReference.setClient(this);
        this.resender = resender;
    }

    /**
     * @see BaseSaApp#getAppName()
     */
    @Override
    public String getAppName() {
        return "com.torrotix.air.devilfish.apps.plugin.PluginRuntime";
    }

    /**
     * Execute a step defined in a plugin.
     * 
     * @param uri
     *            target service URI
     * @param listener
     *            callback to notify progress an completion
     * @param pluginId
     *            id of the plug-in
     * @param pluginVer
     *            expected version of the plug-in
     * @param stepName
     *            name of the step in the plug-in
     * @param workDirName
     *            the name of the directory to use as the working directory for the plug-in execution
     * @param props
     *            properties used to satisfy the step's input ports
     * @param envProps
     *            environment properties used in command execution
     * @param secureValues
     *            secure properties that can only be referenced by secure steps
     * @param logUpload
     *            details on location to upload step execution logs to along with basic authentication credentials to use
     * @return a dialogue that will be updated with step state over time
     * @throws Exception
     *             if a problem occurs
     * @deprecated Being replaced by more consolidated endpoint
     */
    @Deprecated
    public SaDialogue executePluginStep(URI uri, 
            PluginExecutionListener listener,
            String pluginId, String pluginVer, String stepName, String workDirName,
            Map<String, String> props, Map<String, String> envProps, Set<String> secureValues,
            PluginCommandLogUpload logUpload)
            throws Exception {
        return executePluginStep(uri, listener, pluginId, pluginVer, stepName, workDirName,
                props, envProps, secureValues, logUpload, null);
    }

    /**
     * Execute a step defined in a plugin.
     * 
     * @param uri
     *            target service URI
     * @param listener
     *            callback to notify progress an completion
     * @param pluginId
     *            id of the plug-in
     * @param pluginVer
     *            expected version of the plug-in
     * @param stepName
     *            name of the step in the plug-in
     * @param workDirName
     *            the name of the directory to use as the working directory for the plug-in execution
     * @param props
     *            properties used to satisfy the step's input ports
     * @param envProps
     *            environment properties used in command execution
     * @param secureValues
     *            secure properties that can only be referenced by secure steps
     * @param logUpload
     *            details on location to upload step execution logs to along with basic authentication credentials to use
     * @param impersonationToken
     *            contains information required to impersonate the authentication data for the step
     * @return a dialogue that will be updated with step state over time
     * @throws Exception
     *             if a problem occurs
     * @deprecated Being replaced by more consolidated endpoint
     */
    @Deprecated
    public SaDialogue executePluginStep(URI uri, 
        PluginExecutionListener listener,
        String pluginId, String pluginVer, String stepName, String workDirName,
        Map<String, String> props, Map<String, String> envProps, Set<String> secureValues,
        PluginCommandLogUpload logUpload, ImpersonationToken impersonationToken) throws Exception {
        // Unlike the 14-argument overload, this passes an empty set rather than null for
        // propNamesToKeepEnvVarsIn. Both values end up in the message.
        return executePluginStep(uri, listener, pluginId, pluginVer, stepName, workDirName,
                props, envProps, secureValues, new HashSet<String>(), logUpload, impersonationToken, null, null);
    }

    /**
     * Execute a step defined in a plugin.
     * 
     * @param uri
     *            target service URI
     * @param listener
     *            callback to notify progress an completion
     * @param pluginId
     *            id of the plug-in
     * @param pluginVer
     *            expected version of the plug-in
     * @param stepName
     *            name of the step in the plug-in
     * @param workDirName
     *            the name of the directory to use as the working directory for the plug-in execution
     * @param props
     *            properties used to satisfy the step's input ports
     * @param envProps
     *            environment properties used in command execution
     * @param secureValues
     *            secure properties that can only be referenced by secure steps
     * @param logUpload
     *            details on location to upload step execution logs to along with basic authentication credentials to use
     * @param impersonationToken
     *            contains information required to impersonate the authentication data for the step
     * @param postProcBody
     *            Commands to be executed on exit of the step in the same context
     * @param predefinedDialogueId
     *            Dialogue Id to be assigned to message for use with acknowledgement.
     *            If null, new Dialogue Id will be assigned.
     * @return a dialogue that will be updated with step state over time
     * @throws Exception
     *             if a problem occurs
     * @deprecated Being replaced by more consolidated endpoint
     */
    @Deprecated
    public SaDialogue executePluginStep(URI uri, 
        PluginExecutionListener listener,
        String pluginId, String pluginVer, String stepName, String workDirName,
        Map<String, String> props, Map<String, String> envProps, Set<String> secureValues,
        PluginCommandLogUpload logUpload, ImpersonationToken impersonationToken,
        String postProcBody, UUID predefinedDialogueId) throws Exception {
        return executePluginStep(uri, listener, pluginId, pluginVer, stepName, workDirName,
                props, envProps, secureValues, null, logUpload, impersonationToken, 
                postProcBody, predefinedDialogueId);
    }

    /**
     * Execute a step defined in a plugin.
     * 
     * @param uri
     *            target service URI
     * @param listener
     *            callback to notify progress an completion
     * @param pluginId
     *            id of the plug-in
     * @param pluginVer
     *            expected version of the plug-in
     * @param stepName
     *            name of the step in the plug-in
     * @param workDirName
     *            the name of the directory to use as the working directory for the plug-in execution
     * @param props
     *            properties used to satisfy the step's input ports
     * @param envProps
     *            environment properties used in command execution
     * @param secureValues
     *            secure properties that can only be referenced by secure steps
     * @param propNamesToKeepEnvVarsIn
     *            set of properties to keep env vars for
     * @param logUpload
     *            details on location to upload step execution logs to along with basic authentication credentials to use
     * @param impersonationToken
     *            contains information required to impersonate the authentication data for the step
     * @param postProcBody
     *            Commands to be executed on exit of the step in the same context
     * @param predefinedDialogueId
     *            Dialogue Id to be assigned to message for use with acknowledgement.
     *            If null, new Dialogue Id will be assigned.
     * @return a dialogue that will be updated with step state over time
     * @throws Exception
     *             if a problem occurs
     * @deprecated Being replaced by more consolidated endpoint
     */
    @Deprecated
    public SaDialogue executePluginStep(URI uri, 
        PluginExecutionListener listener,
        String pluginId, String pluginVer, String stepName, String workDirName,
        Map<String, String> props, Map<String, String> envProps, Set<String> secureValues,
        Set<String> propNamesToKeepEnvVarsIn,
        PluginCommandLogUpload logUpload, ImpersonationToken impersonationToken,
        String postProcBody, UUID predefinedDialogueId) throws Exception {
        // None of the deprecated overloads turn on resending.
        return executePluginStep(uri, listener, pluginId, pluginVer, stepName, workDirName,
                props, envProps, secureValues, propNamesToKeepEnvVarsIn, logUpload,
                impersonationToken, postProcBody, predefinedDialogueId, false);
    }
    
    /**
     * Execute a step defined in a plugin.
     * 
     * @param uri
     *            target service URI
     * @param listener
     *            callback to notify progress an completion
     * @param pluginId
     *            id of the plug-in
     * @param pluginVer
     *            expected version of the plug-in
     * @param stepName
     *            name of the step in the plug-in
     * @param workDirName
     *            the name of the directory to use as the working directory for the plug-in execution
     * @param props
     *            properties used to satisfy the step's input ports
     * @param envProps
     *            environment properties used in command execution
     * @param secureValues
     *            secure properties that can only be referenced by secure steps
     * @param propNamesToKeepEnvVarsIn
     *            set of properties to keep env vars for
     * @param logUpload
     *            details on location to upload step execution logs to along with basic authentication credentials to use
     * @param impersonationToken
     *            contains information required to impersonate the authentication data for the step
     * @param postProcBody
     *            Commands to be executed on exit of the step in the same context
     * @param predefinedDialogueId
     *            Dialogue Id to be assigned to message for use with acknowledgement.
     *            If null, new Dialogue Id will be assigned.
     * @param resendUntilAckReceivedOrTimeout
     *            Whether the message should be sent repeatedly (at specified intervals) until the message sender
     *            receives a positive acknowledgement. Currently does not handle negative acknowledgement
     * @return a dialogue that will be updated with step state over time
     * @throws Exception
     *             if a problem occurs
     */
    public SaDialogue executePluginStep(URI uri, 
        PluginExecutionListener listener,
        String pluginId, String pluginVer, String stepName, String workDirName,
        Map<String, String> props, Map<String, String> envProps, Set<String> secureValues,
        Set<String> propNamesToKeepEnvVarsIn,
        PluginCommandLogUpload logUpload, ImpersonationToken impersonationToken,
        String postProcBody, UUID predefinedDialogueId, boolean resendUntilAckReceivedOrTimeout) throws Exception {
        // The required fields are checked before a dialogue is created, so a rejected call leaves
        // nothing to delete.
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
        // The caller's listener is wrapped so that logUpload is kept with the dialogue. It is read
        // back on exec_response to upload the step's logs.
        PluginRuntimeClientPluginExecutionListener internalListener = 
                new PluginRuntimeClientPluginExecutionListener(new SingletonPluginRuntimeClientReference(), logUpload, listener);
        SaDialogue dialogue;
        // A predefined id lets the caller know the dialogue id before the message is sent, e.g. to
        // match a later acknowledgement.
        if (predefinedDialogueId == null) {
            dialogue = createDialogue(uri, internalListener);
        } else {
            dialogue = createDialogue(uri, internalListener, predefinedDialogueId);
        }
        SaOutgoingMsg message = null;
        try {
            // Everything from building the message to sending it sits inside the try. Any failure,
            // including a null logUpload at the logs_url line, cancels resends and deletes the
            // dialogue before the exception is rethrown.
            message = new SaOutgoingMsg(StatusCode.INITIAL, dialogue, "exec_step");
            // distributed state (command entry)
            message.setProperty("plugin_id", pluginId);
            message.setProperty("plugin_ver", pluginVer);
            message.setProperty("step_name", stepName);
            message.setProperty("work_dir_name", workDirName);
            // distributed state (exec request)
            message.setProperty("props", props);
            message.setProperty("env_props", envProps);
            message.setProperty("secure_values", secureValues);
            message.setProperty("prop_names_to_keep_env_vars_in", propNamesToKeepEnvVarsIn);
            // command parameters
            message.setProperty("imp_token", impersonationToken);
            message.setProperty("post_process_body", postProcBody);
            // completion callback
            message.setProperty("logs_url", logUpload.getUploadUrl());
            if(log.isTraceEnabled()) {
                log.trace("Sending environment:");
                log.trace(envProps);
                log.trace("Sending properties:");
                log.trace(props);
                log.trace("Sending postProcScript:");
                log.trace(postProcBody);
            }
            sendExecReqMessage(message, resendUntilAckReceivedOrTimeout);
            return dialogue;
        }
        catch (Exception e) {
            // Resends are cancelled before the delete so no scheduled send or timeout fires for a
            // dialogue that is gone. This does nothing if resending was never scheduled.
            cancelExecReqResends(dialogue);
            quietlyDeleteDialogue(dialogue);
            throw e;
        }
    }

    /**
     * Small wrapper to evaluate whether the exec-request message should be scheduled
     * for resending.
     *
     * @param message Message to send
     * @param resendUntilAckReceived Determines whether the message should be scheduled for resending after
     *            sending
     */
    private void sendExecReqMessage(SaOutgoingMsg message, boolean resendUntilAckReceived) throws Exception {
        // Scheduling happens before the first send. A reply that arrives quickly calls
        // cancelExecReqResends in handleMessage. If scheduling came after the send, that cancel
        // could find nothing and the resends would then run unchecked.
        if (resendUntilAckReceived) {
            scheduleMessageResend(message);
        }
        // If this send throws, the catch in executePluginStep cancels the resends that were just
        // scheduled.
        sendMessage(message);
    }

    private void cancelExecReqResends(SaDialogue dia) {
        resender.cancelExecReqResends(dia.getDialogueId());
    }

    /**
     * Acknowledgement of a message can take a while to come back. Ensure the message
     * reaches the AIR Agent through repeated sends if no acknowledgement of the original
     * message is received within a certain amount of time
     *
     * @param message Message to be scheduled for resend
     */
    private void scheduleMessageResend(SaOutgoingMsg message) {
        resender.scheduleExecReqResendAndTimeout(message);
    }

    /**
     * Cancels a plugin step still executing.
     * @param dialogue dialogue returned by the associated plugin step 
     * execution invocation.
     * @throws Exception if an error occurs that prevents the step from
     * being successfully canceled.
     */
    public void cancelPluginStep(SaDialogue dialogue) throws Exception {
        // The cancel goes out as a new INITIAL message on the step's own dialogue, so the receiver
        // matches it to the running step by dialogue id.
        SaOutgoingMsg message = new SaOutgoingMsg(StatusCode.INITIAL,
                dialogue, "cancel");
        // Pending exec_step resends are stopped first, so the request is not sent again after the
        // cancel.
        cancelExecReqResends(dialogue);
        if(log.isTraceEnabled()) {
            log.trace("Sending cancel message for " + dialogue.getDialogueId());
        }
        sendMessage(message);
    }
    
    /**
     * Cancels a plugin step still executing.
     * @param dialogueId the id of the dialogue returned by
     * the associated plugin step execution invocation
     * @throws Exception if an error occurs that prevents the step from
     * being successfully canceled.
     */
    public void cancelPluginStep(UUID dialogueId) throws Exception {
        // A null result means the store has no such dialogue. This is logged and nothing is sent.
        SaDialogue dialogue = getDialogueStore().getDialogue(dialogueId);
        if (dialogue != null) {
            cancelPluginStep(dialogue);
        }
        else {
            log.warn("Unable to cancel step: no such dialogue: " + dialogueId);
        }
    }
    
    /**
     * Handles the given message by performing the appropriate action.  Typically
     * a message is handled by routing it to a listener, deleting the dialogue, or 
     * dispatching another outgoing message.
     * @param msg the incoming message to handle.
     */
    @Override
    public void handleMessage(SaIncomingMsg msg) {
        SaDialogue dialogue = msg.getDialogue();
        String type = msg.getType();
        SaDialogueEventListener listener = dialogue.getListener();
        
        if (log.isTraceEnabled()) {
            log.trace("PluginRuntimeClient.handleMessage() msg.type: " + type
                    + ", msg.fromUrl: " + msg.getFromUrl() 
                    + ", msg.status: " + msg.getStatusCode());
            for (String propName : msg.getPropertyNames()) {
                log.trace("    " + propName + " = " + msg.getProperty(propName));
            }
        }
        
        try {
            // Any incoming message on the dialogue, including error and unexpected types, stops
            // the pending resends and the ack timeout.
            cancelExecReqResends(dialogue);
            // handle the exec_ack
            if ("exec_ack".equals(type)) {
                // An exec_ack is passed to the listener without storing or deleting the dialogue,
                // so the step stays open for its exec_response.
                if (log.isTraceEnabled()) {
                    log.trace("Received exec ack for dialogue " + dialogue.getDialogueId());
                }
                // forward the exec_ack to the listener without storing the dialogue
                listener.handleResponse(msg);
            }
            // handle the exec_response
            else if ("exec_response".equals(type)) {
                // execution completion is signaled by no listener
                if (listener != null) {
                    // With a listener present, the dialogue is kept and stored after the listener
                    // may have changed it.
                    if (log.isTraceEnabled()) {
                        log.trace("Invoking listener for execution completion");
                    }
                    // forward the message to the listener
                    listener.handleResponse(msg);
                    // store the dialogue which may have exec load modified
                    dialogue.store();
                    // upload the logs for the executed plugin
                    // note: logs are uploaded to the URI provided by the listener
                    if (listener instanceof PluginRuntimeClientPluginExecutionListener) {
                        PluginRuntimeClientPluginExecutionListener pluginListener 
                            = (PluginRuntimeClientPluginExecutionListener) listener; 
                        try {
                            // The log_request is sent on the step's own dialogue. A failure here
                            // is only logged, so the exec_response handling still completes.
                            uploadLogsForExecutingPluginStep(dialogue, dialogue.getDialogueId(),
                                    pluginListener.getLogUpload());
                        }
                        catch (Exception e) {
                            // log error and continue -- do not interrupt this message handling
                            log.error("Error attempting to upload plugin command logs.", e);
                        }
                    }
                }
                else {
                    // try/finally deletes the dialogue even if sending the ack throws. The
                    // exception still propagates and is wrapped below.
                    try {
                        // no listener, ack the response and delete the dialog
                        SaOutgoingMsg ack = new SaOutgoingMsg(StatusCode.SUCCESS, dialogue, "exec_ack");
                        // FIN marks the ack as final, so the acknowledged response is treated as
                        // complete.
                        ack.setProperty("FIN", "true"); // make multipart look like atomic
                        if (log.isTraceEnabled()) {
                            log.trace("Sending exec_ack");
                        }
                        sendMessage(ack);
                    }
                    finally  {
                        if (log.isTraceEnabled()) {
                            log.trace("Execution completion response received, no listener, deleting dialogue.");
                        }
                        // delete the dialog since no listener is present
                        quietlyDeleteDialogue(dialogue);
                    }
                }
            }
            // handle the log_response
            else if ("log_response".equals(type)) {
                // exec_ack can be disabled by specific listeners (e.g. the log upload request listener)
                boolean sendExecAck = true;
                // sendExecAck starts as true. If the listener throws, the finally blocks still
                // send the ack and tidy up the dialogue before the exception propagates.
                try {
                    // forward the message to the listener
                    if (listener != null) {
                        if (log.isTraceEnabled()) {
                            log.trace("Invoking listener for log response");
                        }
                        // forward the message to the listener and determine if the exec_ack should be sent
                        sendExecAck = listener.handleResponse(msg);
                    }
                }
                finally {
                    // The nested finally makes the store-or-delete step run even when sending the
                    // ack fails.
                    try {
                        // send the exec_ack if appropriate
                        if (sendExecAck) {
                            SaOutgoingMsg ack = new SaOutgoingMsg(StatusCode.SUCCESS, dialogue, "exec_ack");
                            ack.setProperty("FIN", "true"); // make multipart look like atomic
                            if (log.isTraceEnabled()) {
                                log.trace("Sending exec_ack");
                            }
                            sendMessage(ack);
                        }    
                    }
                    finally {
                        if (log.isTraceEnabled()) {
                            log.trace("Log upload response received for dialogue " + dialogue.getDialogueId());
                        }
                        // log upload complete, delete the dialog
                        PluginLogListener logListener = null;
                        // The dialogue is kept only when the listener is a PluginLogListener with
                        // auto-delete off. Any other listener, or none, leads to deletion.
                        if (listener != null && listener instanceof PluginLogListener) {
                            logListener = (PluginLogListener) listener;
                        }
                        // auto-delete unless a listener is present and disables auto-delete
                        if (logListener != null && !logListener.isAutoDeleteDialogue()) {
                            // do not auto-delete the dialog
                            getDialogueStore().storeDialogue(dialogue);
                        }
                        else {
                            // auto-delete the dialog
                            quietlyDeleteDialogue(dialogue);
                        }
                    }
                }
            }
            // handle errors
            else if ("error".equals(type)) {
                // Errors follow the same rule as exec_response. With a listener the dialogue is
                // kept and stored; without one it is deleted.
                if (listener != null) {
                    listener.handleResponse(msg);
                    // store the dialogue to ensure the latest state is persisted
                    dialogue.store();
                }
                else {
                    if (log.isTraceEnabled()) {
                        log.trace("No listener found for error, deleting dialogue");
                    }
                    // auto delete the dialog
                    quietlyDeleteDialogue(dialogue);
                }
            }
            // anything else is an unexpected message
            // route to the listener, or if none exists, delete the dialog
            else {
                // Unknown types are logged at error level but otherwise handled like errors. The
                // dialogue is stored if a listener exists and deleted if not.
                log.error("Plugin Client Received unexpected message of type: " + type + 
                    " status: " + msg.getStatusCode());
                if (listener != null) {
                    listener.handleResponse(msg);
                    // store the dialogue to ensure the latest state is persisted
                    dialogue.store();
                }
                else {
                    if (log.isTraceEnabled()) {
                        log.trace("No listener found for unrecognized message, deleting dialogue");
                    }
                    // auto delete the dialog
                    quietlyDeleteDialogue(dialogue);
                }
            }
        }
        catch (Exception e) {
            // Checked exceptions are wrapped because handleMessage declares none. The wrapper
            // message carries only the type and status.
            throw new RuntimeException("Error handling message: " + type + 
                    " status: "
                    + msg.getStatusCode(), e);
        }
    }
    
    /**
     * Collects the given plugin command's logs and submits them to the specified location.
     * @param uri the target log store service URI.
     * @param stepDialogueId the id of the dialogue of the plugin command to obtain logs for.
     * @param logUpload details on where and how to upload the logs.
     * @param autoDeleteDialog whether the log upload dialogue is deleted once the upload completes.
     * @return the dialogue id of the started log upload.
     * @throws Exception if an error occurs.
     */
    public UUID uploadLogsForExecutingPluginStep(URI uri, UUID stepDialogueId,
            PluginCommandLogUpload logUpload, boolean autoDeleteDialog) throws Exception {
        // autoDeleteDialog is read back at log_response to decide whether this upload dialogue is
        // stored or deleted.
        PluginRuntimeClientPluginLogListener listener = new PluginRuntimeClientPluginLogListener(autoDeleteDialog);
        // The log upload gets its own new dialogue, separate from the step dialogue named by
        // stepDialogueId.
        SaDialogue dialogue = createDialogue(uri, listener);
        try {
            uploadLogsForExecutingPluginStep(dialogue, stepDialogueId, logUpload);
        }
        catch(Exception e) {
            // The new dialogue is deleted when the request cannot be sent, so a failed upload
            // leaves no stored dialogue behind.
            quietlyDeleteDialogue(dialogue);
            throw e;
        }
        return dialogue.getDialogueId();
    }
    
    /**
     * Collects the given plugin command's logs and submits them to the specified location
     * using the provided dialog.
     * @param dialogue the <code>SaDialogue</code> to use for sending the logs.
     * @param stepDialogueId the id of the plugin command' step dialogue.
     * @param logUpload details on where and how to upload the logs.
     * @throws Exception if an error occurs.
     */
    void uploadLogsForExecutingPluginStep(SaDialogue dialogue, UUID stepDialogueId,
            PluginCommandLogUpload logUpload) throws Exception {
        if (log.isTraceEnabled()) {
            log.trace("PluginRuntimeClient.uploadLogsForExecutingPluginStep()");
        }
        SaOutgoingMsg message = new SaOutgoingMsg(StatusCode.INITIAL, dialogue,
                "log_request");
        message.setProperty("log_dialogue_id", stepDialogueId);
        message.setProperty("logs_url", logUpload.getUploadUrl());
        // Header authentication and basic authentication are checked on their own, so both sets of
        // credentials can go in one request.
        if (logUpload.isUsingAuthenticationHeader()) {
            message.setProperty("auth_header", logUpload.getAuthenticationHeaderName());
            message.setProperty("auth_token", logUpload.getAuthenticationToken());
        }
        if (logUpload.isUsingBasicAuthentication()) {
            message.setProperty("basic_user", logUpload.getBasicAuthenticationUserName());
            message.setProperty("basic_pwd", logUpload.getBasicAuthenticationPassword());
        }
        if (log.isTraceEnabled()) {
            log.trace("Sending MSG_TYPE_LOG_REQUEST on dialogue " + dialogue.getDialogueId()
                    + " for step " + stepDialogueId);
        }
        sendMessage(message);
    }
    
    @Override
    public boolean isDialogueInitiator(String msgType) {
        // This app never starts a dialogue in reply to an incoming message type; dialogues come
        // only from the calls in this class.
        return false;
    }
    
    /**
     * @see BaseSaApp#destroy()
     */
    @Override
    public void destroy() {
        
    }

    @Override
    public void setMessageSender(SaMessageSender sender) {
        // The resender must get the same sender. SaMessageSendRunnable rejects a null sender, so
        // resending fails until this has run.
        super.setMessageSender(sender);
        // The sender is captured when each resend is scheduled. Changing it later does not affect
        // resends already scheduled.
        resender.setMessageSender(sender);
    }

    @Override
    public void setDialogStore(SaDialogueStore store) {
        // The resender needs the store for the timeout task, which reads the dialogue back by id.
        super.setDialogStore(store);
        // As with the sender, the store is captured at scheduling time. Timeouts already scheduled
        // keep the store that was set then.
        resender.setDialogueStore(store);
    }
}
