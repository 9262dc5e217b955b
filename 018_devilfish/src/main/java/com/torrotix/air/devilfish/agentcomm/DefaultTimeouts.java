package com.torrotix.air.devilfish.agentcomm;

/**
 * Timeouts shared by the agent and the relay, in milliseconds.
 */
public final class DefaultTimeouts {
    private static final long SECOND = 1000L;

    /** Pooled HTTP connections unused this long are closed. */
    public static long getHTTPIdleConnectionMillis() {
        return 60 * SECOND;
    }

    /** Idle limit of the small client used for connection tests and downloads. */
    public static long getHTTPIdleTestConnectionMillis() {
        return 10 * SECOND;
    }

    /** Connect and socket read timeout of HTTP calls. */
    public static long getHTTPClientIOMillis() {
        return 60 * SECOND;
    }

    /** A WebSocket that received nothing this long is closed. */
    public static long getWSAgentReadIdleMillis() {
        return 90 * SECOND;
    }

    /** A WebSocket that sent nothing this long sends NOIDLE. */
    public static long getWSAgentWriteIdleMillis() {
        return 30 * SECOND;
    }

    public static long getWSRelayReadIdleMillis() {
        return 90 * SECOND;
    }

    public static long getWSRelayWriteIdleMillis() {
        return 30 * SECOND;
    }

    /** Time from connect until the server's init message must have arrived. */
    public static long getInitialRequestMillis() {
        return 60 * SECOND;
    }

    private DefaultTimeouts() {
    }
}
