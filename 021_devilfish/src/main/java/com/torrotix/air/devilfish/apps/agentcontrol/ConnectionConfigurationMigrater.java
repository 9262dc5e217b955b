package com.torrotix.air.devilfish.apps.agentcontrol;

public interface ConnectionConfigurationMigrater {
    /** tests the web configuration to ensure connectivity to the webapp
     * 
     * @param serverUri - the new serverUri
     * @param relayUri - the new relay url
     * @throws Exception
     */
     void testConnection(String serverUri,String relayUri, String verifyId) throws Exception;
 
     /** migrates the agent to the new web configuration
      * 
      * @param serverUri the new server url
      * @param relayUri the new relay url
      * @throws Exception
      */
     void migrateConnectionConfiguration(String serverUri,String relayUri) throws Exception;
 
     
     /**
      * Revert the migrated connection configuration.
      * @throws Exception
      */
     void revertConnectionConfiguration() throws Exception;

}
