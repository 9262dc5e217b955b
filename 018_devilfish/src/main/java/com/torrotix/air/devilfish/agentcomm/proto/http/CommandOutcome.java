package com.torrotix.air.devilfish.agentcomm.proto.http;

/**
 * Result of a command step. The names travel on the wire.
 */
public enum CommandOutcome {
    SUCCESS,
    FAILURE,
    INCOMPLETE
}
