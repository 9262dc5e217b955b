package com.torrotix.air.devilfish.agentcomm.proto.ws.a2s;

import org.codehaus.jettison.json.JSONObject;

/**
 * A message of a type this side does not know, kept whole so it can be written back.
 */
public class UnknownAgentMessage extends AgentMessage {
    private String type;
    private JSONObject message;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public JSONObject getMessage() {
        return message;
    }

    public void setMessage(JSONObject message) {
        this.message = message;
    }
}
