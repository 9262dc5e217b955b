/*
 * Names a command and the log file to upload for it. Unlike ExtendLogRequest it has no offset or
 * length, so the whole file is sent.
 */
package com.torrotix.air.devilfish.agentcomm.api;

import java.io.File;
import java.util.UUID;

/**
 * Uploads a whole command log file.
 */
public class UploadLogRequest extends AgentApiRequest {
    private UUID commandId;
    private File logContent;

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
}
