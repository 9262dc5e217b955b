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

/**
 * Client used by the agent to communicate with the agent's PluginRuntime.
 */
public class PluginRuntimeClient extends BaseSaApp implements PluginRuntimeConstants {
    private final static Logger log = Logger.getLogger(PluginRuntimeClient.class);

    @Override
    public String getAppName() {
        return APP_NAME;
    }

    /**
     * <p>Executes a plugin workflow step with the given properties.</p>
     *
     * @param agentUrl - URL used to create the dialogue for communicating plugin
     *                   execution info and results.
     * @param listener - The listener to notify when plugin execution completes.
     * @param pluginId - The ID of the plugin whose command will be executed.
     * @param pluginVer - The version of the plugin whose command will be executed.
     * @param stepName - The name of the plugin command that will be executed.
     * @param workDirName - The name of the work directory used for executing the plugin command.
     * @param props - The properties displayed in the plugin step configuration on the server.
     * @param envProps - The environment properties to use during plugin command execution.
     * @param secureProps - A list of property keys that should be considered secure (i.e. have their values hidden, masked out, etc.).
     * @param logUpload - The configuration used for uploading command logs to agent's logs/artifacts directory.
     * @return the dialogue for communicating plugin command status.
     *
     * @throws Exception
     * @throws IllegalArgumentException if <tt>pluginId</tt>, <tt>pluginVer</tt>, <tt>stepName</tt>,
     *                                  or <tt>workDirName</tt> are <tt>null</tt>.
     */
    public SaDialogue executePluginStep(URI agentUrl, PluginExecutionListener listener,
            String pluginId, String pluginVer, String stepName, String workDirName,
            Map<String, String> props, Map<String, String> envProps, Set<String> secureProps,
            PluginCommandLogUpload logUpload) throws Exception {
        // Passes no impersonation token and no post-processing script.
        return executePluginStep(agentUrl, listener, pluginId, pluginVer, stepName, workDirName,
                props, envProps, secureProps, logUpload, null);
    }

    public SaDialogue executePluginStep(URI agentUrl, PluginExecutionListener listener,
            String pluginId, String pluginVer, String stepName, String workDirName,
            Map<String, String> props, Map<String, String> envProps, Set<String> secureProps,
            PluginCommandLogUpload logUpload, ImpersonationToken impToken) throws Exception {
        return executePluginStep(agentUrl, listener, pluginId, pluginVer, stepName, workDirName,
                props, envProps, secureProps, logUpload, impToken, null);
    }

    public SaDialogue executePluginStep(URI agentUrl, PluginExecutionListener listener,
        String pluginId, String pluginVer, String stepName, String workDirName,
        Map<String, String> props, Map<String, String> envProps, Set<String> secureProps,
        PluginCommandLogUpload logUpload, ImpersonationToken impToken, String postProc) throws Exception {
        // Only null is rejected. Empty strings pass through to the message unchanged.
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
        // The wrapper listener stays on the dialogue after the execution response. It starts the
        // log upload and forwards the final result to the caller's listener.
        PluginRuntimeClientPluginExecutionListener internalListener
                = new PluginRuntimeClientPluginExecutionListener(this, logUpload, listener);
        SaDialogue dialogue = createDialogue(agentUrl);
        // Once the dialogue exists, any failure deletes it before rethrowing, so a half-sent
        // request does not stay in the dialogue store.
        try {
            dialogue.setListener(internalListener);
            SaOutgoingMsg msg = new SaOutgoingMsg(StatusCode.INITIAL, dialogue, MSG_TYPE_EXEC_STEP);
            msg.setProperty(PROP_PLUGIN_ID, pluginId);
            msg.setProperty(PROP_PLUGIN_VER, pluginVer);
            msg.setProperty(PROP_COMMAND_NAME, stepName);
            msg.setProperty(PROP_WORK_DIR_NAME, workDirName);
            msg.setProperty(PROP_PROPS, props);
            msg.setProperty(PROP_ENV_PROPS, envProps);
            msg.setProperty(PROP_SECURE_VALUES, secureProps);
            msg.setProperty(PROP_IMPERSONATION_TOKEN, impToken);
            msg.setProperty(POST_PROCESS_BODY, postProc);
            // logUpload must not be null. Only the URL travels with the execution request;
            // credentials are added only to the later log request.
            msg.setProperty(PROP_LOGS_URL, logUpload.getUploadUrl());
            
            if(log.isTraceEnabled()) {
                log.trace("Sending environment:");
                log.trace(maskSecureValues(envProps, secureProps));
             
                log.trace("Sending properties:");
                log.trace(maskSecureValues(props, secureProps));
                
                log.trace("Sending postProcScript:");
                log.trace(postProc);
            }

            sendMessage(msg);

            return dialogue;
        } catch (Exception e) {
            quietlyDeleteDialogue(dialogue);
            throw e;
        }
    }
    
    /**
     * <p>Cancels plugin execution.</p>
     *
     * @param dialogue - The dialogue used to communicate execution results.
     * @throws Exception
     */
    public void cancelPluginStep(SaDialogue dialogue) throws Exception {
        // The cancel request reuses the step's own dialogue rather than opening a new one.
        SaOutgoingMsg msg = new SaOutgoingMsg(StatusCode.INITIAL, dialogue, MSG_TYPE_CANCEL);
        log.trace("Sending cancel message for " + dialogue.getDialogueId());
        sendMessage(msg);
    }
    
    
    /**
     * <p>Cancels plugin execution by resolving the dialogueId.</p>
     *
     * @param dialogueId - The dialogue ID used to find the communicate execution dialogue.
     * @throws Exception
     */
    public void cancelPluginStep(UUID dialogueId) throws Exception {
        SaDialogue dialogue = getDialogueStore().getDialogue(dialogueId);
        cancelPluginStep(dialogue);
    }

    @Override
    public void handleMessage(SaIncomingMsg msg) {
        SaDialogue msd = msg.getDialogue();
        String msgType = msg.getType();
        // The listener's boolean result is only used for log responses. For every other type it is
        // ignored.
        SaDialogueEventListener dialogueListener = msd.getListener();
        
        log.debug("PluginRuntimeClient.handleMessage() msg.type: " + msgType +" msg.status: " + msg.getStatusCode());
        
        try {
            // An acknowledgement from the other side needs no reply.
            if (MSG_TYPE_EXEC_ACK.equals(msgType)) {
                // Do nothing.
            } else if (MSG_TYPE_EXEC_RESPONSE.equals(msgType)) {
                // With a listener the dialogue is kept open, because the listener sends the log
                // request on this same dialogue.
                if (dialogueListener != null) {
                    log.trace("Invoking listener for execution completion");
                    dialogueListener.handleResponse(msg);
                } else {
                    // Without a listener the response is acknowledged with FIN and the dialogue is
                    // closed. The finally block deletes it even if sending the acknowledgement
                    // throws.
                    try {
                        // send ack for verification
                        SaOutgoingMsg ack = new SaOutgoingMsg(StatusCode.SUCCESS, msd, MSG_TYPE_EXEC_ACK);
                        ack.setProperty(PROP_FIN, "true");
                        log.trace("Sending exec_ack");
                        sendMessage(ack);
                    } finally {
                        log.trace("Execution completion response received, no listener, deleting dialogue.");
                        quietlyDeleteDialogue(msd);
                    }
                }
            } else if (MSG_TYPE_LOG_RESPONSE.equals(msgType)) {
                // The default is true, so the acknowledgement is still sent when there is no
                // listener or when the listener throws. A false result from the listener
                // suppresses only the acknowledgement; the dialogue is deleted in every case.
                boolean sendExecAck = true;
                try {
                    if (dialogueListener != null) {
                        log.trace("Invoking listener for log response");
                        sendExecAck = dialogueListener.handleResponse(msg);
                    }
                } finally {
                    try {
                        if (sendExecAck) {
                            // send ack for verification
                            SaOutgoingMsg ack = new SaOutgoingMsg(StatusCode.SUCCESS, msd, MSG_TYPE_EXEC_ACK);
                            ack.setProperty(PROP_FIN, "true");
                            log.trace("Sending exec_ack");
                            sendMessage(ack);
                        }
                    } finally {
                        log.trace("Log upload response received, no listener, deleting dialogue.");
                        quietlyDeleteDialogue(msd);
                    }
                }
            } else if ("error".equals(msgType)) {
                if (dialogueListener != null) {
                    dialogueListener.handleResponse(msg);
                } else {
                    log.trace("No listener found for error, deleting dialogue");
                    quietlyDeleteDialogue(msd);
                }
            } else {
                log.error("Plugin Client Received unexpected message of type: " + msgType + " status: " + msg.getStatusCode());
                if (dialogueListener != null) {
                    dialogueListener.handleResponse(msg);
                } else {
                    log.trace("No listener found for unrecognized message, deleting dialogue");
                    quietlyDeleteDialogue(msd);
                }
            }
        } catch (Exception e) {
            // Checked exceptions from listeners or sends surface as unchecked, tagged with the
            // message type and status.
            throw new RuntimeException("Error handling message: " + msgType + " status: " + msg.getStatusCode(), e);
        }
    }

    private static Map<String, String> maskSecureValues(Map<String, String> values, Set<String> secureProps) {
        if (values == null || secureProps == null) {
            return values;
        }
        Map<String, String> masked = new HashMap<String, String>(values);
        for (Map.Entry<String, String> e : masked.entrySet()) {
            // the set carries the secret values themselves (see secure_values on the agent side)
            if (secureProps.contains(e.getKey()) || secureProps.contains(e.getValue())) {
                e.setValue("****");
            }
        }
        return masked;
    }

    @Override
    public boolean isDialogueInitiator(String msgType) {
        // PluginRuntimeClient is not the initiator
        return false;
    }

    @Override
    public void destroy() {
        // nothing to do here
    }

    /**
     * Opens a separate dialogue for the log request. The step's dialogue is referred to only by
     * its ID.
     */
    public void uploadLogsForExecutingPluginStep(URI agentUrl, UUID stepDialogueId,
            PluginCommandLogUpload logUpload, PluginLogListener logListener) throws Exception {
        SaDialogue logDialogue = createDialogue(agentUrl);
        try {
            PluginRuntimeClientPluginLogListener childListener = new PluginRuntimeClientPluginLogListener(logListener);
            logDialogue.setListener(childListener);
            uploadLogsForExecutingPluginStep(logDialogue, stepDialogueId, logUpload);
        } catch (Exception e) {
            quietlyDeleteDialogue(logDialogue);
            throw e;
        }
    }

    /**
     * Package-private so the execution listener can send the log request on the step dialogue
     * itself, which then receives the log response.
     */
    void uploadLogsForExecutingPluginStep(SaDialogue logDialogue, UUID dialogueIdToUpload,
            PluginCommandLogUpload logUpload) throws Exception {
        log.trace("PluginRuntimeClient.uploadLogsForExecutingPluginStep()");
        SaOutgoingMsg msg = new SaOutgoingMsg(StatusCode.INITIAL, logDialogue, MSG_TYPE_LOG_REQUEST);
        msg.setProperty(PROP_LOG_DIALOGUE_ID, dialogueIdToUpload);
        msg.setProperty(PROP_LOGS_URL, logUpload.getUploadUrl());
        // Authentication properties are only added when configured, so the message carries none of
        // them when neither method was set.
        if (logUpload.isUsingAuthenticationHeader()) {
            msg.setProperty(PROP_AUTH_HEADER, logUpload.getAuthenticationHeaderName());
            msg.setProperty(PROP_AUTH_TOKEN, logUpload.getAuthenticationToken());
        }
        if (logUpload.isUsingBasicAuthentication()) {
            msg.setProperty(PROP_BASIC_USER, logUpload.getBasicAuthenticationUserName());
            msg.setProperty(PROP_BASIC_PWD, logUpload.getBasicAuthenticationPassword());
        }
        sendMessage(msg);
    }
}
