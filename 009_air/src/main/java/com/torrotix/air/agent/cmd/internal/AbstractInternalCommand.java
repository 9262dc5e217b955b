package com.torrotix.air.agent.cmd.internal;

import com.torrotix.air.devilfish.agentcomm.proto.http.AgentCommandMessage;
import com.torrotix.air.devilfish.agentcomm.proto.http.CommandOutcome;

import java.util.UUID;

/**
 * Base of the internal commands: the outcome is SUCCESS unless doExecute sets another, or
 * INCOMPLETE when the command was aborted.
 */
public abstract class AbstractInternalCommand implements InternalCommand {
    private volatile UUID cmdId;
    private volatile CommandOutcome outcome;
    private volatile boolean aborted;

    @Override
    public final void configure(AgentCommandMessage command) {
        cmdId = command.getId();
        doConfigure(command);
    }

    @Override
    public final CommandOutcome execute() throws Exception {
        doExecute();
        if (outcome != null) {
            return outcome;
        }
        return aborted ? CommandOutcome.INCOMPLETE : CommandOutcome.SUCCESS;
    }

    @Override
    public final void abort() {
        if (beginAbort()) {
            aborted = true;
        }
    }

    protected abstract void doConfigure(AgentCommandMessage command);

    protected abstract void doExecute() throws Exception;

    /**
     * @return whether the command takes the abort (then isAborted() turns true)
     */
    public abstract boolean beginAbort();

    protected UUID getCmdId() {
        return cmdId;
    }

    protected boolean isAborted() {
        return aborted;
    }

    protected void setOutcome(CommandOutcome outcome) {
        this.outcome = outcome;
    }
}
