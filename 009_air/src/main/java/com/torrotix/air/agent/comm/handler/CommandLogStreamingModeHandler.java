/*
 * Copies the command id and the on/off flag out of the server's message at construction. On run it
 * passes both to CommandStateMachineService.setLogStreamingMode. It keeps no other state and
 * catches nothing, so any exception from the service leaves run.
 */
package com.torrotix.air.agent.comm.handler;

import com.torrotix.air.agent.cmd.CommandStateMachineService;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.CommandLogStreamingModeMessage;

import java.util.Objects;
import java.util.UUID;

/**
 * Turns streaming of a running command's logs on or off.
 */
class CommandLogStreamingModeHandler implements Runnable {
    private final CommandStateMachineService service;
    private final UUID commandId;
    private final boolean logStreamingMode;

    CommandLogStreamingModeHandler(CommandStateMachineService service, CommandLogStreamingModeMessage msg) {
        this.service = Objects.requireNonNull(service);
        this.commandId = msg.getCommandId();
        this.logStreamingMode = msg.isLogStreamingMode();
    }

    @Override
    public void run() {
        service.setLogStreamingMode(commandId, logStreamingMode);
    }
}
