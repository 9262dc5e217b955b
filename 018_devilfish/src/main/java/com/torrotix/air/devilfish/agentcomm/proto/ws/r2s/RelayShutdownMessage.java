package com.torrotix.air.devilfish.agentcomm.proto.ws.r2s;

/**
 * Server asks the relay to shut down.
 */
public class RelayShutdownMessage extends RelayMessage {
}
