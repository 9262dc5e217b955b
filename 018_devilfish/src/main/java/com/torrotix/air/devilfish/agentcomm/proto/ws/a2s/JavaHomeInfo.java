/*
 * Describes one Java installation with four strings and no validation. clone copies the field
 * references, which gives a fully independent copy here because all four fields are immutable
 * Strings.
 */
package com.torrotix.air.devilfish.agentcomm.proto.ws.a2s;

/**
 * One Java home in the agent's list of managed Java homes.
 */
public class JavaHomeInfo implements Cloneable {
    private String name;
    private String home;
    private String vendor;
    private String version;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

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
    public JavaHomeInfo clone() {
        try {
            // Succeeds because the class implements Cloneable. The catch is unreachable while that
            // stays true, and it rethrows unchecked so callers need no throws clause.
            return (JavaHomeInfo) super.clone();
        }
        catch (CloneNotSupportedException impossible) {
            throw new RuntimeException(impossible);
        }
    }
}
