package com.torrotix.air.devilfish.agentcomm.proto.ws.a2s;

/**
 * Server asks the agent to go back to its previous server connection settings.
 */
public class RevertWebConfigurationMessage extends AgentMessage {
}
