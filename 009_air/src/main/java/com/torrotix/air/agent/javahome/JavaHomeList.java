/*
 * Snapshot of the Java homes directory: its path, its members, and which members are active and
 * configured. It converts into a JavaHomeInfoList or into a JavaHomeListMessage that wraps one.
 * Active and configured are sent only as member names, next to the full member entries.
 */
package com.torrotix.air.agent.javahome;

import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.JavaHomeInfo;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.JavaHomeInfoList;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.JavaHomeListMessage;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * The members of the agent's Java homes directory, and which of them the agent runs with (active)
 * and is set to run with (configured).
 */
public class JavaHomeList {
    private final Path directory;
    private final List<JavaHome> members;
    private final Optional<JavaHome> activeMember;
    private final Optional<JavaHome> configuredMember;

    /**
     * All arguments must be non-null; an empty Optional means no member is active or configured.
     * The list is stored and returned as given, without a copy.
     */
    public JavaHomeList(Path directory, List<JavaHome> members, Optional<JavaHome> activeMember,
            Optional<JavaHome> configuredMember) {
        this.directory = Objects.requireNonNull(directory);
        this.members = Objects.requireNonNull(members);
        this.activeMember = Objects.requireNonNull(activeMember);
        this.configuredMember = Objects.requireNonNull(configuredMember);
    }

    public Path getDirectory() {
        return directory;
    }

    public List<JavaHome> getMembers() {
        return members;
    }

    public Optional<JavaHome> getActiveMember() {
        return activeMember;
    }

    public Optional<JavaHome> getConfiguredMember() {
        return configuredMember;
    }

    /**
     * Converts the members in list order through JavaHome.toJavaHomeInfo. With no active member,
     * the active field is null; an active member named jdk17 sets it to "jdk17".
     */
    public JavaHomeInfoList toJavaHomeInfoList() {
        List<JavaHomeInfo> infos = new ArrayList<JavaHomeInfo>();
        for (JavaHome member : members) {
            infos.add(member.toJavaHomeInfo());
        }
        JavaHomeInfoList list = new JavaHomeInfoList();
        list.setDirectory(directory.toString());
        list.setMembers(infos);
        list.setActive(activeMember.map(JavaHome::getName).orElse(null));
        list.setConfigured(configuredMember.map(JavaHome::getName).orElse(null));
        return list;
    }

    /**
     * Wraps the result of toJavaHomeInfoList, so each call builds a new list.
     */
    public JavaHomeListMessage toJavaInstallListMessage() {
        JavaHomeListMessage msg = new JavaHomeListMessage();
        msg.setJavaHomeInfoList(toJavaHomeInfoList());
        return msg;
    }
}
