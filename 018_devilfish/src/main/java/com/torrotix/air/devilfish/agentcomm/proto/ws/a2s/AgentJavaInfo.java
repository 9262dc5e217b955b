/*
 * Plain value for a Java home with its vendor and version, plus a one-line toString.
 */
package com.torrotix.air.devilfish.agentcomm.proto.ws.a2s;

/**
 * A Java home an agent runs on or is configured to run on.
 */
public class AgentJavaInfo {
    private String home;
    private String vendor;
    private String version;

    public String getHome() {
        return home;
    }

    public void setHome(String home) {
        this.home = home;
    }

    public String getVendor() {
        return vendor;
    }

    public void setVendor(String vendor) {
        this.vendor = vendor;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    @Override
    public String toString() {
        // %s prints null for an unset field; for example, home "/opt/java" with nothing else set
        // gives {home=/opt/java vendor=null version=null}.
        return String.format("{home=%s vendor=%s version=%s}", home, vendor, version);
    }
}
