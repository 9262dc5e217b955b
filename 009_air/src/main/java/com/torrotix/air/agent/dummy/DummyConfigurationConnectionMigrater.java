/*
 * Meets the connection-configuration migrater contract without doing anything: each method returns
 * at once, so a test always passes and migrate and revert change nothing.
 */
package com.torrotix.air.agent.dummy;

import com.torrotix.air.agent.ConnectionConfigurationMigrater;

public class DummyConfigurationConnectionMigrater
        implements ConnectionConfigurationMigrater {

    @Override
    public void testConnection(String uri, String proxyUri, String verifyId, int threshold)
            throws Exception {
        // do nothing
    }

    @Override
    public void migrateConnectionConfiguration(String uri, String proxyUri)
            throws Exception {
    }

    @Override
    public void revertConnectionConfiguration() throws Exception {
    }
}
