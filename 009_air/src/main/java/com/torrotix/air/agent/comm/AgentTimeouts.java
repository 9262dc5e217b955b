/*
 * Static pass-throughs with no state of their own for five timeouts, all in milliseconds: HTTP
 * idle connection, HTTP idle test connection, HTTP client I/O, and WebSocket agent read idle and
 * write idle.
 */
package com.torrotix.air.agent.comm;

import com.torrotix.air.devilfish.agentcomm.DefaultTimeouts;

/**
 * The agent's connection timeouts, read through DefaultTimeouts on every call.
 */
public final class AgentTimeouts {

    public static long getHTTPIdleConnectionMillis() {
        return DefaultTimeouts.getHTTPIdleConnectionMillis();
    }

    public static long getHTTPIdleTestConnectionMillis() {
        return DefaultTimeouts.getHTTPIdleTestConnectionMillis();
    }

    public static long getHTTPClientIOMillis() {
        return DefaultTimeouts.getHTTPClientIOMillis();
    }

    public static long getWSAgentReadIdleMillis() {
        return DefaultTimeouts.getWSAgentReadIdleMillis();
    }

    public static long getWSAgentWriteIdleMillis() {
        return DefaultTimeouts.getWSAgentWriteIdleMillis();
    }

    /**
     * The private constructor stops instances being made, since the class only groups static
     * getters.
     */
    private AgentTimeouts() {}
}
