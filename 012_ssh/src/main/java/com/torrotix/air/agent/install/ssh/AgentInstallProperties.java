/*
 * Mutable holder for the values that describe one agent installation: install directory, Java
 * home, agent name, agentcomm endpoints and flag, an optional saved agent id, and a free-form
 * name/value map. Callers fill it through setters. SshAgentInstaller then overwrites the Java home
 * with the path it resolves on the target. AgentInstallPropertiesWriter turns every field, plus
 * the map, into a properties file.
 */
package com.torrotix.air.agent.install.ssh;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class AgentInstallProperties {
    
    // common properties
    private String installDir;
    
    private String javaHome;
    private String agentName;
    
    // agentcomm properties
    private String agentCommServerUri;
    private String agentCommProxyUri;
    private boolean agentCommEnabled;
    
    // saved agent
    private String agentId = null;
    
    // misc
    private Map<String, String> props = new HashMap<String, String>();
    
    public String getInstallDir() {
        return installDir;
    }

    public void setInstallDir(String installDir) {
        this.installDir = installDir;
    }

    public String getJavaHome() {
        return javaHome;
    }

    public void setJavaHome(String javaHome) {
        this.javaHome = javaHome;
    }

    public String getAgentName() {
        return agentName;
    }

    public void setAgentName(String agentName) {
        this.agentName = agentName;
    }

    public String getAgentCommServerUri() {
        return agentCommServerUri;
    }

    public void setAgentCommServerUri(String agentCommServerUri) {
        this.agentCommServerUri = agentCommServerUri;
    }

    public String getAgentCommProxyUri() {
        return agentCommProxyUri;
    }

    public void setAgentCommProxyUri(String agentCommProxyUri) {
        this.agentCommProxyUri = agentCommProxyUri;
    }

    public boolean isAgentCommEnabled() {
        return agentCommEnabled;
    }

    public void setAgentCommEnabled(boolean agentCommEnabled) {
        this.agentCommEnabled = agentCommEnabled;
    }

    public void setAgentId(String agentId) {
        this.agentId = agentId;
    }
    public String getAgentId() {
        return agentId;
    }

    public void setProperty(String name, String value) {
        props.put(name, value);
    }
    
    public String getProperty(String name) {
        return props.get(name);
    }
    
    /**
     * Returns a read-only view backed by the live map, so later setProperty calls show through it.
     */
    public Map<String, String> getProperties() {
        return Collections.unmodifiableMap(props);
    }
}
