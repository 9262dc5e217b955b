/*
 * Asks the server to turn log streaming on or off for one command. toMessage puts only the boolean
 * into a SetCommandLogStreamingModeMessage.
 */
package com.torrotix.air.devilfish.agentcomm.api;

import com.torrotix.air.devilfish.agentcomm.proto.http.SetCommandLogStreamingModeMessage;

import java.util.UUID;

/**
 * Switches log streaming of a command on or off.
 */
public class SetLogStreamingModeRequest extends AgentApiRequest {
    private UUID commandId;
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

    // HELPERS

    SetCommandLogStreamingModeMessage toMessage() {
        // The command id is not part of the message. logStreamingMode defaults to false when it is
        // never set, so an untouched request sends false.
        SetCommandLogStreamingModeMessage msg = new SetCommandLogStreamingModeMessage();
        msg.setLogStreamingMode(logStreamingMode);
        return msg;
    }
}
