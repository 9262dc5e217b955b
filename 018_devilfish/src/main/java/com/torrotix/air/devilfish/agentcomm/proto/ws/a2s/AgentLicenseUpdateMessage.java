package com.torrotix.air.devilfish.agentcomm.proto.ws.a2s;

/**
 * Server sends the SWID tag file the agent keeps under its name.
 */
public class AgentLicenseUpdateMessage extends AgentMessage {
    private String swidTagName;
    private String swidTagText;

    public String getSwidTagName() {
        return swidTagName;
    }

    public void setSwidTagName(String swidTagName) {
        this.swidTagName = swidTagName;
    }

    public String getSwidtagText() {
        return swidTagText;
    }

    public void setSwidTagText(String swidTagText) {
        this.swidTagText = swidTagText;
    }
}
