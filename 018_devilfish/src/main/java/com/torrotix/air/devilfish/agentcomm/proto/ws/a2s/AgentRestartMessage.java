package com.torrotix.air.devilfish.agentcomm.proto.ws.a2s;

/**
 * Server asks the agent to restart.
 */
public class AgentRestartMessage extends AgentMessage {
}
