package com.torrotix.air.devilfish.agentcomm.proto.http;

/**
 * The body of a log streaming mode change of a command.
 */
public class SetCommandLogStreamingModeMessage {
    private boolean logStreamingMode;

    public boolean isLogStreamingMode() {
        return logStreamingMode;
    }

    public void setLogStreamingMode(boolean logStreamingMode) {
        this.logStreamingMode = logStreamingMode;
    }
}
