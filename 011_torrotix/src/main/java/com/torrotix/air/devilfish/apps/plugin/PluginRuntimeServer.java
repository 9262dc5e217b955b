/*
 * Serves the agent side of plugin step execution: an exec_step message is validated, its
 * properties are written to temporary props files, the step is run through
 * AutomationPluginRuntime, and the collected output properties go back in an exec_response that a
 * Timer keeps resending until a FIN exec_ack arrives. The step's stdout and log files stay on disk
 * and on the dialogue, so later log_request messages can upload them through LogHandlerStrategy. A
 * per-dialogue Semaphore lets uploads run side by side, while the FIN ack waits for all of them
 * before deleting the files. Two maps keyed by dialogue id hold the resend timers and each running
 * step's StepExecutionInfo, which cancel messages use. On startup, responses saved in a recovery
 * directory are sent again.
 */
package com.torrotix.air.devilfish.apps.plugin;

import com.torrotix.air.devilfish.common.BaseSaApp;
import com.torrotix.air.devilfish.common.SaDialogue;
import com.torrotix.air.devilfish.common.SaDialogueStore;
import com.torrotix.air.devilfish.common.SaIncomingMsg;
import com.torrotix.air.devilfish.common.SaMessageSender;
import com.torrotix.air.devilfish.common.SaOutgoingMsg;
import com.torrotix.air.devilfish.common.StatusCode;
import com.torrotix.air.devilfish.log.LogHandlerStrategy;
import com.torrotix.air.plugin_command.PluginRecoveryObject;
import com.torrotix.air.plugin_command.runtime.AutomationPluginRuntime;
import com.torrotix.air.plugin_command.runtime.ShellHelper;
import com.torrotix.air.plugin_command.runtime.StepExecutionInfo;
import com.torrotix.commons.util.IO;
import com.torrotix.shell.impersonation.ImpersonationToken;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.Semaphore;

import org.apache.log4j.Logger;

public class PluginRuntimeServer extends BaseSaApp implements PluginRuntimeConstants {
    private static final Logger log = Logger.getLogger(PluginRuntimeServer.class);
    /**
     * Relative path, so it resolves against the process working directory; recovery reads this
     * directory and empties it.
     */
    private static final String recoveryDirName = "../var/recovery";
    
    private AutomationPluginRuntime runtime;
    private LogHandlerStrategy strategy;

    /**
     * Resend timer per dialogue, added after an exec_response is sent and cancelled when the
     * dialogue is removed.
     */
    private Map<UUID, Timer> dia2timer = new HashMap<UUID, Timer>();
    /**
     * Execution info for steps in progress, so that a cancel can reach them; access is guarded by
     * synchronizing on the map itself.
     */
    private Map<UUID, StepExecutionInfo> dia2executionInfo = new HashMap<UUID, StepExecutionInfo>();
    
    public PluginRuntimeServer(AutomationPluginRuntime runtime, LogHandlerStrategy strategy) {
        this.runtime = runtime;
        this.strategy = strategy;
    }

    /**
     * Recovery runs once at initialization, using the sender and dialogue store from BaseSaApp.
     */
    @Override
    public void initialize() {
        // resend messages left over in the recovery directory
        doPluginRecovery(getMessageSender(), getDialogueStore());
    }

    public String getAppName() {
        return APP_NAME;
    }

    /**
     * Dispatches by message type; any exception from a handler is rethrown wrapped in a
     * RuntimeException, so the caller sees the failure.
     */
    public void handleMessage(SaIncomingMsg msg) {
        String type = msg.getType();
        if (log.isTraceEnabled()) {
            log.trace("PluginRuntimeServer.handleMessage() msg.type: " + type
                    + ", msg.fromUrl: " + msg.getFromUrl() + ", msg.status: " + msg.getStatusCode());
            for (String propName : msg.getPropertyNames()) {
                Object value = msg.getProperty(propName);
                // keep credentials out of the trace output
                if (PROP_AUTH_TOKEN.equals(propName) || PROP_BASIC_PWD.equals(propName)) {
                    value = "****";
                }
                log.trace("    " + propName + " = " + value);
            }
        }

        SaDialogue dialogue = msg.getDialogue();
        
        try {
    
            if (MSG_TYPE_EXEC_STEP.equals(type)) {
                handleExecuteRequest(msg, dialogue);
                return;
            }
            if (MSG_TYPE_EXEC_ACK.equals(type)) {
                handleExecAckMessage(msg, dialogue);
                return;
            }
            if (MSG_TYPE_LOG_REQUEST.equals(type)) {
                handleLogRequest(msg, dialogue);
                return;
            }
            if (MSG_TYPE_CANCEL.equals(type)) {
                handleCancelMessage(msg, dialogue);
                return;
            }
            
            // Anything that is not exec_step, exec_ack, log_request or cancel, including error
            // messages, goes to the fallback handler.
            handleErrorAndUnknownMessages(msg, dialogue);
        } catch (Exception e) {
            throw new RuntimeException("Error process plugin runtime message.", e);
        }
    }


    /**
     * Looks up the step by dialogue id and marks it aborted under its own lock before asking the
     * runtime to stop it; with no entry, as after the dialogue was removed, nothing happens.
     * Returns false in every case.
     */
    private boolean handleCancelMessage(SaIncomingMsg msg, SaDialogue dialogue) {
        boolean result = false;
        // abort the running step of this dialogue
        StepExecutionInfo executionInfo = null;
        synchronized (dia2executionInfo) {
            executionInfo = dia2executionInfo.get(dialogue.getDialogueId());
        }
        if (executionInfo != null) {
            synchronized (executionInfo) {
                executionInfo.abort();
            }
            runtime.abortCommand(executionInfo);
        }
        
        return result;
    }


    /**
     * Error messages carrying a dialogue or app mismatch, a missing dialogue or an unknown status
     * drop the dialogue and its timer; INITIAL and UNSUPPORTED_MESSAGE_TYPE are only logged. Of
     * the other message types, only exec_response gets a reply, marked UNSUPPORTED_MESSAGE_TYPE,
     * since this side is the one that sends exec_response; the rest are ignored.
     */
    private void handleErrorAndUnknownMessages(SaIncomingMsg msg, SaDialogue dialogue) throws Exception {
        String type = msg.getType();
        StatusCode status = msg.getStatusCode();
        
        if ("error".equals(type)) {
            // USe StatusCode and determine error
            if (StatusCode.DIALOGUE_DOES_NOT_MATCH_APP.equals(status)) {
                // log it
                log.error("Received DialogueDoesNotMatchApp error from plugin client");
                // clean out dialogue
                removeDialogue(dialogue);
            }
            else if (StatusCode.DIALOGUE_NOT_FOUND.equals(status)) {
                // log it
                log.error("Received DialogueNotFound from plugin client!");
                // clean out dialogue
                removeDialogue(dialogue);
            }
            else if (StatusCode.APP_NOT_FOUND.equals(status)) {
                // log it
                log.error("Received AppNotFound for plugin client!");
                // clean out dialogue
                removeDialogue(dialogue);
            }
            else if (StatusCode.INITIAL.equals(status)) {
                // log it
                log.error("Received initial from plugin client for something other than exec step!");
            }
            else if (StatusCode.UNSUPPORTED_MESSAGE_TYPE.equals(status)) {
                log.error("Received UNSUPPORTED_MESSAGE_TYPE from plugin clent!");
            }
            else {
                // log it 
                log.error("Received something with a status code i don't know about : " + status);
                // clean out dialogue
                removeDialogue(dialogue);
            }
        } 
        else {
            if (MSG_TYPE_EXEC_RESPONSE.equals(type)) {
                // log it
                log.error("Received an exec_response from plugin client!");
                // invalid use of message type respond back
                SaOutgoingMsg outMsg = new SaOutgoingMsg(StatusCode.UNSUPPORTED_MESSAGE_TYPE, dialogue, type);
                sendMessage(outMsg);
            }
            else if ("error".equals(type)) {
                log.error("Received error message from clinet! removing dialogue!");
                removeDialogue(dialogue);
            }
        }
    }

    /**
     * Uploads the stdout and log files of an earlier step, found through the step dialogue id in
     * the message. It answers with a log_response of SUCCESS or, on any failure,
     * INTERNAL_SERVER_ERROR. When the message's dialogue has no semaphore, nothing is uploaded and
     * no response is sent.
     */
    private void handleLogRequest(SaIncomingMsg msg, SaDialogue dialogue) throws Exception {
        log.debug("PluginRuntimeServer.handleMessage() " + MSG_TYPE_LOG_REQUEST + ": " + msg);
        
        SaDialogue stepDialogue = null;
        // Holding one of the MAX_LOG_PERMITS permits during the upload keeps the FIN ack handler,
        // which needs all ten, from deleting the files mid-upload, while up to ten uploads can
        // still share the dialogue.
        Semaphore sema = (Semaphore) dialogue.getAttribute(LOG_SEMAPHORE_PROP);
        if (sema != null) {
            // wait on any log processing
            sema.acquireUninterruptibly(1);
            try {
                // obtain log file locations from original dialogue
                UUID stepDialogueId = (UUID) msg.getProperty(PROP_LOG_DIALOGUE_ID);
                stepDialogue = getDialogueStore().getDialogue(stepDialogueId);
                if (stepDialogue == null) {
                    // Thrown here so that the catch below still answers the client with an error
                    // response.
                    throw new IllegalStateException("Step dialogue not found.");
                }
                
                File outFile = (File) stepDialogue.getAttribute(OUT_FILE_PROP);
                File errFile = (File) stepDialogue.getAttribute(ERR_FILE_PROP);

                String logsUrl = (String) msg.getProperty(PROP_LOGS_URL);
                String authHeader = (String) msg.getProperty(PROP_AUTH_HEADER);
                String authToken = (String) msg.getProperty(PROP_AUTH_TOKEN);
                
                Map<String, Object> extraArgs = new HashMap<String, Object>();
                extraArgs.put("logsUrl", logsUrl);
                extraArgs.put("authTokenHeader", authHeader);
                extraArgs.put("authToken", authToken);

                // The strategy receives the keys logsUrl, authTokenHeader and authToken; the
                // message's auth_header and auth_token map onto the last two.
                strategy.postLogsToServer(outFile, errFile, extraArgs);

                SaOutgoingMsg response = new SaOutgoingMsg(StatusCode.SUCCESS, dialogue,
                        MSG_TYPE_LOG_RESPONSE);
                log.debug("PluginRuntimeServer.handleMessage() response: "
                        + response);
                sendMessage(response);
            } 
            catch (Exception e) {
                SaOutgoingMsg response = new SaOutgoingMsg(StatusCode.INTERNAL_SERVER_ERROR, dialogue,
                        MSG_TYPE_LOG_RESPONSE);
                sendMessage(response);
            } 
            finally {
                // The permit is released before cleanup. A separate log_request dialogue, or one
                // whose step dialogue was not found, is removed after its single response. A
                // request made on the step dialogue itself leaves that dialogue in place for the
                // FIN ack.
                sema.release(1);
                if (!dialogue.equals(stepDialogue)) {
                    removeDialogue(dialogue);
                }
            }
        }
    }

    /**
     * Handles the client's acknowledgement of exec_response. Only a FIN value equal to the string
     * true ends the dialogue: the log files and their temp directory are deleted, then
     * removeDialogue cancels the resend timer.
     */
    private void handleExecAckMessage(SaIncomingMsg msg, SaDialogue dialogue) {
        // remove dialogue --- assume this is success
        if (msg.getProperty(PROP_FIN).equals("true")) {
            log.debug("Got ack for exec_response cleaning dialogue up!");
            Semaphore sema = (Semaphore) dialogue.getAttribute(LOG_SEMAPHORE_PROP);
            if (sema != null) {
                // Taking all ten permits waits for every log upload in progress to release its
                // one, and holds off new uploads until the files are gone.
                sema.acquireUninterruptibly(MAX_LOG_PERMITS);
                try {
                    File tempOutFile = (File) dialogue.getAttribute(OUT_FILE_PROP);
                    File tempErrFile = (File) dialogue.getAttribute(ERR_FILE_PROP);
                    if (tempOutFile.exists()) {
                        tempOutFile.delete();
                    }
                    if (tempErrFile.exists()) {
                        tempErrFile.delete();
                    }
                    // try to delete the temp directory if it exists
                    File tempDir = tempErrFile.getParentFile();
                    if (tempDir.exists()) {
                        tempDir.delete();
                    }
                }
                finally {
                    sema.release(MAX_LOG_PERMITS);
                }
            }
            else {
                log.debug("Could Not Acquire All Log permits");
            }
            removeDialogue(dialogue);
        }
        else {
            // A non-FIN ack leaves the dialogue and its resend timer running.
            log.error("PluginRuntimeServer got ack message that is not a fin!");
        }
    }

    /**
     * Runs one plugin step. The exec_ack goes out before any validation, so even a bad request is
     * acknowledged and is then answered by an exec_response whose SUCCESS status carries the
     * failure as an Exception entry in the returned properties.
     */
    private void handleExecuteRequest(SaIncomingMsg msg, SaDialogue dialogue) throws Exception {
        log.debug("PluginRuntimeServer.handleMessage() " + MSG_TYPE_EXEC_STEP + ": " + msg);

        Properties outputProps = new Properties();
        
        // Registered before the ack, so that a cancel arriving while the step runs can find it.
        StepExecutionInfo info = new StepExecutionInfo(dialogue.getDialogueId());
        synchronized (dia2executionInfo) {
            dia2executionInfo.put(dialogue.getDialogueId(), info);
        }
        
        // send a step started
        SaOutgoingMsg ack = new SaOutgoingMsg(StatusCode.SUCCESS, dialogue, MSG_TYPE_EXEC_ACK);
        sendMessage(ack);

        File tempDir = null;
        File tempOutFile = null;
        File tempErrFile = null;
        File tempInputPropsFile = null;
        File tempOutputPropsFile = null;
        File tempEnvPropsFile = null;
        OutputStream tempInputPropsFileStream = null;
        OutputStream tempEnvPropsFileStream = null;
        
        try {
            String pluginId = (String) msg.getProperty(PROP_PLUGIN_ID);
            if (pluginId == null) {
                throw new IllegalArgumentException("Plugin id must be set as '" + PROP_PLUGIN_ID + "'.");
            }
            
            String pluginVerStr = (String) msg.getProperty(PROP_PLUGIN_VER);
            if (pluginVerStr == null) {
                throw new IllegalArgumentException("Plugin version must be set as '" + PROP_PLUGIN_VER + "'.");
            }
            // A non-numeric version throws NumberFormatException, which the catch below handles
            // like the missing-field errors.
            Long pluginVer = Long.parseLong(pluginVerStr);
            
            String commandName = (String) msg.getProperty(PROP_COMMAND_NAME);
            if (commandName == null) {
                throw new IllegalArgumentException("Command name must be set as '" + PROP_COMMAND_NAME + "'.");
            }
            
            String workDirName = (String) msg.getProperty(PROP_WORK_DIR_NAME);
            if (workDirName == null) {
                throw new IllegalArgumentException("Working directory must be set as '" + PROP_WORK_DIR_NAME + "'.");
            }
            
            String postProcBody = (String) msg.getProperty(POST_PROCESS_BODY);
            
            log.trace("Got Post Process Body:");
            log.trace(postProcBody);
            
            // log receiver properties
            setMessagePropertyOnDialogue(msg, dialogue, PROP_LOGS_URL);
            setMessagePropertyOnDialogue(msg, dialogue, PROP_AUTH_HEADER);
            setMessagePropertyOnDialogue(msg, dialogue, PROP_AUTH_TOKEN);
            setMessagePropertyOnDialogue(msg, dialogue, PROP_BASIC_USER);
            setMessagePropertyOnDialogue(msg, dialogue, PROP_BASIC_PWD);
            
            // The token may be absent, in which case the runtime receives null.
            ImpersonationToken impTok = (ImpersonationToken) msg.getProperty(PROP_IMPERSONATION_TOKEN);
            if (impTok != null) {
                log.debug("Impersonating as : " + impTok.getUser());
                log.debug("UseSudo : " + impTok.isUseSudo());
            }
            
            // Work Dir
            File workingDir = new File(workDirName);
            log.info("Working Directory : " + workingDir.getAbsolutePath());
            if (!workingDir.exists()) {
                workingDir.mkdirs();
            }
            
            // Props
            @SuppressWarnings("unchecked")
            Map<String, String> pluginProps = (Map<String, String>) msg.getProperty(PROP_PROPS);
            
            log.trace("Received PROPS:");
            log.trace(pluginProps);
            
            // Env Props
            @SuppressWarnings("unchecked")
            Map<String, String> envProps = (Map<String, String>) msg.getProperty(PROP_ENV_PROPS);
            
            log.trace("Received ENVIRONMENT: ");
            log.trace(envProps);
            
            // Secure Values
            @SuppressWarnings("unchecked")
            Set<String> secureValues = (Set<String>) msg.getProperty(PROP_SECURE_VALUES);
            // A missing set becomes empty, so neither the size trace nor the runtime call sees
            // null.
            if (secureValues == null) {
                secureValues = new HashSet<String>();
            }
            
            log.trace("Received SECURE VALUES: " + secureValues.size() + " entries.");
            
            // Execute
            log.debug("PluginRuntimeServer.handleMessage() executing plugin step");

            // create temp dir, files, and streams for logs and deal with props
            tempDir = File.createTempFile("logs", "");  // Creates a file
            tempDir.delete();     // Delete the file it created
            // createTempFile only reserves a unique name starting with logs; deleting that file
            // and making a directory at the same path gives each step its own directory.
            tempDir.mkdirs();

            // stdOut.txt and log.txt are not deleted with the props files after the response; they
            // stay for log_request uploads until the FIN ack removes them.
            tempOutFile = new File(tempDir, "stdOut.txt");
            tempErrFile = new File(tempDir, "log.txt");
            
            tempInputPropsFile = new File(tempDir, "input.props");
            // deleteOnExit covers JVM shutdown; normally the props files are deleted right after
            // the response is sent.
            tempInputPropsFile.deleteOnExit();
            tempOutputPropsFile = new File(tempDir, "output.props");
            tempOutputPropsFile.deleteOnExit();
            tempEnvPropsFile = new File(tempDir, "env.props");
            tempEnvPropsFile.deleteOnExit();
            
            // make tempDir writable and readable
            ShellHelper.getInstance().chmodDirectory(tempDir, "wr");
            
            // write out the input props file
            try {
                Properties tempInputProps = new Properties();
                // Properties.putAll rejects a null map with NullPointerException, so a request
                // without props or env_props ends in the catch below.
                tempInputProps.putAll(pluginProps);
                tempInputPropsFileStream = new FileOutputStream(tempInputPropsFile);
                tempInputProps.store(tempInputPropsFileStream, "");
            }
            finally {
                IO.close(tempInputPropsFileStream);
            }

            // write out the environment props file
            try {
                // write out the environment
                Properties tempEnvProps = new Properties();
                tempEnvProps.putAll(envProps);
                // Adds the dialogue id to the environment handed to the plugin.
                tempEnvProps.put("UD_DIALOGUE_ID", dialogue.getDialogueId().toString());
                tempEnvPropsFileStream = new FileOutputStream(tempEnvPropsFile);
                tempEnvProps.store(tempEnvPropsFileStream, "");
            }
            finally {
                IO.close(tempEnvPropsFileStream);
            }
            
            // remember the log files on the dialogue
            dialogue.setAttribute(OUT_FILE_PROP, tempOutFile);
            dialogue.setAttribute(ERR_FILE_PROP, tempErrFile);

            // run the plugin
            Semaphore sema = new Semaphore(MAX_LOG_PERMITS);
            dialogue.setAttribute(LOG_SEMAPHORE_PROP, sema);
            
            // Output properties are read from tempOutputPropsFile once this call returns.
            runtime.executeCommand(pluginId, pluginVer, commandName, tempInputPropsFile,
                tempEnvPropsFile, tempOutputPropsFile, workingDir, tempOutFile, tempErrFile,
                    secureValues, impTok, info, postProcBody);
            
            log.debug("PluginRuntimeServer.handleMessage() executed plugin step");

        }
        catch (Exception e) {
            log.error("Exception attempting to run Plugin!", e);
            outputProps.put("Exception", e.getMessage());
            
            // dump the stack to the log file
            PrintWriter logWriter = null;
            try {
                // PrintWriter truncates the file, so the stack trace replaces the log contents,
                // and a later log_request uploads the trace.
                if (!tempErrFile.exists()) {
                    tempErrFile.createNewFile();
                }
                logWriter = new PrintWriter(tempErrFile);
                e.printStackTrace(logWriter);
            }
            catch (Exception ex) {
                log.error("Error writing plugin runtime exception to log file!", ex);
            }
            finally {
                IO.close(logWriter);
            }
        }

        // Read the output props  
        if (tempOutputPropsFile != null && tempOutputPropsFile.exists()) {
            InputStream propsInStream = null;
            try {
                propsInStream = new FileInputStream(tempOutputPropsFile);
                outputProps.load(propsInStream);
            }
            catch (FileNotFoundException e) {
                log.error("Output Properties file not found!", e);
            }
            catch (IOException e) {
                log.error("Error reading outputprops!", e);
            }
            finally {
                IO.close(propsInStream);
            }
        }

                
        // Return properties
        SaOutgoingMsg response = new SaOutgoingMsg(StatusCode.SUCCESS, dialogue, MSG_TYPE_EXEC_RESPONSE);
        response.setProperty(PROP_PROPS, outputProps);
        
        log.debug("PluginRuntimeServer.handleMessage() response: " + response);
        sendMessage(response);
        
        // Clean up
        if (tempOutputPropsFile != null && tempOutputPropsFile.exists()) {
            tempOutputPropsFile.delete();
        }
        if (tempInputPropsFile != null && tempInputPropsFile.exists()) {
            tempInputPropsFile.delete();
        }
        if (tempEnvPropsFile != null && tempEnvPropsFile.exists()) {
            tempEnvPropsFile.delete();
        }
        
        TimerTask task = new PluginAckTimer(response, getMessageSender());
        Timer timer = new Timer();
        
        log.debug("Adding timer for dialogue : " + dialogue.getDialogueId() + " : " + dialogue);
        // Keyed by dialogue id, so the FIN ack or an error message can cancel it through
        // removeTimerAndShell.
        dia2timer.put(dialogue.getDialogueId(), timer);
        log.debug("Starting time for dialogue : " + dialogue.getDialogueId() + " : " + dialogue);
        // resend the response with doubling delays until the ack arrives, then every minute
        long startTime = System.currentTimeMillis();
        long offset = 0L;
        // With startTime t, the sends land at t+3s, t+9s, t+21s, t+45s and t+93s (gaps of 3, 6,
        // 12, 24 and 48 seconds). The loop stops when delay reaches 96000, and the repeating task
        // starts at t+153s and recurs every 60 seconds until the timer is cancelled.
        for (long delay = 3000; delay < 60000; delay *= 2) {
            task = new PluginAckTimer(response, getMessageSender());
            timer.schedule(task, new Date(startTime + delay + offset));
            offset = delay + offset;
        }
        
        task = new PluginAckTimer(response, getMessageSender());
        timer.schedule(task, new Date(startTime + 60000 + offset), 60000);
    }

    /**
     * Cancelling the timer stops all pending resends; dropping the execution info makes any later
     * cancel for this dialogue a no-op.
     */
    private void removeTimerAndShell(SaDialogue dialogue) {
        Timer timer = dia2timer.remove(dialogue.getDialogueId());
        if (timer != null) {
            timer.cancel();
        }
        synchronized (dia2executionInfo) {
            if (dia2executionInfo.containsKey(dialogue.getDialogueId())) {
                dia2executionInfo.remove(dialogue.getDialogueId());
            }
        }
    }


    /**
     * A failure to delete from storage is only logged; the timer and execution info are cleared
     * either way.
     */
    private void removeDialogue(SaDialogue dialogue) {
        try {
            dialogue.delete();
        } 
        catch (IOException e) {
            log.error("Error deleting dialogue '" + dialogue.getDialogueId() + "' from storage.", e);
        }
        removeTimerAndShell(dialogue);
    }

    public void destroy() {
    }

    /**
     * exec_step and log_request are the message types that start a new dialogue on this side.
     */
    @Override
    public boolean isDialogueInitiator(String msgType) {
        return MSG_TYPE_EXEC_STEP.equals(msgType) 
            || MSG_TYPE_LOG_REQUEST.equals(msgType);
    }
    
    
    /**
     * initialize calls this with the app's own sender and store. Each file is deleted after its
     * attempt, whether or not its message was rebuilt or sent, so a file is tried only once.
     */
    public void doPluginRecovery(SaMessageSender messageSender, SaDialogueStore dialogueStore) {
        log.info("Plugin Recovery ...");
        
        File recoveryDir = new File(recoveryDirName);
        try {
            // A failure to create the directory is logged, and recovery continues with the
            // listing.
            IO.mkdirs(recoveryDir);
        } catch (IOException e) {
            log.error("Error create msgDir!", e);
        }
        
        List<File> recoveryFiles = IO.listFiles(recoveryDir);
        
        // for each file load the PluginRecoveryObject and resend its message
        for (File recoveryFile : recoveryFiles) {
            try {
                log.info("Recovering from plugin with file : " + recoveryFile);
                SaOutgoingMsg msg = getSaOutgoingMsgFromRecoveryFile(dialogueStore,
                        recoveryFile);
                if (msg != null) {
                    messageSender.sendMessage(msg);
                }
            }
            catch (Exception e) {
                log.error("Plugin Recovery Error", e);
            } finally {
                // delete it
                recoveryFile.delete();
            }
        }
    }

    /**
     * Rebuilds the saved response for a dialogue that still exists in the store; returns null when
     * the dialogue is gone.
     */
    private SaOutgoingMsg getSaOutgoingMsgFromRecoveryFile(
            SaDialogueStore dialogueStore, File recoveryFile) throws IOException {
        SaOutgoingMsg result = null;
        PluginRecoveryObject pro = null;
        
        try {
            ObjectInputStream objStream = new ObjectInputStream(IO.openInput(recoveryFile));
            try {
                pro = (PluginRecoveryObject) objStream.readObject();
            } finally {
                objStream.close();
            }
        } catch (Exception e) {
            log.error("Error trying to deserialize msgFile : "
                    + recoveryFile.getAbsolutePath(), e);
        }

        UUID dialogueId = UUID.fromString(pro.getDialogueId());
        
        SaDialogue dialogue = dialogueStore.getDialogue(dialogueId);
        
        if (dialogue != null) {
            // reconstruct outgoing mesasge write the props.
            StatusCode[] codes = StatusCode.values();
            StatusCode code = null;
            // Matches the saved numeric status against each StatusCode; with no match, the message
            // is built with a null code.
            for (StatusCode curr : codes) {
                if (curr.getCode() == pro.getStatus()) {
                    code = curr;
                    break;
                }
            }
            result = new SaOutgoingMsg(code, dialogue, pro.getType());
            // The props property is set in both branches, to an empty Properties when none were
            // saved.
            if (pro.getProperties() != null) {
                result.setProperty(PROP_PROPS, pro.getProperties());
            }
            else {
                // just in case
                result.setProperty(PROP_PROPS, new Properties());
            }
        }
        else {
            log.error("No dialogue for plugin recovery found!");
        }
        
        return result;
    }

    /**
     * Copies one message property onto the dialogue when it is present and leaves any existing
     * attribute alone when it is absent; a value that is not Serializable makes the cast throw
     * ClassCastException.
     */
    private void setMessagePropertyOnDialogue(SaIncomingMsg msg,
            SaDialogue dialogue, String name) {
        Serializable value = (Serializable) msg.getProperty(name);
        
        if (value != null) {
            dialogue.setAttribute(name, value);
        }
    }

}
