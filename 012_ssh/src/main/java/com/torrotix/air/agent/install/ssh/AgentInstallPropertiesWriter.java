/*
 * Serializes an AgentInstallProperties into a java.util.Properties file, using the key names from
 * AgentInstallPropertyConstants and creating the parent directory first. Named fields go in before
 * the free-form map. Try-with-resources closes the stream even if storing fails.
 */
package com.torrotix.air.agent.install.ssh;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.Properties;

public class AgentInstallPropertiesWriter {
    public void writeToPropertiesFile(AgentInstallProperties installProps, File file) throws IOException {
        file.getParentFile().mkdirs();
        
        Properties outputProps = new Properties();
        // A null field is written as an empty value rather than dropped, so these five keys are
        // always present in the file.
        setProperty(outputProps, AgentInstallPropertyConstants.AGENT_NAME, installProps.getAgentName());
        setProperty(outputProps, AgentInstallPropertyConstants.INSTALL_DIR, installProps.getInstallDir());
        setProperty(outputProps, AgentInstallPropertyConstants.JAVA_HOME, installProps.getJavaHome());
        
        setProperty(outputProps, AgentInstallPropertyConstants.AGENTCOMM_SERVER_URI, installProps.getAgentCommServerUri());
        setProperty(outputProps, AgentInstallPropertyConstants.AGENTCOMM_PROXY_URI, installProps.getAgentCommProxyUri());
        
        // The enabled key is written only when the flag is true; a false flag leaves the key
        // absent instead of writing false.
        if (installProps.isAgentCommEnabled()) {
            setProperty(outputProps, AgentInstallPropertyConstants.AGENTCOMM_ENABLED, "true");
        }
        
        if (installProps.getAgentId() != null) {
            setProperty(outputProps, AgentInstallPropertyConstants.AGENT_ID, installProps.getAgentId());
        }
        
        // Runs last, so a map entry keyed agentcomm.server.uri, for example, replaces the value
        // set above.
        for (Map.Entry<String, String> ent : installProps.getProperties().entrySet()) {
            setProperty(outputProps, ent.getKey(), ent.getValue());
        }
        
        try (FileOutputStream out = new FileOutputStream(file)) {
            outputProps.store(out, null);
        }
    }
    
    private void setProperty(Properties props, String key, Integer value) {
        props.setProperty(key, value == null ? "" : String.valueOf(value));
    }
    
    private void setProperty(Properties props, String key, String value) {
        props.setProperty(key, value == null ? "" : value);
    }
}
