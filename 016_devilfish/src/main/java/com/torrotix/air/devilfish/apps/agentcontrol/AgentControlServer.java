/*
 * Agent-side handler for control requests. handleMessage dispatches on the message type. Query
 * requests (version, properties, connectivity test) get one SUCCESS response, after which the
 * dialogue is deleted. Reboot, shutdown and upgrade delete the dialogue without replying, then
 * start the action on a daemon thread. The name, version and property maps are fixed at
 * construction, and the HttpClient is shared by the upgrade download and the connectivity-test
 * download.
 */
package com.torrotix.air.devilfish.apps.agentcontrol;

import com.torrotix.air.devilfish.common.BaseSaApp;
import com.torrotix.air.devilfish.common.SaDialogue;
import com.torrotix.air.devilfish.common.SaIncomingMsg;
import com.torrotix.air.devilfish.common.SaOutgoingMsg;
import com.torrotix.air.devilfish.common.StatusCode;
import com.torrotix.commons.util.IO;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Random;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.log4j.Logger;

public class AgentControlServer extends BaseSaApp implements
        AgentControlConstants {
    private static final Logger log = Logger.getLogger(AgentControlServer.class);
    private final String agentName;
    private final String agentVersion;
    /**
     * Put directly into the properties response; handleGetProperties also calls size() on this map
     * and the two below.
     */
    private final Map<String, String> properties;
    private final Map<String, String> systemProperties;
    private final Map<String, String> environment;
    /**
     * Used for both HTTP downloads: the upgrade jar and the connectivity-test file.
     */
    private final HttpClient httpClient;

    /**
     * No argument is checked. A null map fails later at size() in handleGetProperties, and a null
     * agentVersion makes the connectivity test report a failure.
     */
    public AgentControlServer(String agentName, String agentVersion,
    		Map<String, String> properties,
    		Map<String, String> systemProperties,
            Map<String, String> environment, HttpClient httpClient) {
        this.agentName = agentName;
        this.agentVersion = agentVersion;
        this.properties = properties;
        this.systemProperties = systemProperties;
        this.environment = environment;
        this.httpClient = httpClient;
    }

    public void destroy() {
        // ignore
    }
    
    public String getAppName() {
        return APP_NAME;
    }

    /**
     * Any exception a handler throws, checked or not, is wrapped in a RuntimeException with a
     * fixed message, so the method declares no checked exceptions.
     */
    public void handleMessage(SaIncomingMsg msg) {
        log.debug("AgentControlServer.handleMessage() msg: " + msg);
        String type = msg.getType();
        try {
            if (MSG_TYPE_REBOOT.equals(type)) {
                handleReboot(msg);
            }
            else if (MSG_TYPE_CONNECTIVITY_TEST.equals(type)) {
                handleConnectivityTest(msg);
            }
            else if (MSG_TYPE_UPGRADE.equals(type)) {
                handleUpgrade(msg);
            }
            else if (MSG_TYPE_SHUTDOWN.equals(type)) {
                handleShutdown(msg);
            }
            else if (MSG_TYPE_GET_VERSION.equals(type)) {
                handleGetVersion(msg);
            }
            else if (MSG_TYPE_GET_PROPS.equals(type)) {
                handleGetProperties(msg);
            }
            else {
                // Every unrecognised type, including error, ack and response, goes to handleError.
                handleError(msg, type);
            }
        }
        catch (Exception e) {
        	throw new RuntimeException(
        	        "Error responding to agent control request.", e);
        }
    }

    /**
     * Replies SUCCESS with the three maps under their PROP_ keys. The finally block deletes the
     * dialogue even if building or sending the reply throws.
     */
    private void handleGetProperties(SaIncomingMsg msg) throws Exception {
        log.debug("Got Get Properties message");
        SaDialogue dialogue = msg.getDialogue();

        try {
            // Sending response
            SaOutgoingMsg respMsg = new SaOutgoingMsg(StatusCode.SUCCESS,
                    dialogue, MSG_TYPE_RESPONSE);
            respMsg.setProperty(PROP_PROPERTIES, this.properties);
            respMsg.setProperty(PROP_ENVIRONMENT, this.environment);
            respMsg.setProperty(PROP_SYSTEM, this.systemProperties);
            
            log.trace("Sending " + properties.size() + " properties");
            log.trace("Sending " + systemProperties.size() + " system properties");
            log.trace("Sending " + environment.size() + " env vars");
            
            sendMessage(respMsg);
        } 
        finally {
            quietlyDeleteDialogue(dialogue);
        }
    }

    /**
     * The dialogue is deleted before anything else and no reply is sent. The restart runs on a
     * daemon thread so handleMessage returns at once.
     */
    private void handleReboot(SaIncomingMsg msg) {
        SaDialogue dialogue = msg.getDialogue();
    
        quietlyDeleteDialogue(dialogue);
    
        log.info("Restarting Agent");
        AgentRestartRunnable runnable = new AgentRestartRunnable();
        startRunnableInNewThread(runnable, "Restart Agent");
    }

    /**
     * runConnectivityTest catches download failures itself, so a failed download still produces a
     * SUCCESS reply. The outcome is readable only in the PROP_LOG text.
     */
    private void handleConnectivityTest(SaIncomingMsg msg) throws Exception {
        SaDialogue dialogue = msg.getDialogue();

        try {
            // Connectivity test
            log.info("Running connectivity test");
            String agentHome = System.getenv("AGENT_HOME");
            String jarUrl = (String) msg.getProperty(PROP_TEST_URL);
            String response = runConnectivityTest(agentHome, jarUrl);
    
            // Sending response
            SaOutgoingMsg respMsg = new SaOutgoingMsg(
                StatusCode.SUCCESS, dialogue, MSG_TYPE_RESPONSE);
            respMsg.setProperty(PROP_LOG, response);
    
            sendMessage(respMsg);
        }
        finally {
            quietlyDeleteDialogue(dialogue);
        }
    }

    /**
     * The dialogue is deleted before the download, so the client gets no reply either way.
     */
    private void handleUpgrade(SaIncomingMsg msg) {
        SaDialogue dialogue = msg.getDialogue();
        String jarUrl = (String) msg.getProperty(PROP_TEST_URL);
        log.info("Downloading jar file from : " + jarUrl);

        quietlyDeleteDialogue(dialogue);

        try {
            HttpGet method = new HttpGet(jarUrl);
            try {
                File workingDirectory = new File(".");
                // The jar is written to a fixed name in the process's current working directory.
                File upgradeJar = new File(workingDirectory,
                        "air-agentupgrade.jar");
                HttpResponse response = httpClient.execute(method);
                // checkResponse runs before the body is read, so any non-200 status throws before
                // anything is written to upgradeJar.
                checkResponse(method, response);
                InputStream dataStream = response.getEntity().getContent();
                IO.copy(dataStream, upgradeJar);
                dataStream.close();
            }
            finally {
                // Releasing in finally returns the connection even when execute, checkResponse or
                // the copy throws.
                method.releaseConnection();
            }
        }
        catch (Exception e) {
            // The wrapped exception escapes before initiateUpgrade, so a failed download never
            // triggers the upgrade restart.
            throw new RuntimeException(e);
        }

        initiateUpgrade();
    }

    /**
     * Deletes the dialogue without replying, then schedules the delayed shutdown.
     */
    private void handleShutdown(SaIncomingMsg msg) {
        SaDialogue dialogue = msg.getDialogue();
    
        quietlyDeleteDialogue(dialogue);
    
        initiateShutdown();
    }

    /**
     * Builds the work directory from AGENT_HOME. For example, "/opt/agent//" loses its trailing
     * slashes to become "/opt/agent", giving "/opt/agent/var/work/" with a "/" separator. A bare
     * "/" becomes "", giving "/var/work/". If AGENT_HOME is unset, getenv returns null and
     * endsWith throws a NullPointerException. The finally block still deletes the dialogue, and
     * handleMessage wraps the exception.
     */
    private void handleGetVersion(SaIncomingMsg msg) throws Exception {
        SaDialogue dialogue = msg.getDialogue();

        try {
            log.debug("Got Get Version message");
            // Build the work directory
            String agentHome = System.getenv("AGENT_HOME");
            while (agentHome.endsWith("/")) {
                agentHome = agentHome.substring(0, agentHome.length() - 1);
            }
            String workdir = agentHome + File.separator + "var" + File.separator + "work"
                    + File.separator;
    
            // Sending response
            SaOutgoingMsg respMsg = new SaOutgoingMsg(StatusCode.SUCCESS,
                    dialogue, MSG_TYPE_RESPONSE);
            respMsg.setProperty(PROP_VERSION, agentVersion);
            respMsg.setProperty(PROP_WORKDIR, workdir);
            respMsg.setProperty(PROP_NAME, agentName);
            
            sendMessage(respMsg);
        }
        finally {
            quietlyDeleteDialogue(dialogue);
        }
    }

    /**
     * Only "error", ack and response types are acted on. Any other unknown type is neither logged
     * nor answered, and its dialogue is left in place.
     */
    private void handleError(SaIncomingMsg msg, String type) throws Exception {
        SaDialogue dialogue = msg.getDialogue();
        StatusCode status = msg.getStatusCode();

        if ("error".equals(type)) {
            if (StatusCode.DIALOGUE_DOES_NOT_MATCH_APP.equals(status)) {
                log.error("REceived DialogueDoesNotMatchApp error from AgentControlClient!");
                quietlyDeleteDialogue(dialogue);
            }
            else if (StatusCode.DIALOGUE_NOT_FOUND.equals(status)) {
                log.error("Received DialogueNotFound from agentcontrol client!");
                quietlyDeleteDialogue(dialogue);
            }
            else if (StatusCode.APP_NOT_FOUND.equals(status)) {
                log.error("Received AppNotFound for agentcontrol client!");
                quietlyDeleteDialogue(dialogue);
            }
            else if (StatusCode.INITIAL.equals(status)) {
                log.error("Received initial from agentcontrol client for something other than reboot or upgrade!");
                quietlyDeleteDialogue(dialogue);
            }
            else if (StatusCode.UNSUPPORTED_MESSAGE_TYPE.equals(status)) {
                log.error("Received UNSUPPORTED_MESSAGE_TYPE from agentcontrol clent!");
            }
            else {
                log
                        .error("Received something with a status code i don't know about : "
                                + status);
            }
        }
        else if (MSG_TYPE_ACK.equals(type)) {
            log.error("Received an ack from the agent control client!");
            // Replies on the same dialogue with UNSUPPORTED_MESSAGE_TYPE, echoing the received
            // type.
            SaOutgoingMsg outMsg = new SaOutgoingMsg(StatusCode.UNSUPPORTED_MESSAGE_TYPE, dialogue, type);
            sendMessage(outMsg);
        }
        else if (MSG_TYPE_RESPONSE.equals(type)) {
            log.error("Received a response from the agent control client!");
            SaOutgoingMsg outMsg = new SaOutgoingMsg(StatusCode.UNSUPPORTED_MESSAGE_TYPE, dialogue, type);
            sendMessage(outMsg);
        }
    }

    /**
     * True for exactly the six request types handled in handleMessage, the same types the client
     * sends to start a dialogue.
     */
    @Override
    public boolean isDialogueInitiator(String msgType) {
        boolean result = false;
        if (MSG_TYPE_REBOOT.equals(msgType)
                || MSG_TYPE_UPGRADE.equals(msgType)
                || MSG_TYPE_SHUTDOWN.equals(msgType)
                || MSG_TYPE_GET_VERSION.equals(msgType)
                || MSG_TYPE_GET_PROPS.equals(msgType)
                || MSG_TYPE_CONNECTIVITY_TEST.equals(msgType)) {
            result = true;
        }
        return result;
    }

    // ----------------------------------------------------------------------
    // Utility methods
    // ----------------------------------------------------------------------
    private void checkResponse(HttpRequestBase request, HttpResponse response) throws IOException {
        String reason = response.getStatusLine().getReasonPhrase();
        int statusCode = response.getStatusLine().getStatusCode();
        
        switch (statusCode) {
            case (HttpStatus.SC_OK):
                return;
            case (HttpStatus.SC_UNAUTHORIZED):
                throw new IOException(statusCode + " - Unauthorized access.");
            case (HttpStatus.SC_NOT_FOUND):
                throw new RuntimeException(statusCode + " - " + request.getURI() + " not found!");
            case (HttpStatus.SC_INTERNAL_SERVER_ERROR):
                throw new IOException(statusCode + " - " + reason + ": "
                        + IO.readText(response.getEntity().getContent()));
            default:
                throw new RuntimeException(statusCode + " - " + reason);
        }
    }

    /**
     * Builds a two-line report. Line one checks only that agentVersion is non-null. Line two
     * downloads url to a temporary file. Each line ends in [OK] or [Failed], and a failure adds an
     * explanation. The agentHome argument does not affect the result.
     */
    private String runConnectivityTest(String agentHome, String url) {
        StringBuilder builder = new StringBuilder();

        builder.append("Test server to agent direct connection and agent settings...");

        if (agentVersion != null) {
            builder.append("[OK]\n");
        }
        else {
            builder.append("[Failed]\n");
            builder
                    .append("Result: The agent could not read its version and required properties from its ")
                    .append("installation. Check the agent configuration to ensure AGENT_HOME is correct and that the ")
                    .append("agent has permissions to all files in its directory. See the agent log for more details.\n");
        }

        builder
                .append("Testing agent to server HTTP connection by downloading "
                        + url + "...");
        // Random.nextInt can be negative, so names such as ".test-42" are possible. The file sits
        // in the working directory and is deleted in the finally block whatever the outcome.
        File testFile = new File(".test" + new Random().nextInt());

        try {
            downloadServerFile(url, testFile);

            // A download that returns without throwing normally leaves the file present. This
            // check reports [Failed] if it somehow does not.
            if (testFile.exists()) {
                builder.append("[OK]\n");
            }
            else {
                builder.append("[Failed]\n");
            }
        }
        catch (Exception e) {
            builder.append("[Failed]\n");
            builder
                    .append("Result: Server can communicate with the agent to do work but the agent can not ")
                    .append("download plugins or artifacts from the server and can not upload logs to the server. ")
                    .append("Please check the server's 'External URL' setting in Settings - System Settings.\n");
            log.error("Error downloading test file!", e);
            // The exception message is appended to the report, so the client sees the cause in
            // PROP_LOG.
            builder.append("Exception: " + e.getMessage()).append("\n");
        }
        finally {
            testFile.delete();
        }

        return builder.toString();
    }

    /**
     * Uses the same fetch pattern as handleUpgrade. Every failure, including status errors from
     * checkResponse, is rethrown as a RuntimeException for runConnectivityTest to catch.
     */
    private void downloadServerFile(String url, File file) {
        try {
            HttpGet method = new HttpGet(url);
            try {
                HttpResponse response = httpClient.execute(method);
                checkResponse(method, response);
                InputStream dataStream = response.getEntity().getContent();
                IO.copy(dataStream, file);
                dataStream.close();
            }
            finally {
                method.releaseConnection();
            }
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private void initiateUpgrade() {
        // The 5000L passed to the runnable matches the five-second delay in the log message.
        AgentUpgradeRunnable upgradeRunnable = new AgentUpgradeRunnable(5000L);
        log.info("Restarting agent for upgrade in 5 seconds....");
        startRunnableInNewThread(upgradeRunnable, "Upgrade Agent");
    }

    private void initiateShutdown() {
        AgentShutdownRunnable shutdownRunnable = new AgentShutdownRunnable(5000L);
        log.info("Shutting down agent in 5 seconds....");
        startRunnableInNewThread(shutdownRunnable, "Shutdown Agent");
    }

    /**
     * Daemon threads do not keep the JVM alive, and starting one lets the handler return before
     * the action runs.
     */
    private void startRunnableInNewThread(Runnable runnable, String name) {
        Thread thread = new Thread(runnable, name);
        thread.setDaemon(true);
        thread.start();
    }
}
