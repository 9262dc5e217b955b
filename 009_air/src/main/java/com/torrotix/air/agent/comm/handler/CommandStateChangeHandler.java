/*
 * Captures the command id, new state and state version from the server's message when constructed,
 * then on run hands them to CommandStateMachineService.updateStateMachine, which does the actual
 * work.
 */
package com.torrotix.air.agent.comm.handler;

import com.torrotix.air.agent.cmd.CommandStateMachineService;
import com.torrotix.air.devilfish.agentcomm.proto.http.CommandState;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.CommandStateChangeMessage;

import java.util.Objects;
import java.util.UUID;

/**
 * A command changed state on the server (a new command is NEW): tells its state machine.
 */
class CommandStateChangeHandler implements Runnable {
    private final CommandStateMachineService service;
    private final UUID commandId;
    private final CommandState newState;
    private final int newStateVersion;

    CommandStateChangeHandler(CommandStateMachineService service, CommandStateChangeMessage msg) {
        this.service = Objects.requireNonNull(service);
        this.commandId = msg.getCommandId();
        this.newState = msg.getNewState();
        this.newStateVersion = msg.getNewStateVersion();
    }

    @Override
    public void run() {
        // The fourth argument is always null from this handler, and exceptions from the service
        // are not caught here.
        service.updateStateMachine(commandId, newState, newStateVersion, null);
    }
}
