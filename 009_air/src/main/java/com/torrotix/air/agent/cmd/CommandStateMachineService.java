package com.torrotix.air.agent.cmd;

import com.torrotix.air.devilfish.agentcomm.AgentId;
import com.torrotix.air.devilfish.agentcomm.api.ApiClient;
import com.torrotix.air.devilfish.agentcomm.proto.http.CommandState;

import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ExecutorService;

import org.apache.log4j.Logger;

/**
 * Hands the server's command states to the commands' state machines, starting a machine (on the
 * state machine pool) for a command the agent does not run yet.
 */
public class CommandStateMachineService {
    private static final Logger log = Logger.getLogger(CommandStateMachineService.class);

    private final AgentId agentId;
    private final CommandStateMachineFactory factory;
    private final ExecutorService csmPool;
    private final ExecutorService commPool;
    private final ApiClient apiClient;

    public CommandStateMachineService(AgentId agentId, CommandStateMachineFactory factory, ExecutorService csmPool,
            ExecutorService commPool, ApiClient apiClient) {
        this.agentId = Objects.requireNonNull(agentId);
        this.factory = Objects.requireNonNull(factory);
        this.csmPool = Objects.requireNonNull(csmPool);
        this.commPool = Objects.requireNonNull(commPool);
        this.apiClient = Objects.requireNonNull(apiClient);
    }

    /**
     * A command is in a new state on the server. A command already finished there (logs uploaded
     * or canceled) that the agent does not run is left alone.
     *
     * @param recoveryObject the prior agent's result of the step, or null
     */
    public synchronized void updateStateMachine(UUID id, CommandState state, int version,
            LegacyRecoveryObject recoveryObject) {
        CommandStateMachine csm = factory.lookup(id);
        if (csm == null) {
            if (state == null || state == CommandState.LOGS_UPLOADED || state == CommandState.CANCELED) {
                return;
            }
            csm = factory.create(id, recoveryObject);
            csm.onCommandStateChange(state, version);
            csmPool.execute(csm);
        }
        else {
            csm.onCommandStateChange(state, version);
        }
    }

    /** Turns log streaming of a running command on or off. */
    public void setLogStreamingMode(UUID id, boolean logStreamingMode) {
        CommandStateMachine csm = factory.lookup(id);
        if (csm == null) {
            if (log.isDebugEnabled()) {
                log.debug(String.format("Log streaming mode for unknown command: agent=%s cmd=%s", agentId, id));
            }
            return;
        }
        csm.setLogStreamingMode(logStreamingMode);
        csm.runStateMachine();
    }
}
