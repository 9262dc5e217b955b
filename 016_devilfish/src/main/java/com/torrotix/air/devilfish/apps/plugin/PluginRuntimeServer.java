/*
 * Runs plugin steps on request over message dialogues and reports their results back. An exec_step
 * message registers an abort handle and sends exec_ack. It then writes the input and environment
 * properties to files in a fresh temp directory, runs the step through the runtime, and answers
 * with exec_response. That response is re-sent by a timer until an exec_ack marked FIN arrives,
 * which deletes the step's files and the dialogue. Cancel messages abort a running step through
 * the same handle, log_request messages upload a step's output and log files, and recovery resends
 * messages saved as serialized files. The two maps keyed by dialogue id tie these flows together.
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
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * Holds the runtime and log strategy passed in at construction, plus two maps keyed by dialogue
 * id: one for a running step's abort handle and one for its exec_response resend timer.
 */
public class PluginRuntimeServer extends BaseSaApp implements PluginRuntimeConstants {

    private static final Logger log = Logger.getLogger(PluginRuntimeServer.class);
    /**
     * A relative path, so it resolves against the process working directory; doPluginRecovery
     * consumes every file found there.
     */
    private static final String recoveryDirName = "../var/recovery"; 

    private AutomationPluginRuntime runtime;
    private LogHandlerStrategy strategy;
    /**
     * One Timer per dialogue whose exec_response is being re-sent; the entry is added at the end
     * of handleExecuteRequest and cancelled and removed by removeTimerAndShell.
     */
    private Map<UUID, Timer> dia2timer = new HashMap<UUID, Timer>();
    /**
     * Always read and written while holding the map's own monitor. handleExecuteRequest adds the
     * entry before exec_ack is sent, so a cancel that arrives while the step runs can find it.
     */
    private Map<UUID, StepExecutionInfo> dia2executionInfo = new HashMap<UUID, StepExecutionInfo>();

    public PluginRuntimeServer(AutomationPluginRuntime runtime, 
                               LogHandlerStrategy strategy) {
        super();

        this.runtime = runtime;
        this.strategy = strategy;
    }

    public String getAppName() {
        return "com.torrotix.air.devilfish.apps.plugin.PluginRuntime";
    }

    @SuppressWarnings("unchecked")
    public void handleMessage(SaIncomingMsg msg) {
        if (log.isTraceEnabled()) {
            log.trace("PluginRuntimeServer.handleMessage() msg: " +
                              msg);
        }

        SaDialogue dialogue = msg.getDialogue();
        try {
            if ("exec_step".equals(msg.getType())) {
                handleExecuteRequest(msg, dialogue);
            }
            else if ("exec_ack".equals(msg.getType())) {
                handleExecAckMessage(msg, dialogue);
            }
            else if ("log_request".equals(msg.getType())) {
                handleLogRequest(msg, dialogue);
            }
            else if ("cancel".equals(msg.getType())) {
                handleCancelMessage(msg, dialogue);
            }
            else {
                handleErrorAndUnknownMessages(msg, dialogue);
            }
        }
        catch (Exception e) {
            throw new RuntimeException(
                    "Error process plugin runtime message.", e);
        }
    }
    
    /**
     * Finds the step registered under this dialogue id. If none is found, because the step never
     * started or its dialogue was already cleaned up, nothing happens.
     */
    private boolean handleCancelMessage(SaIncomingMsg msg, 
                                        SaDialogue dialogue) {
        boolean result = false;

        StepExecutionInfo executionInfo = null;
        synchronized (dia2executionInfo) {
            executionInfo = dia2executionInfo.get(dialogue.getDialogueId());
        }
        
        if (executionInfo != null) {
            synchronized (executionInfo) {
                // The abort flag is set while holding the info object's monitor, so other code
                // that synchronizes on the same instance sees it consistently. The runtime is then
                // asked to stop the command.
                executionInfo.abort();
            }
            runtime.abortCommand(executionInfo);
        }
        
        return result;
    }

    /**
     * Handles any type the dispatcher does not recognize: "error" messages are handled by status
     * code, and an exec_response coming from the client is refused. Other types are ignored.
     */
    private void handleErrorAndUnknownMessages(SaIncomingMsg msg,
                                               SaDialogue dialogue) 
    throws Exception {
        String type = msg.getType();
        StatusCode status = msg.getStatusCode();
        
        if ("error".equals(type)) {
            // The three lookup failures and any unlisted status remove the dialogue, which also
            // cancels its resend timer and drops its execution info. INITIAL and
            // UNSUPPORTED_MESSAGE_TYPE are only logged, so the dialogue and any timer stay in
            // place.
            if (StatusCode.DIALOGUE_DOES_NOT_MATCH_APP.equals(status)) {
                log.error("Received DialogueDoesNotMatchApp error " +
                          "from plugin client");
                removeDialogue(dialogue);
            } else if (StatusCode.DIALOGUE_NOT_FOUND.equals(status)) {
                log.error("Received DialogueNotFound from plugin client!");
                removeDialogue(dialogue);
            } else if (StatusCode.APP_NOT_FOUND.equals(status)) {
                log.error("Received AppNotFound for plugin client!");
                removeDialogue(dialogue);
            } else if (StatusCode.INITIAL.equals(status)) {
                log.error("Received initial from plugin " +
                          "client for something other than exec step!");
            } else if (StatusCode.UNSUPPORTED_MESSAGE_TYPE.equals(status)) {
                log.error("Received UNSUPPORTED_MESSAGE_TYPE " +
                        "from plugin clent!");
            } else {
                log.error("Received something with a status " +
                        "code i don't know about : " +
                        status);
                removeDialogue(dialogue);
            }

        } else if ("exec_response".equals(type)) {
            log.error("Received an exec_response from plugin client!");
            // exec_response only flows from this server to the client, so the client gets
            // UNSUPPORTED_MESSAGE_TYPE back on the same dialogue, echoing the type it sent.
            SaOutgoingMsg outMsg = new SaOutgoingMsg(
                    StatusCode.UNSUPPORTED_MESSAGE_TYPE, 
                    dialogue,
                    type);
            sendMessage(outMsg);
        } else if ("error".equals(type)) {
            log.error("Received error message from clinet! " +
                    "removing dialogue!");
            removeDialogue(dialogue);
        }
    }

    @SuppressWarnings("unchecked")
    private void handleLogRequest(SaIncomingMsg msg,
                                  SaDialogue dialogue) 
    throws Exception {
        log.debug("PluginRuntimeServer.handleMessage() log_request: " + msg);
        
        SaDialogue stepDialogue = null;

        try {
            
            UUID stepDialogueId = (UUID) 
                msg.getProperty("log_dialogue_id");
            stepDialogue = getDialogueStore().getDialogue(stepDialogueId);
            File outFile = (File) stepDialogue.getAttribute("out_file");
            File errFile = (File) stepDialogue.getAttribute("err_file");
            
            String logsUrl = (String) msg
            .getProperty("logs_url");
            
            String authHeader = (String) msg.getProperty("auth_header");
            
            String authToken = (String) msg.getProperty("auth_token");
            
            // The URL and authentication values from the request travel to the strategy under
            // these keys, next to the two files.
            Map<String, Object> extraArgs = new HashMap<String, Object>();
            extraArgs.put("logsUrl", logsUrl);
            extraArgs.put("authTokenHeader", authHeader);
            extraArgs.put("authToken", authToken);
            
            strategy.postLogsToServer(outFile, errFile, extraArgs);
            
            SaOutgoingMsg response = new SaOutgoingMsg(
                    StatusCode.SUCCESS,
                    dialogue,
                    "log_response");
            log.debug("PluginRuntimeServer.handleMessage() response: " +
                              response);
            sendMessage(response);
        } finally {
            // The request dialogue is removed once served, but never when it is the step dialogue
            // itself, because that one must keep its files and state until exec_ack. If the lookup
            // failed and stepDialogue is null, the comparison is false and the request dialogue is
            // removed.
            if (!dialogue.equals(stepDialogue)) {
                removeDialogue(dialogue);
            }
        }
    }

    /**
     * Only an ack whose FIN property equals "true" ends the step: it deletes the step's output and
     * log files, then their directory, then the dialogue. Removing the dialogue also cancels the
     * exec_response resend timer.
     */
    private void handleExecAckMessage(SaIncomingMsg msg, 
            SaDialogue dialogue) {
        // cancel the callback and remove the dialogue
        if (msg.getProperty("FIN").equals("true")) {
            log.debug("Got ack for exec_response " +
                    "cleaning dialogue up!");
                File tempOutFile = 
                    (File) dialogue.getAttribute("out_file");
                File tempErrFile = 
                    (File) dialogue.getAttribute("err_file");
                if (tempOutFile.exists()) {
                    tempOutFile.delete();
                }
                if (tempErrFile.exists()) {
                    tempErrFile.delete();
                }
                
                // The parent is the temp directory made in handleExecuteRequest. File.delete
                // removes a directory only when it is empty, which normally holds here because the
                // three property files were deleted before the response was scheduled.
                File tempDir = tempErrFile.getParentFile();
                if (tempDir.exists()) {
                    tempDir.delete();
                }

            removeDialogue(dialogue);
        } else {
            log.error("PluginRuntimeServer got ack message that is not a fin!");
        }
    }

    @SuppressWarnings("unchecked")
    private void handleExecuteRequest(SaIncomingMsg msg, 
                                      SaDialogue dialogue) 
    throws Exception {
        log.debug("PluginRuntimeServer.handleMessage() exec_step: " +
                msg);
        // we store the step info in the StepExecutionInfo object so we can abort
        // later
        Properties outputProps = new Properties();
        StepExecutionInfo info = new StepExecutionInfo(dialogue.getDialogueId());
        synchronized(dia2executionInfo) {
            dia2executionInfo.put(dialogue.getDialogueId(), info);
        }
        
        // 1) send exec_ack
        SaOutgoingMsg ack = new SaOutgoingMsg(
                StatusCode.SUCCESS,
                dialogue,
                "exec_ack");
        // The ack goes out before the long-running step, so the client knows the request arrived
        // while the command is still executing.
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
            // Required properties are checked in turn. A missing one throws
            // IllegalArgumentException into the catch below, before any temp file exists.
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
            // A value such as "3" becomes 3L. A non-numeric string throws NumberFormatException,
            // which the same catch handles.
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
            
            String postProcBody = (String) msg.getProperty("post_process_body");
            log.trace("Got Post Process Body:");
            log.trace(postProcBody);
            
            // These optional values are copied onto the dialogue, which outlives this call. Absent
            // ones are skipped, so an attribute set earlier keeps its value.
            setMessagePropertyOnDialogue(msg, dialogue, "logs_url");
            
            setMessagePropertyOnDialogue(msg, dialogue, "auth_header");
            
            setMessagePropertyOnDialogue(msg, dialogue, "auth_token");
            
            setMessagePropertyOnDialogue(msg, dialogue, "basic_user");
            
            setMessagePropertyOnDialogue(msg, dialogue, "basic_pwd");
            
            // The token may be null; it is logged only when present and is passed to the runtime
            // unchanged either way.
            ImpersonationToken impTok = (ImpersonationToken) 
                msg.getProperty("imp_token");
            if (impTok != null) {
                log.debug("Impersonating as : " 
                        + impTok.getUser());
                log.debug("UseSudo : " 
                        + impTok.isUseSudo());
            }
            
            // A relative name resolves against the process working directory. A missing directory
            // is created with its parents, and the result of mkdirs is not checked.
            File workingDir = new File(workDirName);
            log.info("Working Directory : " + workingDir.getAbsolutePath());
            if (!workingDir.exists()) {
                workingDir.mkdirs();
            }


            
            Map<String, String> pluginProps = (Map<String, String>) 
                msg.getProperty("props");
            log.trace("Received PROPS:");
            log.trace(pluginProps);

            Map<String, String> envProps = (Map<String, String>) msg
                    .getProperty("env_props");
            log.trace("Received ENVIRONMENT: ");
            log.trace(envProps);


            Set<String> secureValues = (Set<String>) msg.getProperty("secure_values");
            // Replacing null with an empty set means the runtime always receives a non-null
            // collection.
            if (secureValues == null) {
                secureValues = new HashSet<String>();
            }
            log.trace("Received SECURE VALUES: " + secureValues.size() + " entries.");


            log.debug("PluginRuntimeServer.handleMessage() " +
            		"executing plugin step");
            
            // createTempFile reserves a unique name in the system temp directory; the file is then
            // deleted and the same path recreated as a directory.
            tempDir = File.createTempFile("logs", "");
            tempDir.delete();
            tempDir.mkdirs();

            tempOutFile = new File(tempDir, "stdOut.txt");
            // log.txt serves as the step's error stream and, on failure, as the place the
            // exception stack trace is written.
            tempErrFile = new File(tempDir, "log.txt");
            
            tempInputPropsFile = new File(tempDir, "input.props");
            // deleteOnExit is only a backstop at JVM exit; the three property files are deleted
            // explicitly once the response is built.
            tempInputPropsFile.deleteOnExit();
            
            tempOutputPropsFile = new File(tempDir, "output.props");
            tempOutputPropsFile.deleteOnExit();
            
            tempEnvPropsFile = new File(tempDir, "env.props");
            tempEnvPropsFile.deleteOnExit();
            
            // make directory writable
            ShellHelper.getInstance()
                .chmodDirectory(tempDir, "wr");
            
            // load input props and write them to a file
            try {
                Properties tempInputProps = new Properties();
                // putAll throws NullPointerException when the message carried no "props" map, and
                // the surrounding catch turns that into the Exception output property.
                tempInputProps.putAll(pluginProps);
                
                tempInputPropsFileStream = 
                    new FileOutputStream(tempInputPropsFile);
                tempInputProps.store(tempInputPropsFileStream, "");
            }
            finally {
                IO.close(tempInputPropsFileStream);
            }
            
            // load env props and write them to a file and add 
            // dialogue id
            try {
                Properties tempEnvProps = new Properties();
                tempEnvProps.putAll(envProps);
                // Added after putAll, so it overrides any UD_DIALOGUE_ID entry sent in env_props.
                tempEnvProps.put("UD_DIALOGUE_ID", dialogue.getDialogueId().toString());
                
                tempEnvPropsFileStream = 
                    new FileOutputStream(tempEnvPropsFile);
                tempEnvProps.store(tempEnvPropsFileStream, "");
            }
            finally {
                IO.close(tempEnvPropsFileStream);
            }
            
            // Stored on the dialogue so exec_ack cleanup and later log_request messages can find
            // the files. They are set only after both property files were written.
            dialogue.setAttribute("out_file", tempOutFile);
            dialogue.setAttribute("err_file", tempErrFile);
            
            
            // The info object registered above is passed along, so a cancel for this dialogue can
            // reach the running command through runtime.abortCommand.
            runtime.executeCommand(pluginId, pluginVer, 
                    commandName, tempInputPropsFile, 
                    tempEnvPropsFile, tempOutputPropsFile,
                    workingDir, tempOutFile, tempErrFile, secureValues,
                    impTok, info, postProcBody);

            log.debug("PluginRuntimeServer.handleMessage() " +
            		"executed plugin step");
        }
        catch (Exception e) {
            // The exception message is stored for the client. new PrintWriter(File) truncates the
            // log file, so the stack trace replaces whatever the step had written there.
            log.error("Exception attempting to run Plugin!", e);
            // propagate exception back to runtime client.
            outputProps.put("Exception", e.getMessage());
            
            // write exception back though the error file.
            PrintWriter logWriter = null;
            try {
                if (!tempErrFile.exists()) {
                    tempErrFile.createNewFile();
                }
                logWriter = new PrintWriter(tempErrFile);
                e.printStackTrace(logWriter);
            } catch (Exception ex) {
                log.error("Error writing plugin runtime " +
                        "exception to log file!", ex);
            } finally {
                IO.close(logWriter);
            }
        }
        
        // Read whenever the runtime produced the file, even after a failure; loaded entries merge
        // with any Exception entry already present.
        if (tempOutputPropsFile != null && tempOutputPropsFile.exists()) {
            InputStream propsInStream = null;
            try {
                propsInStream = new FileInputStream(tempOutputPropsFile);
                outputProps.load(propsInStream);
            } catch (FileNotFoundException e) {
                log.error("Output Properties file not found!", e);
            } catch (IOException e) {
                log.error("Error reading outputprops!", e);
            } finally {
                IO.close(propsInStream);
            }
        }

        // 2) send exec_response
        SaOutgoingMsg response = new SaOutgoingMsg(
                StatusCode.SUCCESS,
                dialogue,
                "exec_response");
        response.setProperty("props", outputProps);
        log.debug("PluginRuntimeServer.handleMessage() response: " +
                        response);
        
        // The input, output and env files are removed now, while stdOut.txt and log.txt stay for
        // log_request until exec_ack cleans them up.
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
        // Each new Timer starts its own background thread, which is not a daemon and lives until
        // cancel is called in removeTimerAndShell.
        Timer timer  = new Timer();
        
        log.debug("Adding timer for dialogue : " + dialogue.getDialogueId() + " : " + dialogue);
        dia2timer.put(dialogue.getDialogueId(), timer);
        
        log.debug("Starting time for dialogue : " + dialogue.getDialogueId() + " : " + dialogue);
        // A delay of 0 and a period of 5000 ms run the task at once and then every five seconds
        // until the timer is cancelled.
        timer.schedule(task, 0, 5000);
    }

    /**
     * Both lookups tolerate absent entries. A log_request dialogue, for example, has no timer and
     * no execution info, and the removal is a no-op for it.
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
     * A failure to delete the dialogue from storage is only logged, so the timer and execution
     * info are still released.
     */
    private void removeDialogue(SaDialogue dialogue) {
        try {
            dialogue.delete();
        } catch (IOException e) {
            log.error("Error deleting dialogue '" + dialogue.getDialogueId() +
                    "' from storage.", e);
        }
        removeTimerAndShell(dialogue);
    }

    public void destroy() {
    }

    /**
     * exec_step and log_request open new dialogues; every other type must belong to an existing
     * one.
     */
    public boolean isDialogueInitiator(String msgType) {
        return "exec_step".equals(msgType) ||
               "log_request".equals(msgType);
    }
    
    /**
     * Turns each file in the recovery directory into an outgoing message and sends it through the
     * given sender. A failure to create the directory is only logged and the listing is still
     * tried. The finally block deletes each file whether or not its recovery succeeded, so every
     * file is attempted only once.
     */
    public void doPluginRecovery(SaMessageSender messageSender, SaDialogueStore dialogueStore) {
        log.info("Plugin Recovery ...");
        File recoveryDir = new File(recoveryDirName);
        try {
            IO.mkdirs(recoveryDir);
        } catch (IOException e) {
            log.error("Error create msgDir!", e);
        }
        
        List<File> recoveryFiles = IO.listFiles(recoveryDir);
        for (File recoveryFile : recoveryFiles) {
            try {
                log.info("Recovering from plugin with file : " + recoveryFile);
                SaOutgoingMsg msg = getSaOutgoingMsgFromRecoveryFile(dialogueStore, recoveryFile);
                if (msg != null) {
                    messageSender.sendMessage(msg);
                }
            } catch (Exception e) {
                log.error("Plugin Recovery Error", e);
            } finally {
                // delete the recovery file.
                recoveryFile.delete();
            }
        }
    }
    
    /**
     * Deserializes one PluginRecoveryObject and rebuilds a message on its stored dialogue. It
     * returns null when that dialogue is no longer in the store.
     */
    private SaOutgoingMsg getSaOutgoingMsgFromRecoveryFile(
            SaDialogueStore dialogueStore, 
            File recoveryFile) throws IOException {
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
            log.error("Error trying to deserialize msgFile : " + 
                    recoveryFile.getAbsolutePath(), e);
        }
        
        // The id is stored as a string; UUID.fromString throws IllegalArgumentException on a
        // malformed value, which doPluginRecovery catches and logs.
        UUID dialogueId = UUID.fromString(pro.getDialogueId());
        SaDialogue dialogue = dialogueStore.getDialogue(dialogueId);
        
        if (dialogue != null) {
            StatusCode[] codes = StatusCode.values();
            StatusCode code = null;
            // A linear search maps the stored number to a StatusCode. For example, a stored status
            // equal to SUCCESS.getCode() yields SUCCESS, while a number matching no constant
            // leaves code null.
            for (StatusCode curr : codes) {
                if (curr.getCode() == pro.getStatus()) {
                    code = curr;
                    break;
                }
            }
            
            result = new SaOutgoingMsg(code, dialogue, pro.getType());

            // The receiver always gets a "props" property, an empty Properties object when none
            // was saved.
            if (pro.getProperties() != null) {
                result.setProperty("props", pro.getProperties());
            } else {
                result.setProperty("props", new Properties());
            }
        } else {
            log.error("No dialogue for plugin recovery found!");
        }
        
        return result;
    }

    @SuppressWarnings("unchecked")
    private void setMessagePropertyOnDialogue(SaIncomingMsg msg, 
                                              SaDialogue dialogue,
                                              String name) {
        Serializable value = (Serializable) msg.getProperty(name);
        if (value != null) {
            dialogue.setAttribute(name, value);
        }
    }
}
