/*
 * Runs one agent command and reports how it ended. run asks the factory for a
 * RunnableAgentCommand, executes it, turns its "Status" output property into a CommandOutcome and
 * passes that outcome with the output properties to the CommandStateMachine. The StepExecutionInfo
 * is shared with terminate and awaitTermination, which other threads may call: startRun decides
 * whether run proceeds, and endRun follows in a finally.
 */
package com.torrotix.air.agent.cmd;

import com.torrotix.air.devilfish.agentcomm.proto.http.AgentCommandMessage;
import com.torrotix.air.devilfish.agentcomm.proto.http.CommandOutcome;
import com.torrotix.air.devilfish.cmd.RunnableAgentCommand;
import com.torrotix.air.devilfish.cmd.RunnableAgentCommandFactory;
import com.torrotix.air.plugin_command.runtime.ShellHelper;
import com.torrotix.air.plugin_command.runtime.StepExecutionInfo;

import java.io.File;
import java.util.Collections;
import java.util.Map;

import org.apache.log4j.Logger;

class ChildProcess implements Runnable {
    // **********************************************************************
    // Class data
    // **********************************************************************

    private static final Logger log = Logger.getLogger(ChildProcess.class);

    // **********************************************************************
    // Instance data
    // **********************************************************************
    // References to collaborators
    private final CommandStateMachine csm;
    private final AgentCommandMessage command;
    private final RunnableAgentCommandFactory racFactory;
    private final StepExecutionInfo info;
    private final ShellHelper shellHelper;
    private final File logDir;

    // **********************************************************************
    // Constructors
    // **********************************************************************
    
    ChildProcess(CommandStateMachine csm, AgentCommandMessage command, RunnableAgentCommandFactory racFactory, ShellHelper shellHelper, File logDir, StepExecutionInfo info) {
        this.csm = csm;
        // getClass throws NullPointerException on a null argument, so a missing collaborator fails
        // at construction instead of later inside run.
        csm.getClass(); // implicit null check

        this.command = command;
        command.getClass(); // implicit null check
        
        this.racFactory = racFactory;
        racFactory.getClass(); // implicit null check
        
        this.shellHelper = shellHelper;
        shellHelper.getClass(); // implicit null check
        this.logDir = logDir;
        logDir.getClass(); // implicit null check
        this.info = info;
        info.getClass(); // implicit null check
    }

    // **********************************************************************
    // Package level methods
    // **********************************************************************

    void terminate() {
        // Aborts the shared info first, which run checks after creating the command, then asks the
        // shell helper to abort work for that same info.
        info.abort();
        shellHelper.abort(info);
    }

    /**
     * Waiting is delegated to info; once startRun succeeds, run's outer finally calls endRun on
     * this info on every exit path.
     */
    void awaitTermination() throws InterruptedException {
        info.awaitTermination();
    }

    // **********************************************************************
    // Runnable interface
    // **********************************************************************

    @Override
    public void run() {
        // When startRun returns false, nothing runs, no outcome is reported and endRun is not
        // called.
        if(!info.startRun()) {
            return;
        }
        try {
            Map<String, String> outputProps = null;
            try {
                RunnableAgentCommand rcmd = racFactory.create(command, info, logDir);
                // we may have aborted during creation, check here
                if (info.isAborted()) {
                    return;
                }
                rcmd.run();
                outputProps = rcmd.getOutputPropsMap();
            } catch (Throwable t) {
                // Any throwable, errors included, aborts the run and is logged instead of
                // rethrown, so an outcome is still reported.
                terminate();
                log.error("Error running command", t);
            } finally {
                if (outputProps == null) {
                    outputProps = Collections.emptyMap();
                }
                String status = outputProps.get("Status");
                CommandOutcome outcome;
                // Example: "success" gives SUCCESS, "plugin_task_cancelled" gives INCOMPLETE, and
                // a missing or any other status gives FAILURE.
                if("Success".equalsIgnoreCase(status)) {
                    outcome = CommandOutcome.SUCCESS;
                }
                else if("PLUGIN_TASK_CANCELLED".equalsIgnoreCase(status)) {
                    outcome = CommandOutcome.INCOMPLETE;
                }
                else {
                    outcome = CommandOutcome.FAILURE;
                }
                csm.processComplete(outcome, outputProps);
            }
        }
        finally  {
            info.endRun();
        }
    }
    
}
