/*
 * Operations for querying and controlling a running agent; communication migration is optional and
 * does nothing by default.
 */
package com.torrotix.air.agent;

public interface AgentControl {

    String getVersion();

    void shutdown();

    void restart();

    void upgrade();

    default void migrateCommunicationConfiguration(String serverUri, String relayUri)
        throws Exception {
    }

}
