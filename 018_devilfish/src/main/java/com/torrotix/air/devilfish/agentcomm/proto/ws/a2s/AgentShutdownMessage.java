package com.torrotix.air.devilfish.agentcomm.proto.ws.a2s;

/**
 * Server asks the agent to shut down.
 */
public class AgentShutdownMessage extends AgentMessage {
}
