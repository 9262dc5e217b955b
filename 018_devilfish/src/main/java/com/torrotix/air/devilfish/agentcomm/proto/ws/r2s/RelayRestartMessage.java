package com.torrotix.air.devilfish.agentcomm.proto.ws.r2s;

/**
 * Server asks the relay to restart.
 */
public class RelayRestartMessage extends RelayMessage {
}
