/*
 * Pairs the Java the agent runs with now with the optional one set for its next start, and turns
 * the pair into a JavaHomeConfigMessage.
 */
package com.torrotix.air.agent.javahome;

import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.AgentJavaInfo;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.JavaHomeConfigMessage;

import java.util.Objects;
import java.util.Optional;

/**
 * The Java the agent runs with and the one it is configured to run with from its next start.
 */
public class JavaHomeConfigInfo {
    private final AgentJavaInfo active;
    private final Optional<AgentJavaInfo> configured;

    /**
     * Both arguments must be non-null; when no Java is configured, pass Optional.empty().
     */
    public JavaHomeConfigInfo(AgentJavaInfo active, Optional<AgentJavaInfo> configured) {
        this.active = Objects.requireNonNull(active);
        this.configured = Objects.requireNonNull(configured);
    }

    public AgentJavaInfo getActive() {
        return active;
    }

    public Optional<AgentJavaInfo> getConfigured() {
        return configured;
    }

    public JavaHomeConfigMessage toJavaHomeConfigMessage() {
        JavaHomeConfigMessage msg = new JavaHomeConfigMessage();
        msg.setActiveJavaInfo(active);
        // When no Java is configured, the message's configured field is null.
        msg.setConfiguredJavaInfo(configured.orElse(null));
        return msg;
    }
}
