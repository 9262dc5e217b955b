package com.torrotix.air.devilfish.agentcomm.proto.ws.r2s;

import org.codehaus.jettison.json.JSONObject;

/**
 * A message of a type this side does not know, kept whole so it can be written back.
 */
public class UnknownRelayMessage extends RelayMessage {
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
