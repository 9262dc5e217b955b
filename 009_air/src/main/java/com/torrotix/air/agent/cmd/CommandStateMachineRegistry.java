package com.torrotix.air.agent.cmd;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The command state machines that are running, by command id.
 */
public class CommandStateMachineRegistry {
    private final Map<UUID, CommandStateMachine> machines = new ConcurrentHashMap<UUID, CommandStateMachine>();

    public CommandStateMachineRegistry() {
    }

    CommandStateMachine get(UUID id) {
        return machines.get(id);
    }

    /** @return false when a machine for the command is already registered */
    boolean register(CommandStateMachine csm) {
        return machines.putIfAbsent(csm.getId(), csm) == null;
    }

    void unregister(CommandStateMachine csm) {
        machines.remove(csm.getId(), csm);
    }
}
