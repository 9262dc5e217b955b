/*
 * Serves remote control requests for an agent. handleMessage sends each incoming message, by its
 * type string, to a handler that reboots, shuts down, upgrades, tests connectivity, reports
 * metadata or rewrites a license file. Each request handler takes the message's dialogue and
 * deletes it, either in a finally block or, for reboot, upgrade and shutdown, before the
 * disruptive work starts. Metadata and connectivity results go back as a "control_response" on
 * that same dialogue. The upgrade download and the connectivity test share the injected HttpClient
 * and checkResponse, and reboot, upgrade and shutdown hand their work to named daemon threads.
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
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.log4j.Logger;

/**
 * The handlers keep no state between messages; everything they need comes from the incoming
 * message and the three final fields.
 */
public class AgentControlServer extends BaseSaApp
    implements AgentControlConstants {
    private static final Logger log = Logger.getLogger(AgentControlServer.class);
    
    /**
     * Reported back as prop_name and prop_version in metadata replies; a null version makes the
     * first connectivity check report [Failed].
     */
    private final String agentName;
    private final String agentVersion;

    /**
     * Shared by the upgrade download and the connectivity-test download.
     */
    private final HttpClient httpClient;

    
    public AgentControlServer(String agentName, String agentVersion, HttpClient httpClient) {
        this.agentName = agentName;
        this.agentVersion = agentVersion;
        this.httpClient = httpClient;
    }

    @Deprecated
    public AgentControlServer(String agentName, 
            String agentVersion,
            Map<String, String> properties, 
            Map<String, String> systemProperties,
            Map<String, String> environment,
            HttpClient httpClient) {
        this.agentName = agentName;
        this.agentVersion = agentVersion;
        this.httpClient = httpClient;
    }
    
    public void destroy() {
    }
    
    
    public String getAppName() {
        return "com.torrotix.air.devilfish.apps.agentcontrol.AgentControl";
    }
    
    
    /**
     * Picks a handler by an exact, case-sensitive match on the message type, so "control_reboot"
     * goes to handleReboot; any type not listed falls through to handleError.
     */
    public void handleMessage(SaIncomingMsg msg) {
        String type = msg.getType();
        
        // The guard skips building the trace strings and walking every property when tracing is
        // off.
        if (log.isTraceEnabled()) {
            log.trace("AgentControlServer.handleMessage() msg.type: " + type 
                    + ", msg.fromUrl: " + msg.getFromUrl()
                    + ", msg.status: " + msg.getStatusCode());
            
            for (String propName: msg.getPropertyNames()) {
                log.trace("    " + propName + " = " + msg.getProperty(propName));
            }
        }
        
        // The handlers throw checked exceptions; they are wrapped here in a RuntimeException, so a
        // failed handler surfaces to the caller instead of being swallowed.
        try {
            if ("control_reboot".equals(type)) {
                handleReboot(msg);
            }
            else if ("control_conn_test".equals(type)) {
                handleConnectivityTest(msg);
            }
            else if ("control_upgrade".equals(type)) {
                handleUpgrade(msg);
            }
            else if ("control_shutdown".equals(type)) {
                handleShutdown(msg);
            }
            else if ("control_get_metadata".equals(type)) {
                handleGetMetadata(msg);
            }
            else if ("control_get_metadata_update_license".equals(type)) {
                handleGetMetadataAndUpdateLicense(msg);
            }
            else if ("control_update_license".equals(type)) { 
                handleUpdateLicense(msg);
            }
            else {
                handleError(msg, type);
            }
        } 
        catch (Exception e) {
            throw new RuntimeException("Error responding to agent control request.", e);
        }
    }


    /**
     * Replies with the agent metadata, then deletes the dialogue in finally, so it is removed even
     * when collecting or sending fails.
     */
    private void handleGetMetadata(SaIncomingMsg msg) throws Exception {
        log.debug("Got Get Properties message");
        SaDialogue dialogue = msg.getDialogue();
        try {
            getPropertiesAndSend(msg);
        } finally {
            quietlyDeleteDialogue(dialogue);
        }
    }
    
    
    /**
     * Sends the metadata before touching the license, so the reply has already gone out if the
     * license update then throws; the dialogue is deleted either way.
     */
    private void handleGetMetadataAndUpdateLicense(SaIncomingMsg msg) throws Exception {
        log.debug("Got Get Properties message");
        SaDialogue dialogue = msg.getDialogue();
        try {
            getPropertiesAndSend(msg);

            String licenseFilename = (String) msg.getProperty("prop_license_filename");
            String licenseText = (String) msg.getProperty("prop_license_text");
            new LicenseFileUpdater(licenseFilename, licenseText).updateLicenseFile();

        } finally {
            quietlyDeleteDialogue(dialogue);
        }
    }
    
    
    /**
     * Does the same license update as the combined handler but sends no reply on the dialogue.
     */
    private void handleUpdateLicense(SaIncomingMsg msg) throws Exception {
        log.debug("Got Update License message");
        SaDialogue dialogue = msg.getDialogue();
        try {
            String licenseFilename = (String) msg.getProperty("prop_license_filename");
            String licenseText = (String) msg.getProperty("prop_license_text");
            new LicenseFileUpdater(licenseFilename, licenseText).updateLicenseFile();

        } finally {
            quietlyDeleteDialogue(dialogue);
        }
    }


    /**
     * Builds a SUCCESS control_response on the request's dialogue carrying the version, work
     * directory and name, plus the collected properties only when they changed, plus any
     * collection errors.
     */
    private void getPropertiesAndSend(SaIncomingMsg msg) throws Exception {
        SaOutgoingMsg respMsg = new SaOutgoingMsg(StatusCode.SUCCESS, msg.getDialogue(), "control_response");

        // Trailing slashes are stripped so the separators are not doubled: "/opt/agent//" becomes
        // "/opt/agent", and on a Unix file system the work directory becomes
        // "/opt/agent/var/work/". AGENT_HOME must be set in the environment.
        String agentHome = System.getenv("AGENT_HOME");
        while (agentHome.endsWith("/")) {
            agentHome = agentHome.substring(0, agentHome.length() - 1);
        }
        String workdir = agentHome + File.separator + "var" + File.separator + "work" + File.separator;
        
        respMsg.setProperty("prop_version", agentVersion);
        respMsg.setProperty("prop_workdir", workdir);
        respMsg.setProperty("prop_name", agentName);
                    
        // The same prop_test_url is the server address the collector connects to when it works out
        // the agent's IP.
        String testWebUrl = (String) msg.getProperty("prop_test_url");
        PropertiesCollector propertiesCollector = new PropertiesCollector(testWebUrl);
        
        // The request must carry an Integer here. The reply includes prop_properties only when the
        // new map's hashCode differs from it, so a sender that passes back the hash of the map it
        // last received gets the map again only after a change.
        int propertyLastHash = (Integer) msg.getProperty("prop_properties_last_hash");
        HashMap<String, String> collectedProperties = propertiesCollector.getProperties();
        if (collectedProperties.hashCode() != propertyLastHash) {
            respMsg.setProperty("prop_properties", collectedProperties);
            log.trace("Sending " + collectedProperties.size() + " properties");
        }
        else {
            log.trace("Property hash is unchanged - skipping properties.");
        }
        
        // Must come after getProperties, because the IP probe inside getProperties is what fills
        // the collector's error map.
        Map<String, String> errors = propertiesCollector.getErrors();
        if (!errors.isEmpty()) {
            respMsg.setProperty("prop_errors", errors);
        }
        
        sendMessage(respMsg);
    }


    /**
     * Deletes the dialogue first and sends no reply; the restart work runs on a daemon thread
     * named "Restart Agent".
     */
    private void handleReboot(SaIncomingMsg msg) {
        SaDialogue dialogue = msg.getDialogue();
        quietlyDeleteDialogue(dialogue);

        log.info("Restarting Agent");

        // run the cycle in a separate thread after the currently processing message is handled
        AgentRestartRunnable runnable = new AgentRestartRunnable();
        startRunnableInNewThread(runnable, "Restart Agent");
    }


    /**
     * Runs both connectivity checks synchronously and returns their text report as prop_log in a
     * SUCCESS control_response; a failed check is written into the report rather than thrown.
     */
    private void handleConnectivityTest(SaIncomingMsg msg) throws Exception {
        SaDialogue dialogue = msg.getDialogue();
        try {
            log.info("Running connectivity test");

            String agentHome = System.getenv("AGENT_HOME");

            String jarUrl = (String) msg.getProperty("prop_test_url");
            String response = runConnectivityTest(agentHome, jarUrl);

            SaOutgoingMsg respMsg = new SaOutgoingMsg(StatusCode.SUCCESS, dialogue, "control_response");
            respMsg.setProperty("prop_log", response);
            sendMessage(respMsg);
        }
        finally {
            quietlyDeleteDialogue(dialogue);
        }
    }


    /**
     * Reads the jar URL from prop_test_url, removes the dialogue without replying, downloads the
     * jar and only then schedules the upgrade.
     */
    private void handleUpgrade(SaIncomingMsg msg) {
        SaDialogue dialogue = msg.getDialogue();

        String jarUrl = (String) msg.getProperty("prop_test_url");
        log.info("Downloading jar file from : " + jarUrl);
        // delete dialogue before the agent is actually restarted
        quietlyDeleteDialogue(dialogue);
        
        try {
            HttpGet method = new HttpGet(jarUrl);
            try {
                File workingDirectory = new File(".");                
                // The jar is saved under a fixed name in the process's current working directory.
                File upgradeJar = new File(workingDirectory, "air-agentupgrade.jar");
                HttpResponse response = httpClient.execute(method);
                // Any status other than 200 throws before anything is written, and the outer catch
                // rewraps it, so a failed download leaves handleUpgrade before initiateUpgrade is
                // reached.
                checkResponse(method, response);
                InputStream dataStream = response.getEntity().getContent();
                IO.copy(dataStream, upgradeJar);
                dataStream.close();
            }
            finally {
                // Releases the connection whether or not the copy succeeded.
                method.releaseConnection();
            }
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }

        initiateUpgrade();
    }

    
    /**
     * Removes the dialogue without replying, then schedules the shutdown on a daemon thread after
     * a 5000 ms delay.
     */
    private void handleShutdown(SaIncomingMsg msg) {
        SaDialogue dialogue = msg.getDialogue();
        quietlyDeleteDialogue(dialogue);

        initiateShutdown();
    }


    /**
     * Acts only on "error", "control_ack" and "control_response"; any other type that reaches here
     * is dropped with no log and no reply.
     */
    private void handleError(SaIncomingMsg msg, String type) throws Exception {
        SaDialogue dialogue = msg.getDialogue();
        StatusCode status = msg.getStatusCode();
        if ("error".equals(type)) { //ERROR MESSAGE
            // For the first four error statuses the dialogue is deleted; UNSUPPORTED_MESSAGE_TYPE
            // and unknown statuses are only logged, and the dialogue is left in place.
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
            else if(StatusCode.INITIAL.equals(status)) {
                log.error("Received initial from agentcontrol client for something other than reboot or upgrade!");
                quietlyDeleteDialogue(dialogue);
            }
            else if(StatusCode.UNSUPPORTED_MESSAGE_TYPE.equals(status)) {
                log.error("Received UNSUPPORTED_MESSAGE_TYPE from agentcontrol clent!");
            }
            else {
                log.error("Received something with a status code i don't know about : " + status);
            }
        }
        else if ("control_ack".equals(type)) {
            //unsupported message type
            log.error("Received an ack from the agent control client!");
            // Answers on the same dialogue with status UNSUPPORTED_MESSAGE_TYPE and echoes the
            // received type.
            SaOutgoingMsg outMsg = new SaOutgoingMsg(StatusCode.UNSUPPORTED_MESSAGE_TYPE, dialogue, type);
            sendMessage(outMsg);
        }
        else if ("control_response".equals(type)) {
            //unsupported message type
            log.error("Received a response from the agent control client!");
            SaOutgoingMsg outMsg = new SaOutgoingMsg(StatusCode.UNSUPPORTED_MESSAGE_TYPE, dialogue, type);
            sendMessage(outMsg);
        }
    }
    
    
    /**
     * True for exactly the seven request types that handleMessage dispatches; error, control_ack
     * and control_response are not initiators.
     */
    @Override
    public boolean isDialogueInitiator(String msgType) {
        boolean result = false;
        if ("control_reboot".equals(msgType)
                || "control_upgrade".equals(msgType)
                || "control_shutdown".equals(msgType)
                || "control_get_metadata".equals(msgType)
                || "control_get_metadata_update_license".equals(msgType)
                || "control_update_license".equals(msgType)
                || "control_conn_test".equals(msgType)) {
            result = true;
        }
        return result;
    }
    
    /**
     * Returns normally only for 200. A 401 or 500 throws IOException, and the 500 case reads the
     * response body into the message; 404 and every other code throw RuntimeException, so callers
     * must catch both kinds.
     */
    private void checkResponse(HttpRequestBase request, HttpResponse response) throws IOException {
        String reason = response.getStatusLine().getReasonPhrase();
        int statusCode = response.getStatusLine().getStatusCode();
        switch (statusCode) {
            case 200:
                break;
            case 401:
                throw new IOException(statusCode + " - Unauthorized access.");
            case 500:
                throw new IOException(statusCode + " - " + reason + ": " + IO.readText(response.getEntity().getContent()));
            case 404:
                throw new RuntimeException(statusCode + " - " + request.getURI() + " not found!");
            default:
                throw new RuntimeException(statusCode + " - " + reason);
        }
    }
    
    
    /**
     * Builds a two-part text report: first whether agentVersion was read, then whether a file can
     * be downloaded from url. Each part appends [OK] or [Failed], plus advice when it fails.
     */
    private String runConnectivityTest(String agentHome, String url) {
        StringBuilder builder = new StringBuilder();
        builder.append("Test server to agent direct connection and agent settings...");
        if (agentVersion != null) {
            builder.append("[OK]\n");
        }
        else {
            builder.append("[Failed]\n");
            builder.append("Result: The agent could not read its version and required properties from its ")
                .append("installation. Check the agent configuration to ensure AGENT_HOME is correct and that the ")
                .append("agent has permissions to all files in its directory. See the agent log for more details.\n");
        }        
        
        builder.append("Testing agent to server HTTP connection by downloading " + url + "...");
        // The random suffix gives a scratch name in the working directory such as ".test-1234567"
        // (nextInt can be negative); the file is deleted in finally whatever the outcome.
        File testFile = new File(".test" + new Random().nextInt());
        try {
            downloadServerFile(url, testFile);
            if (testFile.exists()) {
                builder.append("[OK]\n");
            }
            else {
                builder.append("[Failed]\n");
            }
        }
        catch (Exception e) {
            builder.append("[Failed]\n");
            builder.append("Result: Server can communicate with the agent to do work but the agent can not ")
                .append("download plugins or artifacts from the server and can not upload logs to the server. ")
                .append("Please check the server's 'External URL' setting in Settings - System Settings.\n");
            log.error("Error downloading test file!", e);
            // downloadServerFile wraps its failure, so this message is the cause's toString, for
            // example "java.io.IOException: 401 - Unauthorized access.".
            builder.append("Exception: " + e.getMessage()).append("\n");
        }
        finally {
            testFile.delete();
        }
        
        return builder.toString();
    }
    
    /**
     * Streams the body of a GET on url into file and turns any failure, including a checkResponse
     * error, into a RuntimeException.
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
    
    /**
     * Hands the upgrade to a daemon thread named "Upgrade Agent" and passes a 5000 ms delay to the
     * runnable.
     */
    private void initiateUpgrade() {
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
     * Daemon threads do not keep the JVM alive, so a pending restart, upgrade or shutdown thread
     * does not stop the process from exiting.
     */
    private void startRunnableInNewThread(Runnable runnable, String name) {
        Thread thread = new Thread(runnable, name);
        thread.setDaemon(true);
        thread.start();
    }
}
