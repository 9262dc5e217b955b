/*
 * Picks how a command's step runs and wraps it in a CommandController for the state machine to
 * drive. Commands whose plugin id equals the internal constant get an InternalCommand built from
 * the plugin id, version, hash and step name, and it executes inside the controller's run. Every
 * other command gets a child process from ChildProcessFactory. The internal controller reports its
 * outcome to the state machine itself and releases awaitTermination through a one-count latch. The
 * external controller hands run, terminate and awaitTermination straight to the child process.
 */
package com.torrotix.air.agent.cmd;

import com.torrotix.air.agent.cmd.external.ExternalCommandFactory;
import com.torrotix.air.agent.cmd.internal.InternalCommand;
import com.torrotix.air.agent.cmd.internal.InternalCommandFactory;
import com.torrotix.air.devilfish.agentcomm.InternalStepConstants;
import com.torrotix.air.devilfish.agentcomm.proto.http.AgentCommandMessage;
import com.torrotix.air.devilfish.agentcomm.proto.http.CommandOutcome;
import com.torrotix.air.plugin_command.runtime.ShellHelper;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;

import org.apache.log4j.Logger;

/**
 * Makes the controller of a command: an agent-internal task (plugin id ".internal", the step name
 * naming the task) runs in the agent; any other command is a plugin step run as a child process.
 */
public class CommandControllerFactory {
    private static final Logger log = Logger.getLogger(CommandControllerFactory.class);

    private final ChildProcessFactory childProcessFactory;
    private final InternalCommandFactory internalCommandFactory;

    public CommandControllerFactory(ExternalCommandFactory externalCommandFactory, ShellHelper shellHelper,
            InternalCommandFactory internalCommandFactory) {
        this.childProcessFactory = new ChildProcessFactory(externalCommandFactory, shellHelper);
        this.internalCommandFactory = Objects.requireNonNull(internalCommandFactory);
    }

    /**
     * logDir is used only on the child-process path. The state machine goes to either controller.
     */
    CommandController create(CommandStateMachine csm, AgentCommandMessage command, File logDir) {
        // Calling equals on the constant keeps a null plugin id on the child-process path instead
        // of throwing.
        if (InternalStepConstants.INTERNAL.equals(command.getPluginId())) {
            InternalCommand internal = internalCommandFactory.create(command.getPluginId(), command.getPluginVer(),
                    command.getPluginHash(), command.getStepName());
            return new InternalCommandController(csm, command, internal);
        }
        return new ExternalCommandController(childProcessFactory.createChildProcess(csm, command, logDir));
    }

    /**
     * The child process gets the state machine when it is created. This wrapper only delegates and
     * marks the command as a workflow step.
     */
    static class ExternalCommandController implements CommandController {
        private final ChildProcess childProcess;

        ExternalCommandController(ChildProcess childProcess) {
            this.childProcess = childProcess;
        }

        @Override
        public void run() {
            childProcess.run();
        }

        @Override
        public void terminate() {
            childProcess.terminate();
        }

        @Override
        public void awaitTermination() throws InterruptedException {
            childProcess.awaitTermination();
        }

        @Override
        public boolean isWorkflowStep() {
            return true;
        }
    }

    static class InternalCommandController implements CommandController {
        private final CommandStateMachine csm;
        private final AgentCommandMessage command;
        private final InternalCommand internal;
        /**
         * Counted down once, after run has reported to the state machine. awaitTermination
         * therefore returns only after a call to run has finished.
         */
        private final CountDownLatch done = new CountDownLatch(1);

        InternalCommandController(CommandStateMachine csm, AgentCommandMessage command, InternalCommand internal) {
            this.csm = Objects.requireNonNull(csm);
            this.command = Objects.requireNonNull(command);
            this.internal = Objects.requireNonNull(internal);
        }

        @Override
        public void run() {
            Map<String, String> outputProps = new HashMap<String, String>();
            CommandOutcome outcome;
            // Any Throwable from configure or execute, errors included, becomes a FAILURE with the
            // message under "Exception". String.valueOf turns a null message into the text "null".
            // On success outputProps stays empty.
            try {
                internal.configure(command);
                outcome = internal.execute();
            }
            catch (Throwable t) {
                log.error("Error running internal command: cmd=" + command.getId(), t);
                outputProps.put("Exception", String.valueOf(t.getMessage()));
                outcome = CommandOutcome.FAILURE;
            }
            // The latch is released in finally, so waiters are let go even when processComplete
            // throws.
            try {
                csm.processComplete(outcome, outputProps);
            }
            finally {
                done.countDown();
            }
        }

        @Override
        public void terminate() {
            // Only forwards the request. The task decides whether to stop, and run still reports
            // whatever outcome execute returns.
            internal.abort();
        }

        @Override
        public void awaitTermination() throws InterruptedException {
            done.await();
        }

        @Override
        public boolean isWorkflowStep() {
            return false;
        }
    }
}
