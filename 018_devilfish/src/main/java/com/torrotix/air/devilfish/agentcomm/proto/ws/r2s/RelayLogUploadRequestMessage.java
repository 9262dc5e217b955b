package com.torrotix.air.devilfish.agentcomm.proto.ws.r2s;

/**
 * Server asks the relay to upload its log files.
 */
public class RelayLogUploadRequestMessage extends RelayMessage {
}
