/*
 * Immutable value for one Java installation: its name, location, home path, optional vendor and
 * version, and test outcome. It turns itself into the two message types sent to the server.
 * toAgentJavaInfo carries only home, vendor and version. The package-private toJavaHomeInfo also
 * carries the name, and JavaHomeList builds its member entries from it.
 */
package com.torrotix.air.agent.javahome;

import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.AgentJavaInfo;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.JavaHomeInfo;

import java.nio.file.Path;
import java.util.Objects;
import java.util.Optional;

/**
 * A Java installation: its name, where it lies (location) and its Java home inside that location,
 * the vendor and version when known, and whether it passed its test.
 */
public class JavaHome {
    private final String name;
    private final Path location;
    private final Path home;
    private final Optional<String> vendor;
    private final Optional<String> version;
    private final boolean usable;

    /**
     * Every reference must be non-null, or requireNonNull throws NullPointerException. An unknown
     * vendor or version must be passed as Optional.empty(), not as null.
     */
    public JavaHome(String name, Path location, Path home, Optional<String> vendor, Optional<String> version,
            boolean usable) {
        this.name = Objects.requireNonNull(name);
        this.location = Objects.requireNonNull(location);
        this.home = Objects.requireNonNull(home);
        this.vendor = Objects.requireNonNull(vendor);
        this.version = Objects.requireNonNull(version);
        this.usable = usable;
    }

    public String getName() {
        return name;
    }

    public Path getLocation() {
        return location;
    }

    public Path getHome() {
        return home;
    }

    public Optional<String> getVendor() {
        return vendor;
    }

    public Optional<String> getVersion() {
        return version;
    }

    public boolean isUsable() {
        return usable;
    }

    /**
     * The location and the usable flag are not carried in either message.
     */
    public AgentJavaInfo toAgentJavaInfo() {
        AgentJavaInfo info = new AgentJavaInfo();
        info.setHome(home.toString());
        // An unknown vendor is sent as null, not as an empty string; the version on the next line
        // is handled the same way.
        info.setVendor(vendor.orElse(null));
        info.setVersion(version.orElse(null));
        return info;
    }

    JavaHomeInfo toJavaHomeInfo() {
        JavaHomeInfo info = new JavaHomeInfo();
        info.setName(name);
        info.setHome(home.toString());
        info.setVendor(vendor.orElse(null));
        info.setVersion(version.orElse(null));
        return info;
    }

    @Override
    public String toString() {
        // Unknown values print as empty brackets, e.g. vendor=[] version=[] usable=false.
        return String.format("{name=[%s] location=[%s] home=[%s] vendor=[%s] version=[%s] usable=%s}", name, location,
                home, vendor.orElse(""), version.orElse(""), usable);
    }
}
