/*
 * Holds one IP address and host name; every accessor synchronizes on the instance, so values set
 * on one thread are visible on others.
 */
package com.torrotix.air.agent;

/**
 * Results of an Agent network information lookup.
 */
public class AgentNetworkInfoLookup {
    private String ip;
    private String hostName;

    public synchronized void setIp(String ip) {
        this.ip = ip;
    }
    public synchronized String getIp() {
        return this.ip;
    }
    public synchronized void setHostName(String hostName) {
        this.hostName = hostName;
    }
    public synchronized String getHostName() {
        return this.hostName;
    }
}
