package com.torrotix.air.devilfish.agentcomm.proto.http;

/**
 * Server-side life cycle of a command: NEW, RUNNING, then DONE (or CANCELING and CANCELED), then
 * LOGS_UPLOADED. The names travel on the wire.
 */
public enum CommandState {
    NEW,
    RUNNING,
    CANCELING,
    DONE,
    CANCELED,
    LOGS_UPLOADED
}
