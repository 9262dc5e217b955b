/*
 * Holds one command as the server sends it to an agent, as plain fields with getters and setters
 * and no checks. The state and stateVersion pair has the same shape as the expected state that
 * SetCommandStateMessage and SetCommandOutcomeMessage carry, and as the actual state that the
 * conflict messages return. The maps and sets are stored and returned by reference, so a caller
 * that changes a returned collection changes this message.
 */
package com.torrotix.air.devilfish.agentcomm.proto.http;

import com.torrotix.air.devilfish.agentcomm.AgentId;
import com.torrotix.shell.impersonation.ImpersonationToken;

import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * A command as the server hands it to an agent: the plugin step to run with its properties, and
 * the command's state on the server.
 */
public class AgentCommandMessage {
    /**
     * Identifies the command; CommandLogStreamingModeMessage names a command with the same UUID
     * type through its commandId.
     */
    private UUID id;
    private AgentId agentId;
    /**
     * pluginId, pluginVer and pluginHash are three separate strings; nothing in this class ties
     * them together or checks them.
     */
    private String pluginId;
    private String pluginVer;
    private String pluginHash;
    private String stepName;
    private String workDirName;
    private String postProcBody;
    private ImpersonationToken impersonationToken;
    /**
     * props, envProps and outputProps are three separate string-to-string maps, and each stays
     * null until its setter is called.
     */
    private Map<String, String> props;
    private Map<String, String> envProps;
    private Map<String, String> outputProps;
    /**
     * secureValues and propNamesToKeepEnvVarsIn are sets, so duplicate entries collapse into one;
     * both start out null.
     */
    private Set<String> secureValues;
    private Set<String> propNamesToKeepEnvVarsIn;
    /**
     * Reads false until set, as does logStreamingMode.
     */
    private boolean disablePropertyFileEncryption;
    private CommandState state;
    /**
     * Reads 0 until set. It is an int like expectStateVersion and actualStateVersion in the state
     * messages, which the serializers in this package write as JSON numbers; for example, RUNNING
     * at version 1 is written as "RUNNING" and 1.
     */
    private int stateVersion;
    /**
     * Null until set; otherwise one of SUCCESS, FAILURE or INCOMPLETE.
     */
    private CommandOutcome outcome;
    private boolean logStreamingMode;

    public UUID getId() {
        return id;
    }

    public void setId(UUID id) {
        this.id = id;
    }

    public AgentId getAgentId() {
        return agentId;
    }

    public void setAgentId(AgentId agentId) {
        this.agentId = agentId;
    }

    public String getPluginId() {
        return pluginId;
    }

    public void setPluginId(String pluginId) {
        this.pluginId = pluginId;
    }

    public String getPluginVer() {
        return pluginVer;
    }

    public void setPluginVer(String pluginVer) {
        this.pluginVer = pluginVer;
    }

    public String getPluginHash() {
        return pluginHash;
    }

    public void setPluginHash(String pluginHash) {
        this.pluginHash = pluginHash;
    }

    public String getStepName() {
        return stepName;
    }

    public void setStepName(String stepName) {
        this.stepName = stepName;
    }

    public String getWorkDirName() {
        return workDirName;
    }

    public void setWorkDirName(String workDirName) {
        this.workDirName = workDirName;
    }

    public String getPostProcBody() {
        return postProcBody;
    }

    public void setPostProcBody(String postProcBody) {
        this.postProcBody = postProcBody;
    }

    public ImpersonationToken getImpersonationToken() {
        return impersonationToken;
    }

    public void setImpersonationToken(ImpersonationToken impersonationToken) {
        this.impersonationToken = impersonationToken;
    }

    public Map<String, String> getProps() {
        return props;
    }

    public void setProps(Map<String, String> props) {
        this.props = props;
    }

    public Map<String, String> getEnvProps() {
        return envProps;
    }

    public void setEnvProps(Map<String, String> envProps) {
        this.envProps = envProps;
    }

    public Map<String, String> getOutputProps() {
        return outputProps;
    }

    public void setOutputProps(Map<String, String> outputProps) {
        this.outputProps = outputProps;
    }

    public Set<String> getSecureValues() {
        return secureValues;
    }

    public void setSecureValues(Set<String> secureValues) {
        this.secureValues = secureValues;
    }

    public Set<String> getPropNamesToKeepEnvVarsIn() {
        return propNamesToKeepEnvVarsIn;
    }

    public void setPropNamesToKeepEnvVarsIn(Set<String> propNamesToKeepEnvVarsIn) {
        this.propNamesToKeepEnvVarsIn = propNamesToKeepEnvVarsIn;
    }

    public boolean isDisablePropertyFileEncryption() {
        return disablePropertyFileEncryption;
    }

    public void setDisablePropertyFileEncryption(boolean disablePropertyFileEncryption) {
        this.disablePropertyFileEncryption = disablePropertyFileEncryption;
    }

    public CommandState getState() {
        return state;
    }

    public void setState(CommandState state) {
        this.state = state;
    }

    public int getStateVersion() {
        return stateVersion;
    }

    public void setStateVersion(int stateVersion) {
        this.stateVersion = stateVersion;
    }

    public CommandOutcome getOutcome() {
        return outcome;
    }

    public void setOutcome(CommandOutcome outcome) {
        this.outcome = outcome;
    }

    public boolean isLogStreamingMode() {
        return logStreamingMode;
    }

    public void setLogStreamingMode(boolean logStreamingMode) {
        this.logStreamingMode = logStreamingMode;
    }
}
