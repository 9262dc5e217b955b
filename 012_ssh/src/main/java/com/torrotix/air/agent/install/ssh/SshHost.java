/*
 * Immutable pair of host name and port for an SSH target; neither value is checked.
 */
package com.torrotix.air.agent.install.ssh;

public class SshHost {
    private final String hostname;
    private final int port;

    public SshHost(String hostname, int port) {
        this.hostname = hostname;
        this.port = port;
    }

    public String getHostname() {
        return hostname;
    }
    public int getPort() {
        return port;
    }
}
