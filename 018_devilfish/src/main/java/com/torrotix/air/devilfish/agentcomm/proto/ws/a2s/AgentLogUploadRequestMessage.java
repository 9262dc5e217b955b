package com.torrotix.air.devilfish.agentcomm.proto.ws.a2s;

/**
 * Server asks the agent to upload its log files.
 */
public class AgentLogUploadRequestMessage extends AgentMessage {
}
