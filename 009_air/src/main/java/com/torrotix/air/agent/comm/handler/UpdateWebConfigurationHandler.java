/*
 * Moves the agent to the server and relay addresses sent by the server. The constructor copies
 * both URIs, the verify id and the threshold out of the message. run first tests the new
 * connection and migrates the stored configuration only if that test returns without throwing. Any
 * exception from either step is logged, and its stack trace is uploaded to the server as a
 * timestamped text file through the log upload handler.
 */
package com.torrotix.air.agent.comm.handler;

import com.torrotix.air.agent.ConnectionConfigurationMigrater;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.UpdateWebConfigurationMessage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Objects;

import org.apache.http.entity.StringEntity;
import org.apache.log4j.Logger;

public class UpdateWebConfigurationHandler implements Runnable {

    private static final Logger log = Logger.getLogger(UpdateWebConfigurationHandler.class);
    
    private final ConnectionConfigurationMigrater confMigrater;
    private final AgentLogUploadRequestHandler agentLogUploadRequestHandler;

    private final String serverUri;
    private final String relayUri;
    private final String verifyId;
    private final int threshold;

    UpdateWebConfigurationHandler(ConnectionConfigurationMigrater confMigrater, 
            AgentLogUploadRequestHandler agentLogUploadRequestHandler, 
            UpdateWebConfigurationMessage msg) {
        this.confMigrater = Objects.requireNonNull(confMigrater);
        this.agentLogUploadRequestHandler = Objects.requireNonNull(agentLogUploadRequestHandler);

        this.serverUri = msg.getServerUri();
        this.relayUri = msg.getRelayUri();
        this.verifyId = msg.getVerifyId();
        this.threshold = msg.getThreshold();
    }
    
    @Override
    public void run() {
        updateAgentConfiguration(serverUri, relayUri, verifyId, threshold);
    }
    
    private void updateAgentConfiguration(String server, String relay, String verify, int threshold) {
        try {
            // A throwing test skips the migration, so the stored configuration is left as it was.
            confMigrater.testConnection(server, relay, verify, threshold);
            confMigrater.migrateConnectionConfiguration(server, relay);
        } catch (Exception e) {
            log.error("Update configuration failed", e);
            // This inner catch takes any Throwable, so an upload failure, including one raised
            // while building the entity, never escapes run; it is only logged.
            try {
                String content = getStringFromException(e);
                // For example, a clock reading of 12345 gives the name migrationLog-12345.txt.
                String filename = "migrationLog-" + System.currentTimeMillis() + ".txt";
                agentLogUploadRequestHandler.uploadAgentLogFile(filename, 
                        new StringEntity(content));
            } catch (Throwable t) {
                log.error("Error uploading failure logs to server", t);
            }
        }
    }
    
    private String getStringFromException(Exception e) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The stack trace is printed into the in-memory buffer and decoded as UTF-8. Closing a
        // ByteArrayOutputStream in finally has no effect on the returned string.
        try {
            PrintStream ps = new PrintStream(baos);
            e.printStackTrace(ps);
            return baos.toString("UTF-8");
        } finally {
            baos.close();
        }
    }
}
