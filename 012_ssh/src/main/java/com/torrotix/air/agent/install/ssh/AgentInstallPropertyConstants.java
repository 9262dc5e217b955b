/*
 * Key names used in the generated install properties file; several carry a path-like prefix before
 * a slash, which the writer passes through unchanged.
 */
package com.torrotix.air.agent.install.ssh;

public interface AgentInstallPropertyConstants {
    
    String JAVA_HOME          = "IBM TorroTix Deploy/java.home";
    String INSTALL_DIR        = "install.agent.dir";
    String AGENT_NAME         = "locked/agent.name";
    String AGENT_ID           = "locked/agent.id";
    String AGENTCOMM_SERVER_URI = "agentcomm.server.uri";
    String AGENTCOMM_PROXY_URI = "agentcomm.proxy.uri";
    String AGENTCOMM_ENABLED = "agentcomm.enabled";
}
