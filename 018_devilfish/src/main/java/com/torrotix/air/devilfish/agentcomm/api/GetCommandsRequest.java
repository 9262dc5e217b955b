package com.torrotix.air.devilfish.agentcomm.api;

/**
 * Fetches the state of every command the server has for the agent.
 */
public class GetCommandsRequest extends AgentApiRequest {
}
