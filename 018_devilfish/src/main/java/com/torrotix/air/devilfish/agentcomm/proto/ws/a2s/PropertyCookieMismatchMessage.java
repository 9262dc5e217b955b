package com.torrotix.air.devilfish.agentcomm.proto.ws.a2s;

/**
 * Server tells the agent that the properties it holds are not the ones the agent has.
 */
public class PropertyCookieMismatchMessage extends AgentMessage {
    private String propertyCookie;

    public String getPropertyCookie() {
        return propertyCookie;
    }

    public void setPropertyCookie(String propertyCookie) {
        this.propertyCookie = propertyCookie;
    }
}
