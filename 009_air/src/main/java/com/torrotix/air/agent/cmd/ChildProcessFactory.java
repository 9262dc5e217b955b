/*
 * Builds ChildProcess instances that share one RunnableAgentCommandFactory and one ShellHelper,
 * and gives each a new StepExecutionInfo built from the command id.
 */
package com.torrotix.air.agent.cmd;

import com.torrotix.air.devilfish.agentcomm.proto.http.AgentCommandMessage;
import com.torrotix.air.devilfish.cmd.RunnableAgentCommandFactory;
import com.torrotix.air.plugin_command.runtime.ShellHelper;
import com.torrotix.air.plugin_command.runtime.StepExecutionInfo;

import java.io.File;

public class ChildProcessFactory {
    // **********************************************************************
    // Instance data
    // **********************************************************************
    // reference to collaborators
    private final RunnableAgentCommandFactory racFactory;
    private final ShellHelper shellHelper;


    // **********************************************************************
    // Constructors
    // **********************************************************************

    public ChildProcessFactory(RunnableAgentCommandFactory racFactory, ShellHelper shellHelper) {
        this.racFactory = racFactory;
        // getClass throws NullPointerException on null, so a missing collaborator fails here
        // instead of when a child process is created or run.
        racFactory.getClass(); // implicit null check

        this.shellHelper = shellHelper;
        shellHelper.getClass(); // implicit null check
    }

    // **********************************************************************
    // Public methods
    // **********************************************************************

    public ChildProcess createChildProcess(CommandStateMachine csm, AgentCommandMessage command, File logDir) {
        // A new StepExecutionInfo per call keeps abort and termination state separate for each
        // child process; command.getId() is called first, so a null command throws before
        // ChildProcess's own null checks.
        return new ChildProcess(csm, command, racFactory, shellHelper, logDir, new StepExecutionInfo(command.getId()));
    }

}
