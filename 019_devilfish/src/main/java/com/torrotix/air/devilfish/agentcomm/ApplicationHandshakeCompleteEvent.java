package com.torrotix.air.devilfish.agentcomm;

/**
 * User event fired through the pipeline once the server's init message was accepted.
 */
public class ApplicationHandshakeCompleteEvent {
}
