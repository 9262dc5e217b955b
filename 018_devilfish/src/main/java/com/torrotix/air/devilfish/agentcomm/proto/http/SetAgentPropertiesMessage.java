/*
 * Plain holder for an agent's property upload, with no checks on any field.
 */
package com.torrotix.air.devilfish.agentcomm.proto.http;

import java.util.Map;

/**
 * The body of an agent properties upload: the properties, their cookie and the agent version.
 */
public class SetAgentPropertiesMessage {
    /**
     * propertyCookie and version are also string fields of AgentInitMessage, under the same names.
     */
    private String propertyCookie;
    private String version;
    /**
     * The map is stored and handed out by reference, without a copy.
     */
    private Map<String, String> properties;

    public String getPropertyCookie() {
        return propertyCookie;
    }

    public void setPropertyCookie(String propertyCookie) {
        this.propertyCookie = propertyCookie;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public Map<String, String> getProperties() {
        return properties;
    }

    public void setProperties(Map<String, String> properties) {
        this.properties = properties;
    }
}
