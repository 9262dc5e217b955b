/*
 * Describes a slice of a command log to send: the file logContent and length bytes starting at
 * offset, for the command commandId. Every field is a plain mutable value that the caller sets
 * before the call.
 */
package com.torrotix.air.devilfish.agentcomm.api;

import java.io.File;
import java.util.UUID;

/**
 * Sends length bytes of a command log file from offset on.
 */
public class ExtendLogRequest extends AgentApiRequest {
    private UUID commandId;
    private File logContent;
    /**
     * For example, offset 100 with length 50 covers bytes 100 through 149 of the file.
     */
    private long offset;
    private long length;

    public UUID getCommandId() {
        return commandId;
    }

    public void setCommandId(UUID commandId) {
        this.commandId = commandId;
    }

    public File getLogContent() {
        return logContent;
    }

    public void setLogContent(File logContent) {
        this.logContent = logContent;
    }

    public long getOffset() {
        return offset;
    }

    public void setOffset(long offset) {
        this.offset = offset;
    }

    public long getLength() {
        return length;
    }

    public void setLength(long length) {
        this.length = length;
    }
}
