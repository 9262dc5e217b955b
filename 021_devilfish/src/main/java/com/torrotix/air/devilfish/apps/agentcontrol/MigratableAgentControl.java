/*
 * Extends AgentControl with two operations: moving the communication configuration to a new server
 * and relay URI, and reverting it.
 */
package com.torrotix.air.devilfish.apps.agentcontrol;

import com.torrotix.air.agent.AgentControl;

public interface MigratableAgentControl extends AgentControl{

	public void migrateCommunicationConfiguration(String serverUri, String relayUri) throws Exception;
	
	public void revertConnectionConfiguration() throws Exception;
}
