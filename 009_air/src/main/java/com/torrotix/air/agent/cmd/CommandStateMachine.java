package com.torrotix.air.agent.cmd;

import com.torrotix.air.devilfish.agentcomm.AgentId;
import com.torrotix.air.devilfish.agentcomm.api.ApiClient;
import com.torrotix.air.devilfish.agentcomm.api.ApiResult;
import com.torrotix.air.devilfish.agentcomm.api.ChangeStateRequest;
import com.torrotix.air.devilfish.agentcomm.api.ChangeStateResult;
import com.torrotix.air.devilfish.agentcomm.api.ExtendLogRequest;
import com.torrotix.air.devilfish.agentcomm.api.ExtendLogResult;
import com.torrotix.air.devilfish.agentcomm.api.GetCommandRequest;
import com.torrotix.air.devilfish.agentcomm.api.GetCommandResult;
import com.torrotix.air.devilfish.agentcomm.api.SetCommandOutcomeRequest;
import com.torrotix.air.devilfish.agentcomm.api.SetCommandOutcomeResult;
import com.torrotix.air.devilfish.agentcomm.api.UploadLogRequest;
import com.torrotix.air.devilfish.agentcomm.api.UploadLogResult;
import com.torrotix.air.devilfish.agentcomm.api.VersionedCommandState;
import com.torrotix.air.devilfish.agentcomm.proto.http.AgentCommandMessage;
import com.torrotix.air.devilfish.agentcomm.proto.http.CommandOutcome;
import com.torrotix.air.devilfish.agentcomm.proto.http.CommandState;
import com.torrotix.commons.util.IO;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * This class drives one command through its server states on a single thread. Other threads feed
 * it only through the queue and processComplete. It unregisters itself when run ends.
 */
class CommandStateMachine
    implements Runnable {
    private static final Logger log = Logger.getLogger(CommandStateMachine.class);

    static class CommandRemovedException
            extends RuntimeException {
        private static final long serialVersionUID = 1L;

        private final ApiResult<?> result;

        CommandRemovedException(ApiResult<?> result) {
            if (result == null) {
                throw new NullPointerException();
            }

            this.result = result;
        }

        public ApiResult<?> getResult() {
            return result;
        }
    }

    private static final String STEP_LOG_COMPLETE_PREFIX = "ucd-log-complete-";

    private final AgentId agentId;
    private final UUID id;
    /**
     * The queue is unbounded, so offer never rejects events from other threads.
     */
    private final BlockingQueue<StateChange> queue;
    private final CommandControllerFactory cmdControllerFactory;
    private final ApiClient client;
    private final CommandStateMachineRegistry csmRegistry;
    private final Executor executor;
    private final LegacyRecoveryObject recoveryObject;

    private final Map<String, StreamedLogFileState> name2state;
    private File logDirectory;
    private CommandState commandState;
    private int commandStateVersion;
    private int iteration;
    /**
     * These fields are volatile because the controller thread and other callers write them while
     * the loop thread reads them.
     */
    private volatile CommandOutcome outcome;
    private volatile Map<String, String> outputProperties;
    private volatile ProcessState processState;
    private volatile boolean logStreamingMode;
    /**
     * This field is read and written only on the loop thread.
     */
    private boolean logStreamingModePreviousState;
    private CommandController controller;
    private AgentCommandMessage command;
    /**
     * The start time is taken at construction, so the logged duration includes time spent waiting
     * before run starts.
     */
    private long start = System.nanoTime();
    private boolean workflowStep;

    public CommandStateMachine(
            AgentId agentId,
            UUID id, 
            ApiClient client,
            CommandControllerFactory cmdControllerFactory,
            CommandStateMachineRegistry csmRegistry,
            Executor executor,
            LegacyRecoveryObject recoveryObject) {
        super();

        this.agentId = agentId;
        if (agentId == null) {
            throw new NullPointerException();
        }

        this.id = id;
        if (id == null) {
            throw new NullPointerException();
        }

        this.cmdControllerFactory = cmdControllerFactory;
        if (cmdControllerFactory == null) {
            throw new NullPointerException();
        }

        this.client = client;
        if (client == null) {
            throw new NullPointerException();
        }

        this.csmRegistry = csmRegistry;
        if (csmRegistry == null) {
            throw new NullPointerException();
        }

        this.executor = executor;
        if (executor == null) {
            throw new NullPointerException();
        }

        // This is the one dependency allowed to be null. Null means there is no legacy recovery to
        // perform.
        this.recoveryObject = recoveryObject;

        this.queue = new LinkedBlockingQueue<StateChange>();
        this.processState = ProcessState.NONE;
        this.name2state = new HashMap<String, StreamedLogFileState>();

        log.info("Starting step: cmd=" + id);
    }

    public UUID getId() {
        return id;
    }

    /**
     * Signals the state machine to begin processing a command.
     */
    public void runStateMachine() {
        // A no-argument StateChange is internal. It bypasses the version check and re-runs the
        // current state.
        queue.offer(new StateChange());
    }

    /**
     * Event receiver for command state change events as sent by the agent socket.
     * 
     * @param update New state, may be null.
     * @param version New state version, may be equal to or less than the current version.
     */
    public void onCommandStateChange(CommandState update, int version) {
        queue.offer(new StateChange(update, version));
    }

    public boolean isLogStreamingMode() {
        return logStreamingMode;
    }

    public void setLogStreamingMode(boolean logStreamingMode) {
        this.logStreamingMode = logStreamingMode;
    }

    /**
     * Runs the state machine event processing loop.
     * 
     * Protocol:
     * <li>Interpreter waits for an event on the event queue (or 5 seconds
     *     if in log streaming mode and the command is running).
     * <li>If log streaming mode:
     *     <li>If no event received or previous state, stream logs and continue
     *         event processing.
     *     <li>Otherwise, process event.
     * <li>If no events to this point, then next state is current state.
     * <li>Interpreter uses current state and event (if applicable) to calculate the
     *     next state.
     * <li>Repeat until the command is canceled or its logs are uploaded.
     */
    @Override
    public void run() {
        Thread thread = Thread.currentThread();

        String savedThreadName = thread.getName();
        try {
            thread.setName(savedThreadName + ": cmd=" + id);

            startLegacyStepRecovery();

            for (;;) {
                StateChange sc;
                // Waiting is timed only while streaming and RUNNING, so that logs are pushed at
                // least every 5 seconds. In all other cases the thread blocks until an event
                // arrives.
                if (isLogStreamingMode() && commandState == CommandState.RUNNING) {
                    sc = queue.poll(5, TimeUnit.SECONDS);
                }
                else {
                    sc = queue.take();
                }

                //
                // If running log streaming mode and no event arrived (or streaming just
                // started), stream the logs. This logic will be run at least every 5 seconds
                // that the command is running if log streaming mode is specified.
                //
                if (logStreamingMode && (sc == null || !logStreamingModePreviousState)) {
                    logStreamingModePreviousState = logStreamingMode;
                    extendLogFiles();
                    continue;
                }

                //
                // Set new state from the event.
                //
                if (sc != null && !setCommandState(sc)) {
                    //
                    // Ignore stale events.
                    //
                    continue;
                }

                // This counts processed actions and is logged as "actions" in every message.
                iteration++;
                if (log.isDebugEnabled()) {
                    log.debug(String.format(
                            "Processing state: cmd=%s actions=%d cstate=%s:%d pstate=%s",
                            id, iteration, commandState, commandStateVersion, processState));
                }

                switch (commandState) {
                    case RUNNING:
                        switch (this.processState) {
                            case COMPLETE:
                                //
                                // Note: The response from this call could contain an updated task. This
                                // shouldn't change anything for this state.
                                //
                                VersionedCommandState nextState = setCommandOutcome();
                                if (nextState == null) {
                                    nextState = changeServerState(CommandState.DONE);
                                }

                                changeLocalState(nextState);
                                break;
                            case NONE:
                                //
                                // Process terminated without calling agent-complete, forced to complete
                                // the state machine.
                                //
                                this.outcome = CommandOutcome.FAILURE;
                                setOutputPropertiesForFatalError();
                                // The crash message is appended only when no log-complete marker
                                // exists. This keeps the annotation to one per step, even across
                                // restarts.
                                appendAgentCrashMessageToStepLog();

                                //
                                // Note: The response from this call could contain an updated workflow
                                // step.
                                //
                                nextState = setCommandOutcome();
                                if (nextState == null) {
                                    nextState = changeServerState(CommandState.DONE);
                                }

                                changeLocalState(nextState);
                                break;
                            case STARTED:
                                //
                                // Process still running; nothing to do.
                                //
                                continue;
                            default:
                                throw new RuntimeException(String.format(
                                        "unimplemented process state: cmd=%s actions=%d state=%s",
                                        id, iteration, processState));
                        }
                        break;
                    case NEW:
                        getCommand();
                        // The lock is held across runCommand and changeLocalState because
                        // processComplete takes the same lock. A process that finishes at once
                        // therefore cannot set COMPLETE before runCommand sets STARTED. Its event
                        // is also queued only after the internal RUNNING event.
                        synchronized (this) {
                            VersionedCommandState nextState = runCommand();
                            changeLocalState(nextState);
                        }
                        break;
                    case DONE:
                        // The upload must come before the delete, and LOGS_UPLOADED is requested
                        // only after both. An upload failure throws and skips the state change.
                        uploadLogs();
                        deleteLogs();
                        changeLocalState(changeServerState(CommandState.LOGS_UPLOADED));
                        break;
                    case CANCELING:
                        // The process is stopped before uploading, so the uploaded logs are final
                        // and no longer being written.
                        destroyCommandProcess();
                        uploadLogs();
                        deleteLogs();
                        changeLocalState(changeServerState(CommandState.CANCELED));
                        break;
                    case LOGS_UPLOADED:
                    case CANCELED:
                        // Only these terminal states return normally from the loop.
                        completeLegacyStepRecovery();
                        return;
                    default:
                        throw new RuntimeException(String.format(
                                "unimplemented command state: cmd=%s actions=%d state=%s",
                                id, iteration, commandState));
                }
            }
        }
        catch (Throwable t) {
            // Any failure ends the machine, including interruption of take or poll and server
            // removal. The child process is killed and the logs are deleted in both cases.
            try {
                if (t instanceof CommandRemovedException) {
                    log.info(String.format("Aborting command: canceled by server: cmd=%s actions=%d",
                            id, iteration));
                    if (log.isDebugEnabled()) {
                        ApiResult<?> result = ((CommandRemovedException) t).getResult();
                        if (result.getErrorMessage() != null) {
                            result.getErrorMessage().getMessage();
                            log.debug(String.format(
                                    "Command not found: cmd=%s actions=%d msg={%s}",
                                    id, iteration, result.getErrorMessage().getMessage()), t);
                        }
                    }
                }
                else {
                    log.error(String.format("Command state machine failed: cmd=%s actions=%d",
                            id, iteration), t);
                }
            }
            finally {
                cleanupOnEarlyExit();
            }
        }
        finally {
            // The nested finally blocks make sure unregistering and restoring the thread name
            // still happen if the timing log throws.
            try {
                long end = System.nanoTime();
                log.info(String.format("Step complete: cmd=%s actions=%d duration=%.9f",
                        id, iteration, (end - start) / 1e9));
            }
            finally {
                try {
                    csmRegistry.unregister(this);
                }
                finally {
                    thread.setName(savedThreadName);
                }
            }
        }
    }

    /**
     * Receiver for step execution completion. This callback acquires the
     * lock before notifying the state machine that it is complete.
     * 
     * @param outcome Command step outcome.
     * @param outputProperties Command step output properties, may be null.
     */
    void processComplete(CommandOutcome outcome, Map<String, String> outputProperties) {
        this.outcome = outcome;
        this.outputProperties = outputProperties;

        // The marker is written before processState becomes COMPLETE. Because of this, a completed
        // step is never annotated with the crash message.
        setStepLogComplete();

        synchronized (this) {
            this.processState = ProcessState.COMPLETE;
            runStateMachine();
        }
    }

    /*
     * Used to bypass crash workflow if we're booted into the middle of a step.  This is
     * specific to a prior agent implementation.
     */
    void startLegacyStepRecovery() {
        // On recovery, the step is treated as a successful completion. The first RUNNING pass then
        // reports the outcome instead of taking the crash path.
        if (recoveryObject != null) {
            log.info(String.format("Recovering step after agent restart: cmd=%s actions=%d",
                    id, iteration));

            this.outcome = CommandOutcome.SUCCESS;
            this.outputProperties = this.recoveryObject.getOutputProperties();
            this.processState = ProcessState.COMPLETE;
            setStepLogComplete();
        }
    }

    /*
     * Used to inform prior agent implementation that a step has been complete.
     */
    void completeLegacyStepRecovery() {
        if (recoveryObject != null) {
            recoveryObject.recoveryComplete();
        }
    }

    /*
     * Called when state machine exits outside of the DONE -> LOGS_UPLOADED state.
     */
    void cleanupOnEarlyExit() {
        // Each cleanup step has its own try, so a failure in one does not skip the other. Errors
        // are logged and never rethrown, which keeps the original failure path intact.
        try {
            destroyCommandProcess();
        }
        catch (Throwable t) {
            log.error(String.format("Error cleaning up child process: cmd=%s actions=%d",
                    id, iteration), t);
        }
        try {
            deleteLogs();
        }
        catch (Throwable t) {
            log.error(String.format("Error cleaning up logs: cmd=%s actions=%d", id, iteration), t);
        }
    }

    /**
     * Uploads log files to the UCD server.
     * 
     * @throws Exception Communications issue uploading logs.
     */
    void uploadLogs()
            throws Exception {

        File logDirectory = getLogDirectory();
        if (log.isDebugEnabled()) {
            log.debug(String.format("Uploading log files: cmd=%s actions=%d dir={%s}",
                    id, iteration, logDirectory.getAbsolutePath()));
        }

        List<File> files = getLogFiles();
        for (File file : files) {
            UploadLogRequest request = new UploadLogRequest();
            request.setAgentId(agentId);
            request.setCommandId(id);
            request.setLogContent(file);

            UploadLogResult result = client.uploadLog(request);
            if (result.isSuccess()) {
                if (log.isDebugEnabled()) {
                    log.debug(String.format("Log file upload complete: cmd=%s actions=%d file={%s}",
                            id, iteration, file.getAbsolutePath()));
                }
            }
            else if (result.isNotFound()) {
                throw new CommandRemovedException(result);
            }
            else {
                String message = null;
                if (result.getErrorMessage() != null) {
                    message = result.getErrorMessage().getMessage();
                }
                throw new RuntimeException(String.format(
                        "HTTP call failed: cmd=%s actions=%d msg={%s}", id, iteration, message));
            }
        }
    }

    /**
     * Returns a list of non-zero length files in the command directory
     * that don't end with ".props".
     */
    List<File> getLogFiles() {
        File logDirectory = getLogDirectory();
        List<File> result = new ArrayList<File>();
        File[] files = logDirectory.listFiles();
        if (files != null) {
            for (File file : files) {
                // Zero-length files are skipped, and so are ".props" files, which include the
                // log-complete marker. Locale.US keeps the lowercase suffix check independent of
                // the default locale.
                if (file.isFile() && file.length() > 0 && !file.getName().toLowerCase(Locale.US).endsWith(".props")) {
                    result.add(file);
                }
            }
        }

        return result;
    }

    /**
     * Deletes the command directory and all files and sub-directories within. If
     * the file is not successfully deleted, log the error but do not throw.
     */
    synchronized void deleteLogs() {
        File logDirectory = getLogDirectory();
        if (log.isDebugEnabled()) {
            log.debug(String.format("Deleting command log directory: cmd=%s actions=%d dir={%s}",
                    id, iteration, logDirectory.getAbsolutePath()));
        }

        try {
            IO.delete(logDirectory);
        }
        catch (IOException e) {
            log.error(String.format("Error deleting command log directory: cmd=%s actions=%d dir={%s}",
                    id, iteration, logDirectory.getAbsolutePath()), e);
        }
    }

    /**
     * Invoked by the event interpreter to stop executing the step.
     * 
     * @throws InterruptedException
     */
    void destroyCommandProcess()
            throws InterruptedException {
        // The field is cleared before terminating, so a second call does nothing. This happens
        // when cleanupOnEarlyExit runs after CANCELING has already destroyed the process.
        CommandController c = controller;
        controller = null;
        if (c != null) {
            c.terminate();
            c.awaitTermination();
        }
    }

    /**
     * Runs the command and returns its next state.
     * 
     * @throws Exception
     */
    VersionedCommandState runCommand()
        throws Exception {

        // If the server already moved the command past NEW, no process is started and the server
        // state is returned as is.
        CommandState state = command.getState();
        int version = command.getStateVersion();
        if (state != CommandState.NEW) {
            return new VersionedCommandState(state, version);
        }

        File logDirectory = getLogDirectory();
        // The controller is given this machine so it can report completion through
        // processComplete.
        controller = cmdControllerFactory.create(this, command, logDirectory);
        workflowStep = controller.isWorkflowStep();

        VersionedCommandState runningState;
        synchronized (this) {
            // The process is started and marked STARTED under the lock. Without it, an early
            // processComplete could have its COMPLETE overwritten by STARTED, and the loop would
            // wait forever.
            executor.execute(controller);
            processState = ProcessState.STARTED;

            runningState = changeServerState(CommandState.RUNNING);
        }

        return runningState;
    }

    /**
     * Returns a directory used for log storage.
     * 
     * @return A directory in java.io.tmpdir.
     */
    File getLogDirectory() {
        // The directory is created lazily and fixed per command as tmpdir/logs-<id>. It is not
        // created on disk here.
        if (logDirectory == null) {
            File tmpDir = new File(System.getProperty("java.io.tmpdir"));
            File logDir = new File(tmpDir, "logs-" + id).getAbsoluteFile();
            this.logDirectory = logDir;
        }

        return this.logDirectory;
    }

    /**
     * Retrieves a command from the UCD server. The retrieved command
     * is stored locally.
     * 
     * @throws Exception Communications error when retrieving command.
     */
    void getCommand()
            throws Exception {

        GetCommandRequest request = new GetCommandRequest();
        request.setAgentId(agentId);
        request.setCommandId(id);

        if (log.isDebugEnabled()) {
            log.debug(String.format("HTTP: get command: cmd=%s actions=%d", id, iteration));
        }

        GetCommandResult result = client.getCommand(request);
        if (log.isDebugEnabled()) {
            log.debug(String.format("HTTP: get command result: cmd=%s actions=%d status=%d",
                    id, iteration, result.getStatus()));
        }

        if (result.isSuccess()) {
            command = result.getCommand();
            // Streaming mode comes from the fetched command, so it only takes effect once the
            // command is loaded.
            setLogStreamingMode(command.isLogStreamingMode());
            return;
        }
        else if (result.isNotFound()) {
            throw new CommandRemovedException(result);
        }
        else {
            String message = null;
            if (result.getErrorMessage() != null) {
                message = result.getErrorMessage().getMessage();
            }
            throw new RuntimeException(String.format(
                    "HTTP call failed: cmd=%s actions=%d msg={%s}", id, iteration, message));
        }
    }

    /**
     * Sets a step outcome on the server.
     * 
     * @return null on success, or the server's actual command state on conflict.
     * @throws Exception Communications error setting step outcome.
     */
    VersionedCommandState setCommandOutcome()
        throws Exception {

        SetCommandOutcomeRequest request = new SetCommandOutcomeRequest();
        request.setAgentId(agentId);
        request.setCommandId(id);
        // The server applies the outcome only if its state still matches this expected state and
        // version.
        request.setExpectedState(new VersionedCommandState(commandState, commandStateVersion));
        request.setOutcome(outcome);
        request.setOutputProperties(outputProperties);
        request.setSecureOutputProperties(getSecureProperties());

        if (log.isDebugEnabled()) {
            log.debug(String.format(
                    "HTTP: set outcome: cmd=%s actions=%d outcome=%s", id, iteration, outcome));
        }

        SetCommandOutcomeResult result = client.setCommandOutcome(request);
        if (log.isDebugEnabled()) {
            log.debug(String.format("HTTP: set outcome result: cmd=%s actions=%d status=%d",
                    id, iteration, result.getStatus()));
        }

        if (result.isSuccess()) {
            return null;
        }
        if (result.isNotFound()) {
            throw new CommandRemovedException(result);
        }
        else if (result.isConflict()) {
            // A conflict returns the server's state rather than null. The caller then skips its
            // own change to DONE.
            return result.getActualState();
        }
        else {
            String message = null;
            if (result.getErrorMessage() != null) {
                message = result.getErrorMessage().getMessage();
            }
            throw new RuntimeException(String.format(
                    "HTTP call failed: cmd=%s actions=%d msg={%s}", id, iteration, message));
        }
    }

    /**
     * Attempts to change the state of a step on the server.
     * 
     * @param update New state requested.
     * @throws Exception Communications error setting command state.
     */
    VersionedCommandState changeServerState(CommandState update)
            throws Exception {

        ChangeStateRequest request = new ChangeStateRequest();
        request.setAgentId(agentId);
        request.setCommandId(id);
        request.setExpectState(new VersionedCommandState(commandState, commandStateVersion));
        request.setUpdateState(update);

        if (log.isDebugEnabled()) {
            log.debug(String.format(
                    "HTTP: set state: cmd=%s actions=%d expect=%s update=%s",
                    id, iteration, request.getExpectState(), update));
        }

        ChangeStateResult result = client.changeState(request);

        if (log.isDebugEnabled()) {
            log.debug(String.format("HTTP: set state result: cmd=%s actions=%d status=%d",
                    id, iteration, result.getStatus()));
        }

        if (result.isSuccess()) {
            if (update == CommandState.DONE && workflowStep) {
                log.info("Process workflow resumed: cmd=" + id);
            }
            // On success, the returned state is adopted locally by the caller through
            // changeLocalState.
            return result.getActualState();
        }
        if (result.isNotFound()) {
            throw new CommandRemovedException(result);
        }
        if (result.isConflict()) {
            return result.getActualState();
        }

        String message = null;
        if (result.getErrorMessage() != null) {
            message = result.getErrorMessage().getMessage();
        }
        throw new RuntimeException(String.format(
                "HTTP call failed: cmd=%s actions=%d msg={%s}", id, iteration, message));
    }

    void changeLocalState(VersionedCommandState newState) {
        if (log.isDebugEnabled()) {
            log.debug(String.format(
                    "Set local state: cmd=%s actions=%d state=%s",
                    id, iteration, newState));
        }

        // The result of setCommandState is ignored. If the server state is older than the local
        // one, it is dropped, but the internal event still makes the loop re-run the current
        // state.
        this.setCommandState(new StateChange(newState.getState(), newState.getVersion()));
        this.runStateMachine();
    }

    /**
     * Set local command state from the specified state change.  State will not be set if
     * this event is older than the current state.
     * 
     * Ex.
     * Current: v0 RUNNING
     * Events: none
     * Result: v0 RUNNING
     * 
     * Current: v0 RUNNING
     * Events: v1 DONE
     * Result: v1 DONE
     * 
     * Current: v0 RUNNING
     * Events: v2 CANCELING, v1 DONE
     * Result: v2 CANCELING
     * 
     * @param change State change to apply.
     * @return true if the change was applied or is internal, false if it was discarded.
     */
    boolean setCommandState(StateChange change) {
        // An internal change comes from the no-argument StateChange. It only wakes the loop to
        // re-run the current state, so there is nothing to compare.
        if (change.isInternalChange()) {
            //
            // Internal state changes are not guarded.
            //
            return true;
        }

        CommandState update = change.getUpdate();
        int updateVersion = change.getUpdateVersion();
        // Equal versions are accepted, so a repeated event is applied again. Only strictly older
        // versions are dropped. For example, if the current state is v2 CANCELING and a late v1
        // DONE arrives, the v1 is discarded.
        if (commandStateVersion <= updateVersion) {
            if (log.isDebugEnabled()) {
                log.debug(String.format(
                        "Set local state: cmd=%s actions=%d current=%s:%d update=%s:%d",
                        id, iteration, commandState, commandStateVersion, update, updateVersion));
            }

            commandState = update;
            commandStateVersion = updateVersion;
            return true;
        }

        if (log.isDebugEnabled()) {
            log.debug(String.format(
                    "Discarding local state change: cmd=%s actions=%d current=%s update=%s",
                    id, iteration, commandState, update));
        }

        return false;
    }

    /**
     * Sends any data appended to the log files since the last call to the server.
     */
    void extendLogFiles()
            throws Exception {

        List<StreamedLogFileState> forExtension = new ArrayList<StreamedLogFileState>();

        List<File> files = getLogFiles();
        for (File file : files) {
            // State is keyed by file name and kept across calls, so offsets survive between
            // streaming rounds.
            StreamedLogFileState state = name2state.get(file.getName());
            if (state == null) {
                state = new StreamedLogFileState(file);
                name2state.put(file.getName(), state);
            }

            long totalLength = file.length();
            // Only files that have grown since the last acknowledged offset are sent. A file whose
            // length is at or below the offset is skipped.
            if (totalLength > state.getOffset()) {
                //
                // File has additional data.
                //
                state.setTotalLength(totalLength);
                forExtension.add(state);
            }
        }

        for (StreamedLogFileState s : forExtension) {
            ExtendLogRequest request = new ExtendLogRequest();
            request.setAgentId(agentId);
            request.setCommandId(id);
            request.setLogContent(s.getFile());
            request.setOffset(s.getOffset());
            request.setLength(s.getLength());

            ExtendLogResult result = client.extendLog(request);
            if (result.isNotFound()) {
                throw new CommandRemovedException(result);
            }
            else if (!result.isSuccess()) {
                String message = null;
                if (result.getErrorMessage() != null) {
                    message = result.getErrorMessage().getMessage();
                }
                log.error(String.format("Extending log failed: cmd=%s actions=%d msg={%s}",
                        id, iteration, message));
            }
            else {
                s.extendOffsetByLength();
            }
        }
    }

    /**
     * Returns the set of output property names that have secure values
     * based on the secure values passed down with the command.
     * @return names of output properties considered to have secure values 
     */
    Set<String> getSecureProperties() {
        // With no properties, or no command fetched yet, no property can be secure.
        if (outputProperties == null || command == null) {
            return Collections.emptySet();
        }

        Set<String> secureValues = command.getSecureValues();
        if (secureValues == null || secureValues.isEmpty()) {
            return Collections.emptySet();
        }

        Set<String> secureProps = new HashSet<String>();
        for (Map.Entry<String, String> e : outputProperties.entrySet()) {
            String value = e.getValue();
            for (String s : secureValues) {
                // Matching is by substring, so a property whose value merely contains a secure
                // value is marked secure. An empty secure value is skipped because it would match
                // every property.
                if (!s.isEmpty() && value.contains(s)) {
                    secureProps.add(e.getKey());
                    break;
                }
            }
        }

        return secureProps;
    }

    /*
     * Sets output properties for fatal agent errors.
     */
    void setOutputPropertiesForFatalError() {
        // A fatal error keeps any properties the process already reported and only fills in
        // defaults when there are none.
        if (this.outputProperties == null) {
            Map<String, String> map = new HashMap<String, String>();
            map.put("exitCode", "1");
            map.put("Status", "Failure");
            this.outputProperties = map;
        }
    }

    /*
     * Modifies stdout log to indicate fatal step error.
     */
    void appendAgentCrashMessageToStepLog() {
        if (isStepLogComplete()) {
            return;
        }

        File outputLogFile = new File(getLogDirectory(), "stdOut.txt").getAbsoluteFile();

        try {
            // The directory may not exist yet or may have been deleted, so it is created before
            // appending.
            outputLogFile.getParentFile().mkdirs();
            FileOutputStream out = new FileOutputStream(outputLogFile, true);
            try {
                String msg = String.format(""
                        + "%n"
                        + "================================================================================"
                        + "%n"
                        + "Step ended prematurely because of agent crash"
                        + "%n");
                out.write(msg.getBytes(IO.utf8()));
            }
            finally {
                out.close();
            }
        }
        catch (IOException e) {
            log.error(String.format(
                    "Failure while annotating output log: cmd=%s actions=%d path={%s}",
                    id, iteration, outputLogFile.getAbsolutePath()), e);
        }

        // The marker is set even if the write failed, so the annotation is attempted only once.
        setStepLogComplete();
    }

    /**
     * Creates a marker file indicating that the step output log is complete,
     * so no further annotation of the log is needed.
     */
    void setStepLogComplete() {
        File marker = getStepLogCompleteMarkerFile();
        try {
            marker.getParentFile().mkdirs();
            // An existing marker leaves createNewFile with nothing to do. A failure is only logged
            // at debug level and makes the annotation run again later.
            marker.createNewFile();
        }
        catch (IOException e) {
            if (log.isDebugEnabled()) {
                log.debug(String.format("Failure creating log file completion marker: "
                        + "cmd=%s actions=%d path={%s}", id, iteration, marker.getAbsolutePath()), e);
            }
        }
    }

    boolean isStepLogComplete() {
        return getStepLogCompleteMarkerFile().isFile();
    }

    File getStepLogCompleteMarkerFile() {
        // The ".props" suffix keeps the marker out of getLogFiles, so it is never uploaded or
        // streamed.
        return new File(getLogDirectory(), STEP_LOG_COMPLETE_PREFIX + id.toString() + ".props")
                .getAbsoluteFile();
    }

    /**
     * Maintains the offset and length of a log file under transfer.
     */
    class StreamedLogFileState {
        final File file;
        long offset;
        long totalLength;

        StreamedLogFileState(File file) {
            this.file = file;
        }

        File getFile() {
            return file;
        }

        long getOffset() {
            return offset;
        }

        void extendOffsetByLength() {
            offset += getLength();
        }

        void setTotalLength(long totalLength) {
            this.totalLength = totalLength;
        }

        long getLength() {
            return totalLength - offset;
        }
    }
}
