package com.torrotix.air.devilfish.apps.agentcontrol;

public interface MigratableAgentControl extends AgentControl{

	public void migrateCommunicationConfiguration(String serverUri, String relayUri) throws Exception;
	
	public void revertConnectionConfiguration() throws Exception;
}
