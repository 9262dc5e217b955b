/*
 * Holds what a relay sends about itself when it opens a connection, as a plain bean of sixteen
 * fields. Each getter and setter passes the value straight through with no validation. A setter
 * stores the reference it is given, so a caller that later changes a RelayId or RelayFeatures
 * object also changes this message. A numeric field left unset reads as 0 and an object field as
 * null, so a receiver cannot tell "not sent" from zero for port, remotePort, pid or
 * invocationTime.
 */
package com.torrotix.air.devilfish.agentcomm.proto.ws.r2s;

import com.torrotix.air.devilfish.agentcomm.RelayFeatures;
import com.torrotix.air.devilfish.agentcomm.RelayId;
import java.util.UUID;

/**
 * The first message of a relay on a new connection: who it is, where it runs and what it can do.
 */
public class RelayInitMessage extends RelayMessage {
    private RelayId id;
    private String name;
    private String version;
    /**
     * Held as given, and null when the sender set none.
     */
    private UUID invocationId;
    /**
     * A long with no unit fixed by this class; 0 means unset or zero.
     */
    private long invocationTime;
    private String hardwareFingerprint;
    /**
     * ip and port are set independently of remoteIp and remotePort. Nothing here ties the two
     * pairs together or checks one against the other.
     */
    private String ip;
    private int port;
    private String remoteIp;
    private int remotePort;
    private String hostName;
    private String hardwareAddress;
    private String relayHome;
    /**
     * An int that is 0 when never set, which the receiver cannot tell apart from a real value.
     */
    private int pid;
    private String channelId;
    /**
     * The same RelayFeatures object the setter received, not a copy.
     */
    private RelayFeatures features;

    public RelayId getId() {
        return id;
    }

    public void setId(RelayId id) {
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

    public String getRelayHome() {
        return relayHome;
    }

    public void setRelayHome(String relayHome) {
        this.relayHome = relayHome;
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

    public RelayFeatures getFeatures() {
        return features;
    }

    public void setFeatures(RelayFeatures features) {
        this.features = features;
    }
}
