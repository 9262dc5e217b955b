/*
 * Message that carries two pieces of agent Java information, one for the Java the agent is running
 * with and one for the Java it is configured to use, held in fields with plain, unchecked
 * accessors.
 */
package com.torrotix.air.devilfish.agentcomm.proto.ws.a2s;

/**
 * A message indicating the agent's java home values.
 */
public class JavaHomeConfigMessage extends AgentMessage {

    private AgentJavaInfo activeJavaInfo;

    private AgentJavaInfo configuredJavaInfo;

    public AgentJavaInfo getActiveJavaInfo() {
        return this.activeJavaInfo;
    }

    public void setActiveJavaInfo(
            AgentJavaInfo active) {
        this.activeJavaInfo = active;
    }

    public AgentJavaInfo getConfiguredJavaInfo() {
        return this.configuredJavaInfo;
    }

    public void setConfiguredJavaInfo(
            AgentJavaInfo configured) {
        this.configuredJavaInfo = configured;
    }

}
