/*
 * Fills the ConnectionConfigurationMigrater slot when migration is disabled: each of its three
 * methods throws UnsupportedOperationException, so AgentControlServer's migration handler always
 * takes its failure-reporting path.
 */
package com.torrotix.air.devilfish.apps.agentcontrol;

public class FailingConnectionTester implements ConnectionConfigurationMigrater{

    @Override
    public void testConnection(String uri, String proxyUri, String verifyId) {
        throw new UnsupportedOperationException("Configuration migration not enabled");
    }

    @Override
    public void migrateConnectionConfiguration(String uri, String proxyUri) throws Exception {
        throw new UnsupportedOperationException("Configuration migration not enabled");
    }

    @Override
    public void revertConnectionConfiguration() throws Exception {
        throw new UnsupportedOperationException("Configuration migration not enabled");
    }

}
