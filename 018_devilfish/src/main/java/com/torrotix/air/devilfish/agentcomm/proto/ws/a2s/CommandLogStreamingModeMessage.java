/*
 * WebSocket message that turns log streaming of one command on or off.
 */
package com.torrotix.air.devilfish.agentcomm.proto.ws.a2s;

import java.util.UUID;

/**
 * Server switches log streaming of a command on or off.
 */
public class CommandLogStreamingModeMessage extends AgentMessage {
    /**
     * Unlike the HTTP body SetCommandLogStreamingModeMessage, this message names the command
     * itself through commandId.
     */
    private UUID commandId;
    /**
     * Reads false when unset.
     */
    private boolean logStreamingMode;

    public UUID getCommandId() {
        return commandId;
    }

    public void setCommandId(UUID commandId) {
        this.commandId = commandId;
    }

    public boolean isLogStreamingMode() {
        return logStreamingMode;
    }

    public void setLogStreamingMode(boolean logStreamingMode) {
        this.logStreamingMode = logStreamingMode;
    }
}
