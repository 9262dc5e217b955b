/*
 * Keeps a concurrent map from command id to state machine. Registering a second machine with the
 * same id replaces the first.
 */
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

    void register(CommandStateMachine csm) {
        machines.put(csm.getId(), csm);
    }

    void unregister(CommandStateMachine csm) {
        // Removes the entry only while it still maps to this machine, so a finished machine cannot
        // evict a newer one.
        machines.remove(csm.getId(), csm);
    }
}
