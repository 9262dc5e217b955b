/*
 * Runs plugin steps for dialogues opened by incoming messages and answers them over the same
 * dialogues. handleMessage routes each message by its type string. An exec_step is acknowledged at
 * once, then run on a pool thread: message properties are written to temp files, the runtime
 * executes the command, and an exec_response with the output props is sent and re-scheduled on a
 * per-dialogue Timer. Two synchronized maps keyed by dialogue id, one of timers and one of
 * StepExecutionInfo, are shared by the pool threads, cancel handling and dialogue removal. An
 * exec_ack with FIN, or certain errors, clear both entries and delete the dialogue. On the first
 * start, serialized messages left in a recovery directory are resent and their files are deleted.
 */
package com.torrotix.air.devilfish.apps.plugin;

import com.torrotix.air.devilfish.common.BaseSaApp;
import com.torrotix.air.devilfish.common.SaDialogue;
import com.torrotix.air.devilfish.common.SaDialogueStore;
import com.torrotix.air.devilfish.common.SaIncomingMsg;
import com.torrotix.air.devilfish.common.SaMessageSender;
import com.torrotix.air.devilfish.common.SaOutgoingMsg;
import com.torrotix.air.devilfish.common.SaRawMsg;
import com.torrotix.air.devilfish.common.SaStartable;
import com.torrotix.air.devilfish.common.StatusCode;
import com.torrotix.air.devilfish.log.LogHandlerStrategy;
import com.torrotix.air.plugin_command.PluginRecoveryObject;
import com.torrotix.air.plugin_command.runtime.AutomationPluginRuntime;
import com.torrotix.air.plugin_command.runtime.ShellHelper;
import com.torrotix.air.plugin_command.runtime.StepExecutionInfo;
import com.torrotix.commons.util.IO;
import com.torrotix.commons.util.concurrent.NamedThreadFactory;
import com.torrotix.shell.impersonation.ImpersonationToken;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;

/**
 * Plugin runtime server.
 */
public class PluginRuntimeServer extends BaseSaApp
        implements PluginRuntimeConstants, SaStartable {

    /**
     * System property read in the constructor; "true" gives the exec pool unbounded threads, and
     * any other value, or no value, gives a fixed-size pool.
     */
    private static final String EXEC_EXECUTOR_UNLIMITED_KEY =
        "com.torrotix.air.devilfish.apps.plugin.PluginRuntimeServer.execExecutorUnlimited";

    private static final String EXEC_EXECUTOR_UNLIMITED_DEFAULT = "false";

    /**
     * System property giving the per-processor multiplier for the fixed exec pool; a missing,
     * unparsable, zero or negative value falls back to the default.
     */
    private static final String EXEC_EXECUTOR_SCALE_KEY =
        "com.torrotix.air.devilfish.apps.plugin.PluginRuntimeServer.execExecutorScale";

    private static final int EXEC_EXECUTOR_SCALE_DEFAULT = 4;

    /**
     * System property that overrides the processor count used to size the fixed exec pool; a value
     * of zero or less means the JVM's reported processor count is used instead.
     */
    private static final String EXEC_EXECUTOR_PROCESSOR_COUNT_KEY =
        "com.torrotix.air.devilfish.apps.plugin.PluginRuntimeServer.execExecutorProcessorCount";

    /**
     * Negative so that, when the property is unset, the constructor's "<= 0" check switches to the
     * JVM's available processors.
     */
    private static final int EXEC_EXECUTOR_PROCESSOR_COUNT_DEFAULT = -1;

    private static final Logger log =
        Logger.getLogger(PluginRuntimeServer.class);

    /**
     * Resolved against the process working directory, so recovery files are looked for relative to
     * wherever the JVM was started.
     */
    private static final String recoveryDirName = "../var/recovery";

    /** 1 minute. */
    private static final long MAX_DELAY = 60 * 1000;

    /** 6 seconds. */
    private static final long MIN_DELAY = 6 * 1000;

    /**
     * Automation plugin runtime instance.
     */
    private final AutomationPluginRuntime runtime;

    /**
     * Log handler strategy.
     */
    private final LogHandlerStrategy strategy;

    /**
     * Dialogue to resend timer.
     */
    private final Map<UUID, Timer> dia2timer;

    /**
     * Dialogue to step execution info.
     */
    private final Map<UUID, StepExecutionInfo> dia2executionInfo;

    /**
     * Exec executor.
     */
    private final ExecutorService execExecutor;

    /**
     * Log executor.
     */
    private final ExecutorService logExecutor;

    /** True if started. */
    private boolean started;

    /**
     * Constructor.
     * @param runtime The plugin runtime instance.
     * @param strategy The log handler strategy.
     */
    public PluginRuntimeServer(
            AutomationPluginRuntime runtime,
            LogHandlerStrategy strategy) {
        this.runtime = runtime;
        this.strategy = strategy;
        // Both maps are written from the message thread, the exec pool and the log pool, so they
        // are wrapped as synchronized maps; the timer map is also used as the lock for the
        // check-and-schedule step at the end of handleExecuteRequest0.
        this.dia2timer = Collections.synchronizedMap(new HashMap<UUID, Timer>());
        this.dia2executionInfo =
            Collections.synchronizedMap(new HashMap<UUID, StepExecutionInfo>());

        // create executors
        NamedThreadFactory execThreadFactory = new NamedThreadFactory(
                "PluginRuntimeServer-exec-worker",
                NamedThreadFactory.ThreadMode.DAEMON);
        NamedThreadFactory logThreadFactory = new NamedThreadFactory(
                "PluginRuntimeServer-log-worker",
                NamedThreadFactory.ThreadMode.DAEMON);

        // create an unlimited or scalable thread pool
        boolean execExecutorUnlimited = Boolean.parseBoolean(
                System.getProperty(
                    EXEC_EXECUTOR_UNLIMITED_KEY,
                    EXEC_EXECUTOR_UNLIMITED_DEFAULT));

        // A cached pool creates a thread for each step that cannot reuse an idle one, so
        // concurrent steps are not queued.
        if (execExecutorUnlimited) {
            execExecutor = Executors.newCachedThreadPool(
                    execThreadFactory);
        }
        else {
            // Integer.getInteger returns the default when the property is missing or not a valid
            // integer, so only explicit non-positive values reach the check below.
            int scale = Integer.getInteger(
                    EXEC_EXECUTOR_SCALE_KEY,
                    EXEC_EXECUTOR_SCALE_DEFAULT);
            if (scale <= 0) {
                scale = EXEC_EXECUTOR_SCALE_DEFAULT;
            }

            int processorCount = Integer.getInteger(
                    EXEC_EXECUTOR_PROCESSOR_COUNT_KEY,
                    EXEC_EXECUTOR_PROCESSOR_COUNT_DEFAULT);
            // Zero or negative, including the default of -1, means "use the actual processor
            // count".
            if (processorCount <= 0) {
                processorCount = Runtime.getRuntime().availableProcessors();
            }

            // Example: the default scale 4 on a machine reporting 8 processors gives 32 exec
            // threads; extra exec_step tasks wait in the pool's queue.
            int threadCount = scale * processorCount;
            execExecutor = Executors.newFixedThreadPool(
                    threadCount, execThreadFactory);
        }

        // Log uploads use their own unbounded pool so a full exec pool never delays them.
        logExecutor = Executors.newCachedThreadPool(
                logThreadFactory);
    }

    @Override
    public void initialize() {
    }

    /**
     * Get the app name.
     * @return The app name.
     */
    public String getAppName() {
        return "com.torrotix.air.devilfish.apps.plugin.PluginRuntime";
    }

    /**
     * Dispatches on the message type; any type other than exec_step, exec_ack, log_request and
     * cancel goes to the error and unknown handler.
     */
    public void handleMessage(SaIncomingMsg msg) {
        String type = msg.getType();

        // The property loop is inside the trace check, so property names and values are only read
        // and formatted when trace logging is on.
        if (log.isTraceEnabled()) {
            log.trace(String.format(
                    "PluginRuntimeServer.handleMessage() msg.type: %s, msg.fromUrl: %s, msg.status: %s",
                    type, msg.getFromUrl(), msg.getStatusCode()));

            // trace message properties
            for (String propName : msg.getPropertyNames()) {
                log.trace(String.format(
                        "    %s = %s",
                        propName, msg.getProperty(propName)));
            }
        }

        SaDialogue dialogue = msg.getDialogue();

        try {
            if ("exec_step".equals(type)) {
                handleExecuteRequest(msg, dialogue);
            }
            else if ("exec_ack".equals(type)) {
                handleExecAckMessage(msg, dialogue);
            }
            else if ("log_request".equals(type)) {
                handleLogRequest(msg, dialogue);
            }
            else if ("cancel".equals(type)) {
                handleCancelMessage(msg, dialogue);
            }
            else {
                handleErrorAndUnknownMessages(msg, dialogue);
            }
            return;
        }
        catch (Exception e) {
            // Handler failures, checked ones included, are rethrown unchecked, so they propagate
            // out of handleMessage instead of being answered here.
            throw new RuntimeException("Error process plugin runtime message.", e);
        }
    }


    /**
     * Marks the step's execution info as aborted and asks the runtime to abort the command; if the
     * dialogue has no info, the message is ignored.
     */
    private boolean handleCancelMessage(SaIncomingMsg msg, SaDialogue dialogue) {
        StepExecutionInfo info = this.dia2executionInfo.get(dialogue.getDialogueId());
        if (info != null) {
            info.abort();
            this.runtime.abortCommand(info);
        }
        // Returns false in every case, and handleMessage does not use the result.
        return false;
    }
    
    /**
     * Handles types with no dedicated handler; which branch removes the dialogue depends on the
     * status code an "error" message carries.
     */
    private void handleErrorAndUnknownMessages(SaIncomingMsg msg, SaDialogue dialogue)
            throws Exception {
        String type = msg.getType();
        StatusCode status = msg.getStatusCode();

        if ("error".equals(type)) {
            // Dialogue mismatch, missing dialogue, missing app and any unrecognised status all end
            // the dialogue here, which cancels its timer and drops its execution info.
            if (StatusCode.DIALOGUE_DOES_NOT_MATCH_APP.equals(status)) {
                log.error("Received DialogueDoesNotMatchApp error from plugin client");
                removeDialogue(dialogue);
            }
            else if (StatusCode.DIALOGUE_NOT_FOUND.equals(status)) {
                log.error("Received DialogueNotFound from plugin client");
                removeDialogue(dialogue);
            }
            else if (StatusCode.APP_NOT_FOUND.equals(status)) {
                log.error("Received AppNotFound for plugin client");
                removeDialogue(dialogue);
            }
            else if (StatusCode.INITIAL.equals(status)) {
                // INITIAL and UNSUPPORTED_MESSAGE_TYPE are only logged, so the dialogue and any
                // timer it has stay in place.
                log.error("Received initial from plugin client for something other than exec step");
            }
            else if (StatusCode.UNSUPPORTED_MESSAGE_TYPE.equals(status)) {
                log.error("Received UNSUPPORTED_MESSAGE_TYPE from plugin client");
            }
            else {
                log.error("Received something with a status code I don't know about: " + status);
                removeDialogue(dialogue);
            }
        }
        else if ("exec_response".equals(type)) {
            // exec_response is a type this server sends, never accepts, so it answers with
            // UNSUPPORTED_MESSAGE_TYPE on the same dialogue.
            log.error("Received an exec_response from plugin client");
            SaOutgoingMsg outMsg = new SaOutgoingMsg(StatusCode.UNSUPPORTED_MESSAGE_TYPE,
                dialogue, type);
            sendMessage(outMsg);
        }
        else if ("error".equals(type)) {
            log.error("Received error message from client; removing dialogue");
            removeDialogue(dialogue);
        }
    }

    /**
     * Hands the upload to the log pool so the calling thread returns at once; a failure in the
     * task becomes an INTERNAL_SERVER_ERROR "error" message via sendError.
     */
    private void handleLogRequest(final SaIncomingMsg msg, final SaDialogue dialogue)
            throws Exception {
        if (log.isDebugEnabled()) {
            log.debug("PluginRuntimeServer.handleMessage() log_request: " + msg);
        }

        logExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    handleLogRequest0(msg, dialogue);
                }
                catch (Throwable t) {
                    sendError(t,
                        "Error posting plugin step logs in dialogue: " + dialogue.getDialogueId(),
                        msg,
                        dialogue);
                }
            }
        });
    }

    /**
     * Posts the log files of an earlier step dialogue, named by the log_dialogue_id property, to
     * the URL and credentials carried in this request, and answers with log_response.
     */
    private void handleLogRequest0(SaIncomingMsg msg, SaDialogue dialogue)
            throws Exception {
        if (log.isDebugEnabled()) {
            log.debug("PluginRuntimeServer.handleMessage() log_request: " + msg);
        }

        SaDialogue stepDialogue = null;
        try {
            // The step dialogue id comes in as a UUID object, not a string; a missing property
            // yields null and the lookup below is expected to fail.
            UUID stepDialogueId = (UUID) msg.getProperty("log_dialogue_id");

            stepDialogue = getDialogueStore().getDialogue(stepDialogueId);
            if (stepDialogue == null) {
                throw new IllegalStateException("Step dialogue not found.");
            }

            // temp_log_dir was stored on the step dialogue by handleExecuteRequest0, and the
            // directory survives until that step's FIN ack deletes it.
            File tempDir = (File) stepDialogue.getAttribute("temp_log_dir");
            File[] files = getLogFiles(tempDir);
            String logsUrl = (String) msg.getProperty("logs_url");
            String authHeader = (String) msg.getProperty("auth_header");
            String authToken = (String) msg.getProperty("auth_token");

            // The strategy receives the URL and auth values under its own key names, logsUrl,
            // authTokenHeader and authToken, which differ from the message property names.
            Map<String,Object> extraArgs = new HashMap<String,Object>();
            extraArgs.put("logsUrl", logsUrl);
            extraArgs.put("authTokenHeader", authHeader);
            extraArgs.put("authToken", authToken);

            strategy.postLogsToServer(files, extraArgs);

            // create response message
            SaOutgoingMsg response = new SaOutgoingMsg(
                    StatusCode.SUCCESS, dialogue, "log_response");

            if (log.isDebugEnabled()) {
                log.debug("PluginRuntimeServer.handleMessage() response: " + response);
            }

            // send response message
            sendMessage(response);
        }
        catch (Exception e) {
            // Any failure from the lookup through the upload is answered with
            // INTERNAL_SERVER_ERROR under the same log_response type, so the requester always gets
            // a reply of that type.
            sendMessage(new SaOutgoingMsg(
                    StatusCode.INTERNAL_SERVER_ERROR, dialogue, "log_response"));
        }
        finally {
            // The log_request dialogue lasts for one request and is removed afterwards; the check
            // keeps the step dialogue alive if a request arrived on that same dialogue.
            if (!dialogue.equals(stepDialogue)) {
                removeDialogue(dialogue);
            }
        }
    }

    /**
     * A FIN ack ends a step: the dialogue is removed, which cancels its resend timer, and the temp
     * log directory is deleted.
     */
    private void handleExecAckMessage(SaIncomingMsg msg, SaDialogue dialogue)
            throws IOException {
        if (msg.getProperty("FIN").equals("true")) {
            log.debug("Got ack for exec_response cleaning dialogue up");
            // The directory is read before removal because the dialogue and its attributes are
            // deleted by removeDialogue.
            File tempDir = (File) dialogue.getAttribute("temp_log_dir");
            
            try {
                removeDialogue(dialogue);
            }
            finally {
                // Placed in finally so the temp directory is deleted even if removing the dialogue
                // throws.
                if (tempDir != null) {
                    IO.delete(tempDir);
                }
            }
        }
        else {
            log.error("PluginRuntimeServer got ack message that is not a fin");
        }

    }

    /**
     * Handle execute plugin step request.
     *
     * @param msg The message.
     * @throws Exception If an error occurs.
     */
    private void handleExecuteRequest(final SaIncomingMsg msg, final SaDialogue dialogue)
            throws Exception {
        if (log.isDebugEnabled()) {
            log.debug("PluginRuntimeServer.handleMessage() exec_step: " + msg);
        }

        // create execution info
        UUID dialogueId = dialogue.getDialogueId();
        // The info entry is registered before the ack and before queuing, so a cancel that arrives
        // while the task waits in the pool finds it, and removing the dialogue first makes the
        // queued task skip the step.
        dia2executionInfo.put(
                dialogueId, new StepExecutionInfo(dialogueId));
        
        // send ack
        sendMessage(new SaOutgoingMsg(StatusCode.SUCCESS, dialogue, "exec_ack"));
        
        // process this message on the execution thread pool
        execExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    handleExecuteRequest0(msg, dialogue);
                }
                catch (Throwable t) {
                    sendError(t,
                        "Error executing plugin step in dialogue: " + dialogue.getDialogueId(),
                        msg,
                        dialogue);
                }
            }
        });
    }

    
    /**
     * Handle execute plugin step task.
     *
     * @param msg The message.
     * @throws Exception If an error occurs.
     */
    private void handleExecuteRequest0(
            final SaIncomingMsg msg,
            final SaDialogue dialogue) throws Exception {
        // Runs on an exec pool thread and performs the step, then always sends an exec_response,
        // holding output props or an Exception entry, and starts its resend schedule.
        if (log.isDebugEnabled()) {
            log.debug("PluginRuntimeServer.handleMessage() exec_step: " + msg);
        }

        // get execution info
        UUID dialogueId = dialogue.getDialogueId();
        StepExecutionInfo info =
            dia2executionInfo.get(dialogueId);
        // A missing entry means removeTimerAndShell ran for this dialogue after the request was
        // accepted, so nothing is executed or sent.
        if (info == null) {
            log.debug("Plugin step cancelled before started: " + dialogueId);
            return;
        }

        File tempDir = null;
        File tempOutFile = null;
        File tempErrFile = null;
        File tempInputPropsFile = null;
        File tempOutputPropsFile = null;
        File tempEnvPropsFile = null;
        OutputStream tempInputPropsFileStream = null;
        OutputStream tempEnvPropsFileStream = null;
        // Created before the try so both the success path and the exception path fill the same
        // object that becomes the response's props.
        Properties outputProps = new Properties();
        try {
            // get plugin runtime information
            String pluginId = (String) msg.getProperty("plugin_id");
            if (pluginId == null) {
                throw new IllegalArgumentException(
                        "Plugin id must be set as 'plugin_id'.");
            }

            String pluginVerStr = (String) msg.getProperty("plugin_ver");
            if (pluginVerStr == null) {
                throw new IllegalArgumentException(
                        "Plugin version must be set as 'plugin_ver'.");
            }
            // A non-numeric plugin_ver throws NumberFormatException, which is handled by the catch
            // below like the missing-property errors.
            Long pluginVer = Long.parseLong(pluginVerStr);

            String commandName = (String) msg.getProperty("step_name");
            if (commandName == null) {
                throw new IllegalArgumentException(
                    "Command name must be set as 'step_name'.");
            }

            String workDirName = (String) msg.getProperty("work_dir_name");
            if (workDirName == null) {
                throw new IllegalArgumentException(
                        "Working directory must be set as 'work_dir_name'.");
            }
            
            String postProcBody = (String)msg.getProperty("post_process_body");
            if (log.isTraceEnabled()) {
               log.trace("Got Post Process Body:");
               log.trace(postProcBody);
            }
    

            // Copies the log upload and credential properties onto the dialogue as attributes;
            // absent properties are skipped rather than stored as null.
            setMessagePropertyOnDialogue(msg, dialogue, "logs_url");
            setMessagePropertyOnDialogue(msg, dialogue, "auth_header");
            setMessagePropertyOnDialogue(msg, dialogue, "auth_token");
            setMessagePropertyOnDialogue(msg, dialogue, "basic_user");
            setMessagePropertyOnDialogue(msg, dialogue, "basic_pwd");
            

            ImpersonationToken impTok =
                (ImpersonationToken) msg.getProperty("imp_token");
            if (log.isDebugEnabled()) {
                if (impTok != null
                        && log.isDebugEnabled()) {
                    log.debug("Impersonating as : " + impTok.getUser());
                    log.debug("UseSudo : " + impTok.isUseSudo());
                }
            }

            // set working directory
            File workingDir = new File(workDirName);
            log.info("Working Directory : " + workingDir.getAbsolutePath());
            // The working directory is created if needed; the mkdirs result is not checked.
            if (!workingDir.exists()) {
                workingDir.mkdirs();
            }

            @SuppressWarnings("unchecked")
            Map<String, String> pluginProps =
                (Map<String, String>) msg.getProperty("props");
            if (log.isTraceEnabled()) {
                log.trace("Received PROPS:");
                log.trace(pluginProps);
            }

            @SuppressWarnings("unchecked")
            Map<String, String> envProps =
                (Map<String, String>) msg.getProperty("env_props");
            if (log.isTraceEnabled()) {
                log.trace("Received ENVIRONMENT: ");
                log.trace(envProps);
            }

            // Missing secure values and keep-env property names become empty sets, so the runtime
            // never receives null for them.
            @SuppressWarnings("unchecked")
            Set<String> secureValues =
                (Set<String>) msg.getProperty("secure_values");
            if (secureValues == null) {
                secureValues = new HashSet<String>();
            }
            if (log.isTraceEnabled()) {
                log.trace(
                        "Received SECURE VALUES: "
                            + secureValues.size() + " entries.");
            }

            @SuppressWarnings("unchecked")
            Set<String> propertyNamesToKeepEnvVarsIn =
                (Set<String>) msg.getProperty("prop_names_to_keep_env_vars_in");
            if (propertyNamesToKeepEnvVarsIn == null) {
                propertyNamesToKeepEnvVarsIn = new HashSet<String>();
            }

            if (log.isTraceEnabled()) {
                log.trace(
                        "Received PROPERTY NAMES TO KEEP ENVIRONMENT VARIABLES IN: " +
                        propertyNamesToKeepEnvVarsIn);
            }

            log.debug("PluginRuntimeServer.handleMessage() executing plugin step");

            // write props to a temp file
            tempDir = File.createTempFile("logs", "");
            // createTempFile reserves a unique name in the system temp directory; deleting the
            // file and recreating the path as a directory turns that name into a private per-step
            // directory.
            tempDir.delete();
            tempDir.mkdirs();
            tempOutFile = new File(tempDir, "stdOut.txt");
            tempErrFile = new File(tempDir, "log.txt");
            tempInputPropsFile = new File(tempDir, "input.props");
            tempOutputPropsFile = new File(tempDir, "output.props");
            tempEnvPropsFile = new File(tempDir, "env.props");

            // set permissions on the temp directory
            ShellHelper.getInstance().chmodDirectory(tempDir, "wr");

            // add input props
            try {
                // putAll copies every entry into a Properties object, which store then writes as a
                // properties file for the runtime to read.
                Properties tempInputProps = new Properties();
                tempInputProps.putAll(pluginProps);
                tempInputPropsFileStream = new FileOutputStream(tempInputPropsFile);
                tempInputProps.store(tempInputPropsFileStream, "");
            }
            finally {
                IO.close(tempInputPropsFileStream);
            }

            // add the environment props
            try {
                Properties tempEnvProps = new Properties();
                tempEnvProps.putAll(envProps);
                // The dialogue id is added to the environment props alongside the entries received
                // in env_props.
                tempEnvProps.put("UD_DIALOGUE_ID", dialogueId.toString());
                tempEnvPropsFileStream = new FileOutputStream(tempEnvPropsFile);
                tempEnvProps.store(tempEnvPropsFileStream, "");
            }
            finally {
                IO.close(tempEnvPropsFileStream);
            }

            // save the temp log directory for later cleanup
            dialogue.setAttribute("temp_log_dir", tempDir);
            // Storing the dialogue persists temp_log_dir, which log requests and the FIN ack later
            // read back from the store.
            getDialogueStore().storeDialogue(dialogue);

            // run the command
            this.runtime.executeCommand(
                pluginId,
                pluginVer,
                commandName,
                tempInputPropsFile,
                tempEnvPropsFile,
                tempOutputPropsFile,
                workingDir,
                tempOutFile,
                tempErrFile,
                secureValues,
                propertyNamesToKeepEnvVarsIn,
                impTok,
                info,
                postProcBody);

            log.debug("PluginRuntimeServer.handleMessage() executed plugin step");
        }
        catch (Exception e) {
            // The exception message goes into the response props, and the stack trace is written
            // into log.txt below, so both the reply and the uploaded logs carry it.
            log.error("Exception attempting to run Plugin", e);
            outputProps.put("Exception", e.getMessage());
            
            try {
                // tempErrFile is still null if the failure came before the temp directory was set
                // up, in which case no log file is written.
                if (tempErrFile != null) {
                    File parent = tempErrFile.getAbsoluteFile().getParentFile();
                    
                    if (parent != null) {
                        parent.mkdirs();
                    }
                    
                    PrintWriter out = new PrintWriter(tempErrFile);
                    
                    try {
                        e.printStackTrace(out);
                    }
                    finally {
                        IO.close(out);
                    }
                }
            }
            catch (Exception ex) {
                log.error("Error writing plugin runtime exception to log file", ex);
            }
        }

        // read output props if present
        if (tempOutputPropsFile != null) {
            // The output file exists only if the command wrote one; a missing file is silently
            // ignored and the props keep only what the exception path added.
            try {
                InputStream in = new FileInputStream(tempOutputPropsFile);
                
                try {
                    outputProps.load(in);
                }
                finally {
                    IO.close(in);
                }
            }
            catch (FileNotFoundException e) {
            }
            catch (IOException e) {
                log.error("Error reading outputprops", e);
            }
        }
        
        if (log.isDebugEnabled()) {
            log.debug("Adding timer for dialogue : " + dialogueId + " : " + dialogue);
        }

        // create or replace the timer for the dialogue
        Timer newTimer = new Timer();
        // The timer is registered before the response is sent, so a FIN ack or error arriving
        // right after the send can find and cancel it through removeTimerAndShell.
        Timer oldTimer = dia2timer.put(dialogueId, newTimer);
        if (oldTimer != null) {
            log.warn("Replacing resend timer for dialogue " + dialogueId);
            oldTimer.cancel();
        }

        // Create output message
        SaOutgoingMsg response =
            new SaOutgoingMsg(StatusCode.SUCCESS, dialogue, "exec_response");
        // On success the map holds only what the step wrote to output.props; on failure it also
        // holds the Exception entry.
        response.setProperty("props", outputProps);

        if (log.isDebugEnabled()) {
            log.debug("PluginRuntimeServer.handleMessage() response: " + response);
        }

        // send response
        sendMessage(response);

        // delete temporary files
        if (tempOutputPropsFile != null) {
            // Only the three props files are deleted here; stdOut.txt and log.txt stay in the
            // directory for log_request uploads until the FIN ack removes the directory.
            tempOutputPropsFile.delete();
        }
        if (tempInputPropsFile != null) {
            tempInputPropsFile.delete();
        }
        if (tempEnvPropsFile != null) {
            tempEnvPropsFile.delete();
        }
        
        // start timer
        synchronized (dia2timer) {
            // Held under the map's own lock, so removal of this entry cannot interleave between
            // the check and the scheduling.
            Timer timer = dia2timer.get(dialogueId);
            
            // if the timer is no longer there, it's been cancelled; cancel the new timer
            if (timer != newTimer) {
                // A different or missing entry means the dialogue was removed, or another
                // execution replaced the timer, after registration; the unscheduled timer is
                // cancelled so its thread ends.
                newTimer.cancel();
            }
            else {
                if (log.isDebugEnabled()) {
                    log.debug("Starting time for dialogue : " + dialogueId + " : " + dialogue);
                }

                // schedule timer for resending msg
                long offset = 0L;
                
                // Delays double from 6 s while below 60 s, giving 6, 12, 24 and 48 s; offsets
                // accumulate, so the four one-shot tasks fire at 6, 18, 42 and 90 seconds after
                // scheduling.
                for (long delay = MIN_DELAY; delay < MAX_DELAY; delay *= 2) {
                    TimerTask task = new PluginAckTimer(response, getMessageSender());
                    offset = delay + offset;
                    timer.schedule(task, offset);
                }
                
                // schedule repeating task
                TimerTask task = new PluginAckTimer(response, getMessageSender());
                // With offset 90 s the repeating task first fires at 150 seconds and then every 60
                // seconds until the timer is cancelled.
                timer.schedule(task, MAX_DELAY + offset, MAX_DELAY);
            }
        }
    }
    
    /**
     * Cancels the dialogue's timer, stopping every task scheduled on it, and drops its execution
     * info; either may be absent.
     */
    private void removeTimerAndShell(UUID dialogueId) {
        Timer timer = dia2timer.remove(dialogueId);
        if (timer != null) {
            timer.cancel();
        }
        dia2executionInfo.remove(dialogueId);
    }

    /**
     * Called when a message we sent referred to a dialogue the peer does not have, so only local
     * timer and execution state are cleared.
     */
    @Override
    public void handleDialogueNotFoundResponse(SaRawMsg msg) {
        removeTimerAndShell(msg.getDialogueId());
    }

    /**
     * Clears in-memory state first, then deletes the stored dialogue; the finally ensures deletion
     * is attempted even if clearing throws.
     */
    private void removeDialogue(SaDialogue dialogue) {
        try {
            removeTimerAndShell(dialogue.getDialogueId());
        }
        finally {
            try {
                dialogue.delete();
            }
            catch (IOException e) {
                log.error(
                        "Error deleting dialogue '" + dialogue.getDialogueId()
                            + "' from storage.", e);
            }
        }
    }
    
    /**
     * shutdownNow interrupts running steps and log uploads and discards queued ones; per-dialogue
     * timers are not cancelled here.
     */
    public void destroy() {
        this.execExecutor.shutdownNow();
        this.logExecutor.shutdownNow();
    }

    /**
     * Only exec_step and log_request may begin a new dialogue; the other types must arrive within
     * one.
     */
    public boolean isDialogueInitiator(String msgType) {
        return "exec_step".equals(msgType) ||
            "log_request".equals(msgType);
    }

    /**
     * Resends each readable recovery file as an outgoing message; a file that fails to load or
     * send is logged and processing moves to the next.
     */
    public void doPluginRecovery(SaMessageSender messageSender,
            SaDialogueStore dialogueStore) {

        log.info("Plugin Recovery ...");
        File recoveryDir = new File(recoveryDirName);

        try {
            IO.mkdirs(recoveryDir);
        }
        catch (IOException e) {
            log.error("Error create msgDir!", e);
        }

        // Send each message in the recovery directory
        List<File> recoveryFiles = IO.listFiles(recoveryDir);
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
            }
            finally {
                // Each file is deleted after one attempt, whether or not it produced a message or
                // was sent, so a file is never retried.
                recoveryFile.delete();
            }
        }
    }

    /**
     * Returns null when the file cannot be deserialized or its dialogue is no longer in the store;
     * otherwise builds a message carrying the saved type, status and props.
     */
    private SaOutgoingMsg getSaOutgoingMsgFromRecoveryFile(SaDialogueStore dialogueStore,
        File recoveryFile)
        throws IOException {

        SaOutgoingMsg result = null;
        PluginRecoveryObject pro = null;

        try {
            // Any failure to open or read the object, including a class mismatch, is logged and
            // leaves pro null rather than propagating.
            ObjectInputStream objStream = new ObjectInputStream(IO.openInput(recoveryFile));
            try {
                pro = (PluginRecoveryObject) objStream.readObject();
            }
            finally {
                objStream.close();
            }
        }
        catch (Exception e) {
            log.error("Error trying to deserialize msgFile : "
                + recoveryFile.getAbsolutePath(), e);
        }

        if (pro != null) {
            UUID dialogueId = UUID.fromString(pro.getDialogueId());
            SaDialogue dialogue = dialogueStore.getDialogue(dialogueId);

            if (dialogue != null) {
                StatusCode[] codes = StatusCode.values();
                StatusCode code = null;

                // The saved status is a numeric code, matched by a linear scan over StatusCode
                // values; with no match, code stays null.
                for (StatusCode curr : codes) {
                    if (curr.getCode() == pro.getStatus()) {
                        code = curr;
                        break;
                    }
                }

                // A recovered message always has a props property, an empty Properties when none
                // was saved.
                result = new SaOutgoingMsg(code, dialogue, pro.getType());
                if (pro.getProperties() != null) {
                    result.setProperty("props", pro.getProperties());
                }
                else {
                    result.setProperty("props", new Properties());
                }
            }
            else {
                log.error("No dialogue for plugin recovery found");
            }
        }

        return result;
    }

    /**
     * Only Serializable values can be stored as dialogue attributes, so the property is cast
     * before being set.
     */
    private void setMessagePropertyOnDialogue(SaIncomingMsg msg, SaDialogue dialogue, String name) {
        Serializable value = (Serializable)msg.getProperty(name);
        if (value != null) {
            dialogue.setAttribute(name, value);
        }
    }

    /**
     * Logs the failure and sends an INTERNAL_SERVER_ERROR "error" message on the dialogue; a
     * failure while sending is only logged so the worker thread does not throw.
     */
    private void sendError(Throwable t, String message, SaIncomingMsg msg, SaDialogue dialogue) {
        log.error(message, t);
        try {
            SaOutgoingMsg outgoingMsg =
                    new SaOutgoingMsg(StatusCode.INTERNAL_SERVER_ERROR, dialogue, "error");
            getMessageSender().sendMessage(outgoingMsg);
        }
        catch (Throwable t2) {
            log.error("Sending error to client failed", t2);
        }
    }

    /**
     * Synchronized with stop and isStarted so the flag is checked and set atomically; recovery
     * runs only on a transition from stopped to started.
     */
    public synchronized void start()
            throws Exception {
        if (!started) {
            started = true;
            doPluginRecovery(getMessageSender(), getDialogueStore());
        }
    }

    public synchronized boolean isStarted() {
        return started;
    }

    /**
     * Lists every file in the directory except those ending in ".props", ignoring case; for a step
     * directory that leaves stdOut.txt and log.txt once the props files are deleted.
     */
    public File[] getLogFiles(File tempDir) {
        FilenameFilter filter = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                String lowercaseName = name.toLowerCase();
                if (lowercaseName.endsWith(".props")) {
                    return false;
                }
                else {
                    return true;
                }
            }
        };
        return tempDir.listFiles(filter);
    }

    /**
     * Clears only the flag; executors and timers keep running, and a later start runs recovery
     * again.
     */
    public synchronized void stop() {
        started = false;
    }
}
