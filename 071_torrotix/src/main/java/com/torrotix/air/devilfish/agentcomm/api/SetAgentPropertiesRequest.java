/*
 * Carries an AgentProperties and a version string, and turns them into a
 * SetAgentPropertiesMessage. The properties must be set before toMessage is called, or it throws
 * NullPointerException.
 */
package com.torrotix.air.devilfish.agentcomm.api;

import com.torrotix.air.devilfish.agentcomm.proto.http.SetAgentPropertiesMessage;

public class SetAgentPropertiesRequest extends AgentApiRequest {

    private AgentProperties properties;
    private String version;

    public AgentProperties getProperties() {
        return properties;
    }

    public void setProperties(AgentProperties properties) {
        this.properties = properties;
    }

    public String getVersion() {
        return this.version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    // HELPERS

    SetAgentPropertiesMessage toMessage() {
        SetAgentPropertiesMessage msg = new SetAgentPropertiesMessage();
        // The cookie is read before the map. With collector-backed properties, getPropertyMap then
        // fetches again and clears the cached cookie, so the message carries the cookie from the
        // earlier fetch. Swapping these two calls would hash the map that is actually sent.
        msg.setPropertyCookie(properties.getPropertyCookie());
        msg.setVersion(version);
        msg.setProperties(properties.getPropertyMap());

        return msg;
    }

}
