package com.torrotix.air.agent.cmd;

import com.torrotix.air.devilfish.agentcomm.AgentId;
import com.torrotix.air.devilfish.agentcomm.api.ApiClient;

import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ExecutorService;

/**
 * Makes and registers the state machine of a command; its step processes run on the process pool.
 */
public class CommandStateMachineFactory {
    private final AgentId agentId;
    private final ExecutorService processPool;
    private final CommandStateMachineRegistry registry;
    private final CommandControllerFactory controllerFactory;
    private final ApiClient apiClient;

    public CommandStateMachineFactory(AgentId agentId, ExecutorService processPool,
            CommandStateMachineRegistry registry, CommandControllerFactory controllerFactory, ApiClient apiClient) {
        this.agentId = Objects.requireNonNull(agentId);
        this.processPool = Objects.requireNonNull(processPool);
        this.registry = Objects.requireNonNull(registry);
        this.controllerFactory = Objects.requireNonNull(controllerFactory);
        this.apiClient = Objects.requireNonNull(apiClient);
    }

    /** The running state machine of the command, or null. */
    CommandStateMachine lookup(UUID id) {
        return registry.get(id);
    }

    /**
     * A new state machine for the command, registered until it ends.
     */
    CommandStateMachine create(UUID id, LegacyRecoveryObject recoveryObject) {
        CommandStateMachine csm = new CommandStateMachine(agentId, id, apiClient, controllerFactory, registry,
                processPool, recoveryObject);
        registry.register(csm);
        return csm;
    }
}
