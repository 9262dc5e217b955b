package com.torrotix.air.plugin_command;

import java.io.Serializable;
import java.util.Properties;

/**
 * The state of a step run that the message-queue agent saved in its recovery folder (one serialized
 * object a file): the dialogue (command) id, the status code and type of the answer to resend, and
 * the output properties.
 */
public class PluginRecoveryObject implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String dialogueId;
    private final int status;
    private final String type;
    private final Properties properties;

    public PluginRecoveryObject(String dialogueId, int status, String type, Properties properties) {
        this.dialogueId = dialogueId;
        this.status = status;
        this.type = type;
        this.properties = properties;
    }

    public String getDialogueId() {
        return dialogueId;
    }

    public int getStatus() {
        return status;
    }

    public String getType() {
        return type;
    }

    public Properties getProperties() {
        return properties;
    }
}
