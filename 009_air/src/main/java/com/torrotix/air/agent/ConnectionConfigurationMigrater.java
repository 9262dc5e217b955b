package com.torrotix.air.agent;

/**
 * Tests and applies a new server/relay configuration. The test passes when at least
 * {@code threshold} connection paths reach the server.
 */
public interface ConnectionConfigurationMigrater
        extends com.torrotix.air.devilfish.apps.agentcontrol.ConnectionConfigurationMigrater {

    void testConnection(String serverUri, String relayUri, String verifyId, int threshold) throws Exception;

    /** One working path is enough. */
    @Override
    default void testConnection(String serverUri, String relayUri, String verifyId) throws Exception {
        testConnection(serverUri, relayUri, verifyId, 1);
    }
}
