/*
 * Runs plugin steps on request from the server side of a dialogue protocol and sends their results
 * back. handleMessage routes each incoming message by type. Execute requests are acknowledged and
 * deduplicated, then run on a worker pool; their output properties are posted over HTTP when
 * possible, and otherwise carried in the response, which a timer resends until an acknowledgement
 * marked FIN arrives. Log requests upload a step's temporary log directory on a separate pool, and
 * cancel requests abort a running step. Per-dialogue timers and execution info sit in two
 * synchronized maps keyed by dialogue id, and start() replays saved recovery files once.
 */
package com.torrotix.air.devilfish.apps.plugin;

import com.torrotix.air.devilfish.agentcomm.proto.http.AgentCommandMessage;
import com.torrotix.air.devilfish.apps.WebUrlUpdatingApp;
import com.torrotix.air.devilfish.cmd.RunnableAgentCommand;
import com.torrotix.air.devilfish.cmd.RunnableAgentCommandImpl;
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
import com.torrotix.air.plugin_command.runtime.StepExecutionInfo;
import com.torrotix.commons.util.IO;
import com.torrotix.commons.util.concurrent.NamedThreadFactory;
import com.torrotix.shell.impersonation.ImpersonationToken;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.apache.log4j.Logger;

/**
 * SaApp which interacts with the Server-side of the plugin state manager.
 */
public class PluginRuntimeServer extends WebUrlUpdatingApp implements PluginRuntimeConstants, SaStartable {

    /**
     * System property that, when "true", replaces the fixed step pool with an unbounded cached
     * pool.
     */
    private static final String EXEC_EXECUTOR_UNLIMITED_KEY = "com.torrotix.air.devilfish.apps.plugin.PluginRuntimeServer.execExecutorUnlimited";

    private static final String EXEC_EXECUTOR_UNLIMITED_DEFAULT = "false";

    /**
     * System property giving threads per processor for the fixed step pool; zero or negative falls
     * back to 4.
     */
    private static final String EXEC_EXECUTOR_SCALE_KEY = "com.torrotix.air.devilfish.apps.plugin.PluginRuntimeServer.execExecutorScale";

    private static final int EXEC_EXECUTOR_SCALE_DEFAULT = 4;

    /**
     * System property that overrides the processor count used to size the step pool; the default
     * of -1 means the JVM's reported count is used.
     */
    private static final String EXEC_EXECUTOR_PROCESSOR_COUNT_KEY = "com.torrotix.air.devilfish.apps.plugin.PluginRuntimeServer.execExecutorProcessorCount";

    private static final int EXEC_EXECUTOR_PROCESSOR_COUNT_DEFAULT = -1;

    /////////
    //fields
    /////////

    private static final Logger log = Logger.getLogger(PluginRuntimeServer.class);
    /**
     * Relative path, so it is resolved against the process working directory rather than any
     * install root.
     */
    private static final String recoveryDirName = "../var/recovery";


    /**
     * Together with MIN_DELAY this gives one-shot resends at 4, 12 and 28 minutes after the
     * response, because the loop runs for delays 4, 8 and 16. Repeats then start at 60 minutes and
     * recur every 32 minutes.
     */
    private static final     long MAX_DELAY            = 32L * 60L * 1000L; // max delay=4 minutes * 2^3, also the repeat interval
    private static final     long MIN_DELAY            = 04L * 60L * 1000L; // min delay=4 minutes

    /**
     * Capacity of the duplicate-detection list; once full, the oldest id is dropped to make room
     * for each new one.
     */
    private static final int RECENT_REQ_LIST_SIZE =
            Integer.getInteger("com.torrotix.air.devilfish.apps.plugin.PluginRuntimeServer.recent_req_list_size", 1000);

    /**
     * Length of random padding added to each exec_response; 0, the default, adds none.
     */
    private static final int EXTRA_DATA = Integer.getInteger("com.torrotix.air.devilfish.apps.plugin.PluginRuntimeServer.extraData", 0);

    /**
     * Runtime used both to build each runnable command and to abort a cancelled step.
     */
    private final AutomationPluginRuntime runtime;
    private final LogHandlerStrategy strategy;
    /**
     * Resend timer per dialogue; replacing or removing an entry must cancel the old Timer, or its
     * thread keeps resending.
     */
    private final Map<UUID,Timer> dia2timer;
    /**
     * Registered before a step is queued so a cancel that arrives before the worker starts can
     * still find and abort it.
     */
    private final Map<UUID,StepExecutionInfo> dia2executionInfo;
    /**
     * Runs plugin steps; sized by createStepExecutionPool.
     */
    private final ExecutorService execExecutor;
    /**
     * Unbounded pool for log uploads and post-cancel cleanup, so slow uploads never wait behind
     * running steps.
     */
    private final ExecutorService logExecutor;
    //Ids of recently received execute requests, used to skip requests that arrive more than once
    final List<UUID> recentExecRequests;

    /**
     * Generates a random string of the specified length
     */
    static String generateExtraData(int length) {
        // 62 letters and digits; each output character is drawn uniformly from this set.
        String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        int alphabetLen = alphabet.length();
        Random r = new Random();
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(alphabet.charAt(r.nextInt(alphabetLen)));
        }

        return sb.toString();
    }

    /**
     * Create a new instance of the pool that should be used for running plugin steps. By default, this
     * instance is a fixed thread pool with the number of threads equal to 4 times the number of available cores.
     * If the com.torrotix.air.devilfish.apps.plugin.PluginRuntimeServer.execExecutorUnlimited property is set to true,
     * the pool becomes a cached thread pool. If the property
     * com.torrotix.air.devilfish.apps.plugin.PluginRuntimeServer.execExecutorScale is set to a positive int,
     * the TPE is scale * num cores. If
     * com.torrotix.air.devilfish.apps.plugin.PluginRuntimeServer.execExecutorProcessorCount is set to a positive
     * int, then that number of cores is used.
     * @param threadFactory the factory used to create the pool's threads
     */
    public static ExecutorService createStepExecutionPool(ThreadFactory threadFactory) {
        // The unlimited flag is checked first, so when it is true the scale and processor
        // properties are never read.
        boolean execExecutorUnlimited = Boolean.parseBoolean(System.getProperty(EXEC_EXECUTOR_UNLIMITED_KEY, EXEC_EXECUTOR_UNLIMITED_DEFAULT));
        if(execExecutorUnlimited) return Executors.newCachedThreadPool(threadFactory);
        int scale = Integer.getInteger(EXEC_EXECUTOR_SCALE_KEY, EXEC_EXECUTOR_SCALE_DEFAULT);
        // Only the scale is validated here; with scale 4 and 8 processors the pool gets 32
        // threads.
        if(scale <= 0) scale = EXEC_EXECUTOR_SCALE_DEFAULT;
        int processorCount = Integer.getInteger(EXEC_EXECUTOR_PROCESSOR_COUNT_KEY, EXEC_EXECUTOR_PROCESSOR_COUNT_DEFAULT);
        // A zero or negative override, including the -1 default, falls back to the processor count
        // the JVM reports.
        if(processorCount <= 0) processorCount = Runtime.getRuntime().availableProcessors();
        return Executors.newFixedThreadPool(
                scale * processorCount, threadFactory);
    }


    /////////////
    // construct
    /////////////
    private boolean started = false;

    public PluginRuntimeServer(AutomationPluginRuntime runtime, LogHandlerStrategy strategy) {
        this.runtime = runtime;
        this.strategy = strategy;
        // Synchronized wrappers because the message thread, the worker pools and the timers all
        // read and write these maps.
        this.dia2timer = Collections.synchronizedMap(new HashMap<UUID,Timer>());
        this.dia2executionInfo = Collections.synchronizedMap(new HashMap<UUID,StepExecutionInfo>());
        this.recentExecRequests = Collections.synchronizedList(new ArrayList<UUID>());
        // Daemon threads, so queued or running steps do not keep the JVM alive on shutdown.
        NamedThreadFactory execThreadFactory = new NamedThreadFactory("PluginRuntimeServer-exec-worker",
                NamedThreadFactory.ThreadMode.DAEMON);
        NamedThreadFactory logThreadFactory = new NamedThreadFactory("PluginRuntimeServer-log-worker",
                NamedThreadFactory.ThreadMode.DAEMON);
        this.execExecutor = createStepExecutionPool(execThreadFactory);
        this.logExecutor = Executors.newCachedThreadPool(logThreadFactory);
    }

    @Override
    public void initialize() { }

    /**
     * {@inheritDoc}
     * @see SaApp#getAppName()
     */
    @Override
    public String getAppName() {
        return "com.torrotix.air.devilfish.apps.plugin.PluginRuntime";
    }

    /**
     * {@inheritDoc}
     * @see SaApp#handleMessage(SaIncomingMsg)
     */
    @Override
    public void handleMessage(final SaIncomingMsg msg) {
        // Message types are compared with equals, so a null type reaches the fallback error
        // handler.
        String type = msg.getType();
        if (log.isTraceEnabled()) {
            log.trace(String.format( "PluginRuntimeServer.handleMessage() msg.type: %s, msg.fromUrl: %s, msg.status: %s"
                    , type                // msg.type
                    , msg.getFromUrl()    // msg.fromUrl
                    , msg.getStatusCode() // msg.status
                    )
                );
        }

        final SaDialogue dialogue = msg.getDialogue();
        // Checked exceptions from any handler are rethrown unchecked; exceptions inside the pooled
        // tasks are reported through sendError instead.
        try {
            if ("exec_step".equals(type)) {
                handleExecuteRequest(msg, dialogue);
            } else if ("exec_ack".equals(type)) {
                handleExecAckMessage(msg, dialogue);
            } else if ("log_request".equals(type)) {
                handleLogRequest(msg, dialogue);
            } else if ("cancel".equals(type)) {
                handleCancelMessage(msg, dialogue);
            } else {
                handleErrorAndUnknownMessages(msg, dialogue);
            }
        }
        catch (Exception e) {
            throw new RuntimeException("Error process plugin runtime message.", e);
        }
    }

    /**
     * Looks up the step by the cancel message's dialogue id; with no registered step the cancel is
     * ignored.
     */
    private boolean handleCancelMessage(SaIncomingMsg msg, final SaDialogue dialogue) {
        StepExecutionInfo info = this.dia2executionInfo.get(dialogue.getDialogueId());
        if(info == null) return false;
        final File tempDir = (File)dialogue.getAttribute("temp_log_dir");
        // Aborts under the info's own monitor, then asks the runtime to stop the command built
        // from the same info.
        synchronized(info) {
            info.abort();
        }
        this.runtime.abortCommand(info);
        if(tempDir != null) {
            // Cleanup runs on the log pool so the message thread does not block while the step
            // winds down.
            this.logExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        try {
                            // The log directory is deleted only after the step has stopped, so the
                            // step is not writing into a directory that is gone; on interrupt the
                            // flag is restored and deletion still proceeds.
                            info.awaitTermination();
                        } catch(InterruptedException ignored) {
                            Thread.currentThread().interrupt();
                        }
                        IO.delete(tempDir);
                    } catch(Throwable t) {
                        log.error("Log cleanup failed: " + tempDir.getAbsolutePath(), t);
                    }
                }
            });
        }
        return false;
    }

    /**
     * Error statuses that say the peer no longer knows the dialogue drop local state; INITIAL and
     * UNSUPPORTED_MESSAGE_TYPE are only logged and keep the dialogue.
     */
    private void handleErrorAndUnknownMessages(SaIncomingMsg msg, SaDialogue dialogue) throws Exception {
        String type = msg.getType();
        StatusCode status = msg.getStatusCode();
        if ("error".equals(type)) {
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
            log.error("Received an exec_response from plugin client");
            // Answers with UNSUPPORTED_MESSAGE_TYPE on the same dialogue, echoing the received
            // type.
            SaOutgoingMsg outMsg = new SaOutgoingMsg(StatusCode.UNSUPPORTED_MESSAGE_TYPE, dialogue, type);
            sendMessage(outMsg);
        }
        else if ("error".equals(type)) {
            log.error("Received error message from client; removing dialogue");
            removeDialogue(dialogue);
        }
    }

    private void handleLogRequest(final SaIncomingMsg msg, final SaDialogue dialogue) throws Exception {
        if (log.isDebugEnabled()) {
            log.debug("PluginRuntimeServer.handleMessage() log_request: " + msg);
        }
        // Runs the upload off the message thread; any failure is logged and reported to the peer
        // as an error message.
        this.logExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    handleLogRequest0(msg, dialogue);
                } catch(Throwable t) {
                    sendError(t, "Error posting plugin step logs in dialogue: " + dialogue.getDialogueId(), msg, dialogue);
                }
            }
        });
    }

    /**
     * Uploads a step's logs: the request names the step's dialogue, whose stored temp_log_dir
     * attribute locates the files.
     */
    private void handleLogRequest0(SaIncomingMsg msg, SaDialogue dialogue) throws Exception {
        if (log.isDebugEnabled()) {
            log.debug("PluginRuntimeServer.handleMessage() log_request: " + msg);
        }

        SaDialogue stepDialogue = null;

        try {
            UUID stepDialogueId = (UUID) msg.getProperty("log_dialogue_id");
            // The step dialogue is read back from the store, which holds it because
            // handleExecuteRequest0 stored it after setting the directory attribute.
            stepDialogue = getDialogueStore().getDialogue(stepDialogueId);
            if (stepDialogue == null) {
                throw new IllegalStateException("Step dialogue not found.");
            }

            // This directory is null when the named step has not yet created it.
            File tempDir = (File) stepDialogue.getAttribute("temp_log_dir");

            File[] files = getLogFiles(tempDir);
            String logsUrl = (String) msg.getProperty("logs_url");
            String authHeader = (String) msg.getProperty("auth_header");
            String authToken = (String) msg.getProperty("auth_token");
            // Upload endpoint and credentials come from this request, not from those saved on the
            // step dialogue.
            Map<String, Object> extraArgs = new HashMap<String, Object>();
            extraArgs.put("logsUrl", logsUrl);
            extraArgs.put("authTokenHeader", authHeader);
            extraArgs.put("authToken", authToken);
            // Locks the directory object also locked by handleExecAckMessage before it deletes the
            // directory, keeping upload and deletion apart.
            synchronized (tempDir) {
                strategy.postLogsToServer(files, extraArgs);
            }
            SaOutgoingMsg response = new SaOutgoingMsg(StatusCode.SUCCESS, dialogue, "log_response");
            if (log.isDebugEnabled()) {
                log.debug("PluginRuntimeServer.handleMessage() response: " + response);
            }
            sendMessage(response);
        } catch (Exception e) {
            // Any failure, including a missing step dialogue, is answered with
            // INTERNAL_SERVER_ERROR instead of being thrown.
            sendMessage(new SaOutgoingMsg(StatusCode.INTERNAL_SERVER_ERROR, dialogue, "log_response"));
        } finally {
            // The log request's own dialogue ends here, but only when it is separate, so a request
            // sent on the step's dialogue does not remove the step.
            if (!dialogue.equals(stepDialogue)) {
                removeDialogue(dialogue);
            }
        }
    }

    private void handleExecAckMessage(SaIncomingMsg msg, SaDialogue dialogue) throws IOException {
        // Only a FIN acknowledgement of the exec_response ends the exchange; other acks are logged
        // and the resend timer keeps running.
        if (msg.getProperty("FIN").equals("true"))
        {
            log.debug("Got ack for exec_response cleaning dialogue up");
            // The directory is read before removal, because removeDialogue deletes the dialogue
            // that holds the attribute.
            File tempDir = (File)dialogue.getAttribute("temp_log_dir");
            try {
                removeDialogue(dialogue);
            } finally {
                // Deletion runs in finally so the logs are removed even if dialogue removal
                // throws.
                if(tempDir != null) synchronized(tempDir) {
                    IO.delete(tempDir);
                }
            }
        } else {
            log.error("PluginRuntimeServer got ack message that is not a fin");
        }
    }

    private void handleExecuteRequest(final SaIncomingMsg msg, final SaDialogue dialogue) throws Exception {
        //give the client an outgoing message so it knows that its execution request is being handled:
        sendMessage(new SaOutgoingMsg(StatusCode.SUCCESS, dialogue, "exec_ack"));
        // The exec_ack has already gone out, so duplicate deliveries are acknowledged too; only
        // the step itself is skipped.
        boolean runStep = false;
        // Search and update happen under one lock so two copies of the same request cannot both be
        // seen as new.
        synchronized (this.recentExecRequests) {
            //See if we have seen this execution request before (see field comment):
            int index = this.recentExecRequests.indexOf(msg.getId());
            // A linear search over at most RECENT_REQ_LIST_SIZE ids.
            if (index != -1) {
                log.debug("Refusing to handle already handled execute "
                        + "request: " + msg.getId());
                //Move this ID to the most recent end of the list:
                recentExecRequests.remove(index);
                recentExecRequests.add(msg.getId());
            }
            else {
                // At capacity, say 1000, the oldest id at index 0 is evicted before the new id is
                // appended, keeping the list at 1000.
                if (recentExecRequests.size() == RECENT_REQ_LIST_SIZE) {
                    recentExecRequests.remove(0);
                }
                recentExecRequests.add(msg.getId());
                runStep = true;
            }
        }
        if (runStep) {
            _handleExecuteRequest(msg, dialogue);
        }
    }

    void _handleExecuteRequest(final SaIncomingMsg msg, final SaDialogue dialogue) throws Exception {
        if (log.isDebugEnabled()) {
            log.debug("PluginRuntimeServer.handleMessage() exec_step: " + msg);
        }

        UUID dialogueId = dialogue.getDialogueId();
        // The info is created and registered on the message thread before the task is queued.
        StepExecutionInfo info = new StepExecutionInfo(dialogueId);
        this.dia2executionInfo.put(dialogueId, info);

        // startRun here and endRun in the worker's finally bracket the queued run, including runs
        // that throw.
        info.startRun();
        this.execExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    handleExecuteRequest0(msg, dialogue);
                } catch(Throwable t) {
                    sendError(t, "Error executing plugin step in dialogue: " + dialogue.getDialogueId(), msg, dialogue);
                } finally {
                    info.endRun();
                }
            }
        });
    }

    /**
     * Worker body: prepares the dialogue and a log directory, runs the command synchronously, then
     * sends its result.
     */
    private void handleExecuteRequest0(SaIncomingMsg msg, SaDialogue dialogue) throws Exception {
        // update server URL from the message
        // if it has one
        doUpdateServerUrl(msg, dialogue);

        StepExecutionInfo info = this.dia2executionInfo.get(dialogue.getDialogueId());
        // Returns without running when the dialogue's info has already been removed, for example
        // by a dialogue-not-found response while the task waited in the queue.
        if(info == null) return;

        // Credentials are copied onto the dialogue so uploadOutputProperties can read them later
        // from the dialogue alone.
        setMessagePropertyOnDialogue(msg, dialogue, "auth_header");
        setMessagePropertyOnDialogue(msg, dialogue, "auth_token");
        setMessagePropertyOnDialogue(msg, dialogue, "basic_user");
        setMessagePropertyOnDialogue(msg, dialogue, "basic_pwd");

        // createTempFile reserves a unique name; the file is deleted and recreated as a directory
        // under that name.
        File tempDir = File.createTempFile("logs", "");
        tempDir.delete();
        IO.mkdirs(tempDir);
        dialogue.setAttribute("temp_log_dir", tempDir);
        // Storing makes the directory attribute visible to log requests that fetch this dialogue
        // from the store.
        getDialogueStore().storeDialogue(dialogue);

        AgentCommandMessage cmd = createAgentCommandMessage(msg, dialogue);
        RunnableAgentCommand rcmd = new RunnableAgentCommandImpl(cmd, info, tempDir, this.runtime);

        // Blocks this worker thread until the step finishes, which is why steps get a dedicated
        // pool.
        rcmd.run();

        //handle outgoing response:
        sendResult(msg, dialogue, rcmd.getOutputProps());
    }

    /**
     * Copies the step's parameters from named message properties; properties that are absent are
     * passed on as null.
     */
    private AgentCommandMessage createAgentCommandMessage(SaIncomingMsg msg,
                                                          SaDialogue dialogue) {
        AgentCommandMessage cmd = new AgentCommandMessage();
        cmd.setId(dialogue.getDialogueId());
        cmd.setPluginId((String) msg.getProperty("plugin_id"));
        cmd.setPluginVer((String) msg.getProperty("plugin_ver"));
        cmd.setStepName((String) msg.getProperty("step_name"));
        cmd.setWorkDirName((String) msg.getProperty("work_dir_name"));
        cmd.setPostProcBody((String) msg.getProperty("post_process_body"));
        cmd.setImpersonationToken((ImpersonationToken) msg.getProperty("imp_token"));
        cmd.setProps((Map) msg.getProperty("props"));
        cmd.setEnvProps((Map) msg.getProperty("env_props"));

        cmd.setSecureValues((Set) msg.getProperty("secure_values"));
        cmd.setPropNamesToKeepEnvVarsIn((Set) msg.getProperty("prop_names_to_keep_env_vars_in"));

        Boolean isPropertyFileEncryptionDisabled = (Boolean)msg.getProperty("property_file_encryption_disabled");
        // A missing flag counts as false, so encryption stays enabled unless the property is
        // Boolean TRUE.
        cmd.setDisablePropertyFileEncryption(Boolean.TRUE.equals(isPropertyFileEncryptionDisabled));
        return cmd;
    }

    /**
     * Sends the exec_response and schedules resends of the same message until a FIN ack or a
     * removal cancels the timer.
     */
    private void sendResult(SaIncomingMsg msg, SaDialogue dialogue, Properties outputProps) throws Exception {
        boolean uploadPropsSuccess = this.uploadOutputProperties((String)msg.getProperty("output_props_url"), outputProps, dialogue);

        UUID dialogueId = dialogue.getDialogueId();
        if (log.isDebugEnabled()) {
            log.debug("Adding timer for dialogue : " + dialogueId + " : " + dialogue);
        }
        Timer newTimer = new Timer();
        // The timer is registered before the send so an ack that arrives at once can find and
        // cancel it.
        Timer oldTimer = dia2timer.put(dialogueId, newTimer);
        if (oldTimer != null) {
            log.warn("Replacing resend timer for dialogue " + dialogueId);
            oldTimer.cancel();
        }

        SaOutgoingMsg response = new SaOutgoingMsg(StatusCode.SUCCESS, dialogue, "exec_response");
        // When the HTTP upload succeeded only a flag is sent; otherwise the properties themselves
        // travel in the response.
        if(uploadPropsSuccess) {
            response.setProperty("UCD_DEVILFISH_OUTPUT_PROPS_UPLOADED", "true");
        } else {
            response.setProperty("props", outputProps);
        }
        if(EXTRA_DATA > 0) {
            response.setProperty("extra_data", generateExtraData(EXTRA_DATA));
        }
        if (log.isDebugEnabled()) {
            log.debug("PluginRuntimeServer.handleMessage() response: " + response);
        }
        sendMessage(response);

        // If the entry was removed or replaced during the send, the new timer is cancelled without
        // scheduling anything, so a dialogue already closed gets no resends.
        synchronized (dia2timer) {
            Timer timer = dia2timer.get(dialogueId);
            if (timer != newTimer) {
                newTimer.cancel();
            }
            else {
                if (log.isDebugEnabled()) {
                    log.debug("Starting time for dialogue : " + dialogueId + " : " + dialogue);
                }
                long offset = 0;
                // Offsets accumulate: delays 4, 8 and 16 minutes give one-shot sends at 4, 12 and
                // 28 minutes.
                for (long delay = MIN_DELAY; delay < MAX_DELAY; delay *= 2L) {
                    TimerTask task = new SaMessageSendTask( response, getMessageSender() );
                    offset = delay + offset;
                    timer.schedule(task, offset);
                }
                TimerTask task = new SaMessageSendTask( response, getMessageSender() );
                // The periodic resend starts one MAX_DELAY after the last one-shot, at 60 minutes,
                // and repeats every 32 minutes.
                timer.schedule(task, offset + MAX_DELAY, MAX_DELAY);
            }
        }
    }


    /**
     * Takes the server URL from the step's environment properties, WEB_URL first and then
     * AH_WEB_URL; blank or missing values leave the current URL unchanged.
     */
    private void doUpdateServerUrl(SaIncomingMsg msg, SaDialogue dialogue) {
        Map<String, String> envProps =
                (Map<String, String>) msg.getProperty("env_props");
        if (envProps != null) {
            String webUrl = envProps.get("WEB_URL");
            if (webUrl == null) {
                // WEB_URL not found, try AH_...
                webUrl = envProps.get("AH_WEB_URL");
            }
            if (webUrl != null) {
                webUrl = webUrl.trim();
                if (webUrl.length() > 0) {
                    updateServerUrl(webUrl);
                }
            }
        }
    }

    /**
     * Returns true only when a non-blank URL, token and header are all present and the strategy
     * reports success; upload errors are logged and yield false, so the caller falls back to
     * sending properties in the response.
     */
    protected boolean uploadOutputProperties(String uploadUrl, Properties outputProps, SaDialogue dialogue) throws IOException {
        boolean result = false;

        if ((uploadUrl == null) || (uploadUrl.trim().length() < 1)) {
            if (log.isDebugEnabled()) {
                log.debug("Could not upload output properties over HTTPS " +
                        "because the server did not supply the URL. " +
                "Sending output properties over JMS instead.");
            }
        }
        else {
            // Token and header are read from the dialogue attributes that handleExecuteRequest0
            // copied from the execute message.
            String authToken = (String)dialogue.getAttribute("auth_token");
            if ((authToken == null) || (authToken.trim().length() < 1)) {
                log.error("Could not upload output properties over HTTPS: " +
                          "Auth Token not known. Sending over JMS.");
            }
            else {
                String authHeader = (String)dialogue.getAttribute("auth_header");
                if ((authHeader == null) || (authHeader.trim().length() < 1)) {
                    log.error("Could not upload output properties over HTTPS: " +
                            "Auth Token Header not known. Sending over JMS.");
                }
                else {
                    try {
                        result = strategy.postOutputPropsToServer(uploadUrl, authHeader, authToken, outputProps);
                    } catch (Throwable e) {
                        log.error("Error uploading output properties.", e);
                    }
                    if (!result) {
                        log.error("Could not upload output properties to " +
                            uploadUrl + ". Sending over JMS.");
                    }
                }
            }
        }

        return result;
    }

    /**
     * Clears both per-dialogue entries; cancelling the timer stops any further resends of the
     * response.
     */
    private void removeTimerAndShell(UUID dialogueId) {
        Timer timer = this.dia2timer.remove(dialogueId);
        if (timer != null) {
            timer.cancel();
        }
        this.dia2executionInfo.remove(dialogueId);
    }

    @Override
    public void handleDialogueNotFoundResponse(SaRawMsg msg) {
        removeTimerAndShell(msg.getDialogueId());
    }

    private void removeDialogue(SaDialogue dialogue) {
        // The dialogue is deleted from storage even when clearing the maps throws; a storage
        // failure is logged and not rethrown.
        try {
            this.removeTimerAndShell(dialogue.getDialogueId());
        } finally {
            try {
                dialogue.delete();
            } catch (IOException e) {
                log.error("Error deleting dialogue '" + dialogue.getDialogueId() + "' from storage.", e);
            }
        }
    }


    @Override
    public void destroy() {
        // Interrupts running workers and discards queued tasks; any resend timers are left as they
        // are.
        this.execExecutor.shutdownNow();
        this.logExecutor.shutdownNow();
    }

    @Override
    public boolean isDialogueInitiator(String msgType) {
        // Only these two types open a new dialogue; all others must arrive on an existing one.
        return "exec_step".equals(msgType)
            || "log_request".equals(msgType);
    }


    /**
     * Replays outgoing messages saved as files in the recovery directory, sending each through the
     * given sender.
     */
    public void doPluginRecovery(SaMessageSender messageSender, SaDialogueStore dialogueStore) {
        log.info("Plugin Recovery ...");
        File recoveryDir = new File(recoveryDirName);
        try {
          // A failure to create the directory is logged and listing still proceeds.
          IO.mkdirs(recoveryDir);
        } catch (IOException e) {
          log.error("Error create msgDir!", e);
        }
        List<File> recoveryFiles = IO.listFiles(recoveryDir);
        for (File recoveryFile : recoveryFiles)
        {
          try
          {
            log.info("Recovering from plugin with file : " + recoveryFile);
            SaOutgoingMsg msg = getSaOutgoingMsgFromRecoveryFile(dialogueStore, recoveryFile);
            if (msg != null)
            {
              messageSender.sendMessage(msg);
            }
          }
          catch (Exception e) {
            log.error("Plugin Recovery Error", e);
          }
          finally
          {
            // Each file is deleted whatever the outcome, so a file that fails to load or send is
            // not tried again.
            recoveryFile.delete();
          }
        }
      }

      /**
       * Builds a message from one serialized recovery object; returns null when it cannot be read
       * or its dialogue is no longer in the store.
       */
      private SaOutgoingMsg getSaOutgoingMsgFromRecoveryFile(SaDialogueStore dialogueStore, File recoveryFile)
        throws IOException
      {
        SaOutgoingMsg result = null;

        PluginRecoveryObject pro = null;
        try {
          InputStream input = IO.openInput(recoveryFile);
          ObjectInputStream objStream;
          try {
            objStream = new ObjectInputStream(input);
          } catch (IOException e) {
            // Closes the raw input itself, because the object stream that would own it was never
            // created.
            input.close();
            throw e;
          }
          try {
            pro = (PluginRecoveryObject)objStream.readObject();
          }
          finally
          {
            objStream.close();
          }
        }
        catch (Exception e)
        {
          // Deserialization errors are logged and leave the object null, so no message is built.
          log.error("Error trying to deserialize msgFile : " + recoveryFile.getAbsolutePath(), e);
        }

        if (pro != null)
        {
          UUID dialogueId = UUID.fromString(pro.getDialogueId());
          //Check to make sure we can get this dialogue
          SaDialogue dialogue = dialogueStore.getDialogue(dialogueId);
          if(dialogue != null) {
            StatusCode[] codes = StatusCode.values();
            StatusCode code = null;
            // Matches the saved numeric status against each StatusCode's code; when none matches,
            // the code stays null.
            for (StatusCode curr : codes)
            {
              if (curr.getCode() == pro.getStatus())
              {
                code = curr;
                break;
              }
            }

            result = new SaOutgoingMsg(code, dialogue, pro.getType());
            
            // Null saved properties become an empty Properties, so the message always carries a
            // props entry.
            if (pro.getProperties() != null) {
                result.setProperty("props", pro.getProperties());
            } else {
            	result.setProperty("props", new Properties());
            }
          } else {
            log.error("No dialogue for plugin recovery found");
          }
        }

        return result;
      }

      /**
       * Null values are skipped, so an attribute already on the dialogue keeps its old value.
       */
      private void setMessagePropertyOnDialogue(SaIncomingMsg msg, SaDialogue dialogue, String name) {
        Serializable value = (Serializable)msg.getProperty(name);
        if (value != null) {
            dialogue.setAttribute(name, value);
        }
       }

    /**
     * Called from pooled tasks; send failures are only logged so the worker thread survives.
     */
    private void sendError(Throwable t, String message, SaIncomingMsg msg, SaDialogue dialogue) {
        log.error(message, t);
        try {
            SaOutgoingMsg outgoingMsg = new SaOutgoingMsg(StatusCode.INTERNAL_SERVER_ERROR,
                    dialogue, "error");
            getMessageSender().sendMessage(outgoingMsg);
        } catch(Throwable t2) {
            log.error("Sending error to client failed", t2);
        }
    }


    @Override
    public synchronized void start() throws Exception {
       // Recovery runs only on the transition from stopped to started; the method is synchronized
       // so concurrent starts cannot both replay.
       if (!started) {
           started = true;
           doPluginRecovery(this.getMessageSender(), this.getDialogueStore());
       }
    }


    @Override
    public synchronized boolean isStarted() {
        return started;
    }


    /**
     * Lists every entry except names ending in .props, in any letter case; listFiles gives null
     * when the path is not a readable directory.
     */
    public File[] getLogFiles(File tempDir) {
        FilenameFilter filter = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                String lowercaseName = name.toLowerCase();
                if (lowercaseName.endsWith(".props")) {
                    return false;
                } else {
                    return true;
                }
            }

        };
        return tempDir.listFiles(filter);
    }


    @Override
    public synchronized void stop() {
        // Clearing the flag lets a later start() run recovery again.
        this.started = false;

    }



}
