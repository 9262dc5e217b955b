/*
 * Holds an agent's introduction on a new WebSocket connection as plain fields, and inherits the
 * optional message id from AgentMessage. Identity, invocation, network addresses, install paths,
 * process id, platform strings, Java homes, features and relay info sit side by side with no
 * cross-checks. Nested values such as AgentJavaInfo, AgentRelayInfo and JavaHomeInfoList are
 * stored and returned by reference.
 */
package com.torrotix.air.devilfish.agentcomm.proto.ws.a2s;

import com.torrotix.air.devilfish.agentcomm.AgentFeatures;
import com.torrotix.air.devilfish.agentcomm.AgentId;
import java.util.UUID;

/**
 * The first message of an agent on a new connection: who it is, where it runs and what it can do.
 */
public class AgentInitMessage extends AgentMessage {
    /**
     * id is an AgentId object and invocationId is a UUID; they are separate values held in
     * separate fields.
     */
    private AgentId id;
    private String name;
    private String version;
    /**
     * propertyCookie and version have the same names as the string fields of
     * SetAgentPropertiesMessage.
     */
    private String propertyCookie;
    private UUID invocationId;
    /**
     * A long that reads 0 when unset.
     */
    private long invocationTime;
    private String hardwareFingerprint;
    /**
     * ip/port and remoteIp/remotePort are two independent pairs; both ports are ints that read 0
     * when unset.
     */
    private String ip;
    private int port;
    private String remoteIp;
    private int remotePort;
    private String hostName;
    private String hardwareAddress;
    private String agentHome;
    private String workDir;
    /**
     * An int that reads 0 when unset, so a stored 0 cannot be told apart from a missing pid.
     */
    private int pid;
    private String channelId;
    /**
     * Null until set.
     */
    private AgentFeatures features;
    private String os;
    private String cpu;
    /**
     * activeJavaInfo and configuredJavaInfo share the AgentJavaInfo type, can hold different
     * homes, and both print through AgentJavaInfo.toString.
     */
    private AgentJavaInfo activeJavaInfo;
    private AgentJavaInfo configuredJavaInfo;
    /**
     * Null until set; once set, its toString prints only the relay id.
     */
    private AgentRelayInfo relayInfo;
    private JavaHomeInfoList javaHomeInfoList;
    /**
     * Kept beside the list but not applied to it in this class; the list is stored as given,
     * whatever its size.
     */
    private int javaHomeInfoListLimit;

    public AgentId getId() {
        return id;
    }

    public void setId(AgentId id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getPropertyCookie() {
        return propertyCookie;
    }

    public void setPropertyCookie(String propertyCookie) {
        this.propertyCookie = propertyCookie;
    }

    public UUID getInvocationId() {
        return invocationId;
    }

    public void setInvocationId(UUID invocationId) {
        this.invocationId = invocationId;
    }

    public long getInvocationTime() {
        return invocationTime;
    }

    public void setInvocationTime(long invocationTime) {
        this.invocationTime = invocationTime;
    }

    public String getHardwareFingerprint() {
        return hardwareFingerprint;
    }

    public void setHardwareFingerprint(String hardwareFingerprint) {
        this.hardwareFingerprint = hardwareFingerprint;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getRemoteIp() {
        return remoteIp;
    }

    public void setRemoteIp(String remoteIp) {
        this.remoteIp = remoteIp;
    }

    public int getRemotePort() {
        return remotePort;
    }

    public void setRemotePort(int remotePort) {
        this.remotePort = remotePort;
    }

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public String getHardwareAddress() {
        return hardwareAddress;
    }

    public void setHardwareAddress(String hardwareAddress) {
        this.hardwareAddress = hardwareAddress;
    }

    public String getAgentHome() {
        return agentHome;
    }

    public void setAgentHome(String agentHome) {
        this.agentHome = agentHome;
    }

    public String getWorkDir() {
        return workDir;
    }

    public void setWorkDir(String workDir) {
        this.workDir = workDir;
    }

    public int getPid() {
        return pid;
    }

    public void setPid(int pid) {
        this.pid = pid;
    }

    public String getChannelId() {
        return channelId;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public AgentFeatures getFeatures() {
        return features;
    }

    public void setFeatures(AgentFeatures features) {
        this.features = features;
    }

    public String getOs() {
        return os;
    }

    public void setOs(String os) {
        this.os = os;
    }

    public String getCpu() {
        return cpu;
    }

    public void setCpu(String cpu) {
        this.cpu = cpu;
    }

    public AgentJavaInfo getActiveJavaInfo() {
        return activeJavaInfo;
    }

    public void setActiveJavaInfo(AgentJavaInfo activeJavaInfo) {
        this.activeJavaInfo = activeJavaInfo;
    }

    public AgentJavaInfo getConfiguredJavaInfo() {
        return configuredJavaInfo;
    }

    public void setConfiguredJavaInfo(AgentJavaInfo configuredJavaInfo) {
        this.configuredJavaInfo = configuredJavaInfo;
    }

    public AgentRelayInfo getRelayInfo() {
        return relayInfo;
    }

    public void setRelayInfo(AgentRelayInfo relayInfo) {
        this.relayInfo = relayInfo;
    }

    public JavaHomeInfoList getJavaHomeInfoList() {
        return javaHomeInfoList;
    }

    public void setJavaHomeInfoList(JavaHomeInfoList javaHomeInfoList) {
        this.javaHomeInfoList = javaHomeInfoList;
    }

    public int getJavaHomeInfoListLimit() {
        return javaHomeInfoListLimit;
    }

    public void setJavaHomeInfoListLimit(int javaHomeInfoListLimit) {
        this.javaHomeInfoListLimit = javaHomeInfoListLimit;
    }
}
