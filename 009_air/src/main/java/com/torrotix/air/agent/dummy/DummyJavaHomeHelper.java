/*
 * Java home helper that describes only the running JVM, read from system properties, and changes
 * nothing on disk. Active and configured info hold the same values, and the home list holds just
 * the running home with no members. Setting a home returns a JavaHome built from the given path,
 * adding returns null, deleting does nothing, and no two homes compare as the same.
 */
package com.torrotix.air.agent.dummy;

import com.torrotix.air.agent.javahome.JavaHome;
import com.torrotix.air.agent.javahome.JavaHomeHelper;
import com.torrotix.air.agent.javahome.JavaHomeList;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.AgentJavaInfo;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

public class DummyJavaHomeHelper extends JavaHomeHelper {

    public DummyJavaHomeHelper() {
        super(42);
    }

    @Override
    protected AgentJavaInfo getActiveJavaInfo() {
        AgentJavaInfo info = new AgentJavaInfo();
        info.setHome(System.getProperty("java.home"));
        info.setVendor(System.getProperty("java.vendor"));
        info.setVersion(System.getProperty("java.runtime.version"));
        return info;
    }

    @Override
    protected Optional<AgentJavaInfo> getConfiguredJavaInfo() {
        return Optional.of(getActiveJavaInfo());
    }

    @Override
    public JavaHome setConfiguredJavaHome(Path javaHome) throws IOException {
        // The path's file name becomes the home's name, so /opt/jdk17 gives jdk17; a path with no
        // file name, such as a root, makes getFileName return null and this line throw
        // NullPointerException.
        return new JavaHome(javaHome.getFileName().toString(), javaHome, javaHome, Optional.empty(),
                Optional.empty(), true);
    }

    @Override
    public JavaHome addJavaHomeListMember(Path packageFile) throws IOException {
        return null;
    }

    @Override
    public void deleteJavaHomeListMembers(List<String> memberNames) throws IOException {
        // No-op
    }

    @Override
    public JavaHomeList getJavaHomeList() throws IOException {
        return new JavaHomeList(Paths.get(getActiveJavaInfo().getHome()), Collections.emptyList(),
                Optional.empty(), Optional.empty());
    }

    @Override
    protected boolean isSame(JavaHome left, JavaHome right) {
        return false;
    }
}
