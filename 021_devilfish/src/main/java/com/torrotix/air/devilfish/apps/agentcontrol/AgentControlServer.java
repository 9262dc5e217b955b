/*
 * Serves agent-control requests arriving as SaIncomingMsg messages. handleMessage picks a handler
 * by message type. The handlers reboot, shut down or upgrade the agent, report its metadata and
 * collected properties, update its license tag file, test connectivity, or migrate its connection
 * settings. Replies are SUCCESS control_response messages on the incoming dialogue, passed to
 * sendMessage. Each handler that uses the dialogue hands it to quietlyDeleteDialogue, often in a
 * finally block so this also happens on failure. Upgrade and connectivity downloads share one HTTP
 * sequence that ends in checkResponse. Migration failures are written to a temp file and uploaded
 * rather than rethrown.
 */
package com.torrotix.air.devilfish.apps.agentcontrol;

import com.torrotix.air.agent.AgentControl;
import com.torrotix.air.agent.PropertiesCollectorImpl;
import com.torrotix.air.agent.SwidTagUpdater;
import com.torrotix.air.devilfish.apps.WebUrlUpdatingApp;
import com.torrotix.air.devilfish.common.SaDialogue;
import com.torrotix.air.devilfish.common.SaIncomingMsg;
import com.torrotix.air.devilfish.common.SaOutgoingMsg;
import com.torrotix.air.devilfish.common.StatusCode;
import com.torrotix.air.devilfish.log.LogHandlerHttp;
import com.torrotix.air.devilfish.log.LogHandlerStrategy;
import com.torrotix.commons.util.IO;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.log4j.Logger;

public class AgentControlServer extends WebUrlUpdatingApp 
implements AgentControlConstants {
    private static final Logger log = Logger.getLogger(AgentControlServer.class);

    private final String agentName;
    private final AgentControl agentControl;
    private final HttpClient httpClient;
    /**
     * May be null; every HTTP request checks it before calling configureRequest, and it is passed
     * unchanged to LogHandlerHttp.
     */
    private final ProxyTracker proxyTracker;
    /**
     * Never null once constructed. The convenience constructors default it to
     * FailingConnectionTester, and with that default every migration request takes the failure
     * path.
     */
    private final ConnectionConfigurationMigrater connectionMigrater;
    /**
     * When false, handleUpgrade throws before touching the dialogue or downloading anything.
     */
    private final boolean allowUpgrades;

    
    /**
     * Defaults are no proxy tracker, upgrades allowed, and a FailingConnectionTester, which leaves
     * config migration disabled.
     */
    public AgentControlServer(
            String agentName, 
            AgentControl agentControl, 
            HttpClient httpClient) {
        this(agentName, agentControl, httpClient, null, true, new FailingConnectionTester());
    }
    
    public AgentControlServer(
            String agentName, 
            AgentControl agentControl, 
            HttpClient httpClient,
            boolean allowUpgrades) {
        this(agentName, agentControl, httpClient, null, allowUpgrades, new FailingConnectionTester());
    }
    
    /**
     * Takes a real migrater while still leaving the proxy tracker null.
     */
    public AgentControlServer(
            String agentName, 
            AgentControl agentControl, 
            HttpClient httpClient,
            boolean allowUpgrades,
            ConnectionConfigurationMigrater connTester) {
        this(agentName, agentControl, httpClient, null, allowUpgrades, connTester);
    }
    
    /**
     * All other constructors delegate here, so the null check makes a missing migrater fail at
     * construction instead of on the first migration request.
     */
    public AgentControlServer(
            String agentName, 
            AgentControl agentControl, 
            HttpClient httpClient,
            ProxyTracker proxyTracker,
            boolean allowUpgrades,
            ConnectionConfigurationMigrater connectionMigrater) {
        this.agentName = agentName;
        this.agentControl = agentControl;
        this.httpClient = httpClient;
        this.proxyTracker = proxyTracker;
        this.allowUpgrades = allowUpgrades;
        this.connectionMigrater = connectionMigrater;
        
        if (connectionMigrater == null) {
        	throw new NullPointerException("connectionMigrater is required");
        }
    }
    
    /**
     * No longer supported. Properties are ignored.
     */
    @Deprecated
    public AgentControlServer(
            String agentName, 
            AgentControl agentControl, 
            Map<String, String> properties, 
            Map<String, String> systemProperties,
            Map<String, String> environment, 
            HttpClient httpClient) {
        
        // The three maps are dropped; the result matches the three-argument constructor.
        this(agentName, agentControl, httpClient, null, true, new FailingConnectionTester());
    }

    /**
     * Nothing is released here; the HTTP client and other collaborators come from the caller and
     * are not closed by this class.
     */
    @Override
    public void destroy() {
    }

    @Override
    public String getAppName() {
        return "com.torrotix.air.devilfish.apps.agentcontrol.AgentControl";
    }

    @Override
    public void handleMessage(SaIncomingMsg msg) {
        String type = msg.getType();
        
        if (log.isTraceEnabled()) {
            log.trace("AgentControlServer.handleMessage() msg.type: " + 
                            type + ", msg.fromUrl: " + msg.getFromUrl() +
                            ", msg.status: " + msg.getStatusCode());
        }
        // Types not matched below, including error, control_ack and control_response, go to
        // handleError.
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
            else if ("control_migrate_config".equals(type)) {
                handleConfigMigration(msg);
            }
            else {
                handleError(msg, type);
            }
        }
        catch (Exception e) {
            // Checked and unchecked failures alike are wrapped, so callers only ever see
            // RuntimeException; the RuntimeException thrown inside handleUpgrade ends up wrapped
            // twice.
            throw new RuntimeException(
                "Error responding to agent control request.", e);
        }
    }

    private void handleGetMetadata(SaIncomingMsg msg) throws Exception {
        log.debug("Got Get Properties message");
        SaDialogue dialogue = msg.getDialogue();
        
        try {
            getPropertiesAndSend(msg);
        }
        finally {
            quietlyDeleteDialogue(dialogue);
        }
    }
    
    private void handleGetMetadataAndUpdateLicense(SaIncomingMsg msg) throws Exception { 
        log.debug("Got Get Properties message");
        SaDialogue dialogue = msg.getDialogue();
        
        try {
            // The metadata reply is passed to sendMessage before the license is written. If the
            // license update then fails, the reply has already gone out, and the exception reaches
            // handleMessage after quietlyDeleteDialogue runs.
            getPropertiesAndSend(msg);
            String licenseFilename = (String) msg.getProperty("prop_license_filename");
            String licenseText = (String) msg.getProperty("prop_license_text");
            
            SwidTagUpdater swidTagUpdater = new SwidTagUpdater();
            swidTagUpdater.updateSwidTagFile(licenseFilename, licenseText);
        }
        finally {
            quietlyDeleteDialogue(dialogue);
        }
    }

	private void handleUpdateLicense(SaIncomingMsg msg) throws Exception {
        log.debug("Got Update License message");
        SaDialogue dialogue = msg.getDialogue();
        
        try {
            String licenseFilename = (String) msg.getProperty("prop_license_filename");
            String licenseText = (String) msg.getProperty("prop_license_text");

            SwidTagUpdater swidTagUpdater = new SwidTagUpdater();
            swidTagUpdater.updateSwidTagFile(licenseFilename, licenseText);
        }
        finally {
            quietlyDeleteDialogue(dialogue);
        }
	}

    /**
     * Builds one SUCCESS control_response with version, work directory and name. It adds the
     * collected properties only when their hash differs from the one the requester sent, and adds
     * collector errors when there are any.
     */
    private void getPropertiesAndSend(SaIncomingMsg msg) throws Exception {
        SaOutgoingMsg respMsg = new SaOutgoingMsg(
                StatusCode.SUCCESS, 
                msg.getDialogue(),
                "control_response");
        
        // compute the agent work directory.
        String agentHome = System.getenv("AGENT_HOME");

        // Trailing slashes are trimmed so the separator added below is not doubled;
        // AGENT_HOME=/opt/agent// becomes /opt/agent, giving workdir /opt/agent/var/work/ where
        // the separator is /.
        while (agentHome.endsWith("/")) {
            agentHome = agentHome.substring(0, agentHome.length() - 1);
        }
        
        String workdir = agentHome + File.separator + "var" + File.separator + "work" + File.separator;

        respMsg.setProperty("prop_version", this.agentControl.getVersion());
        respMsg.setProperty("prop_workdir", workdir);
        respMsg.setProperty("prop_name", this.agentName);

        String testWebUrl = (String) msg.getProperty("prop_test_url");
        // The test URL goes to updateServerUrl before the collector is built from that same URL.
        updateServerUrl(testWebUrl);
        PropertiesCollector propertiesCollector = new PropertiesCollectorImpl(testWebUrl);
        int propertyLastHash = (Integer) msg.getProperty("prop_properties_last_hash");
        Map<String, String> collectedProperties = propertiesCollector.getProperties();
        // Map.hashCode sums key-hash XOR value-hash over the entries, so equal contents give equal
        // hashes; for example, an empty map hashes to 0, so a requester that sent 0 gets no
        // prop_properties when nothing was collected.
        if (collectedProperties.hashCode() != propertyLastHash) {
            respMsg.setProperty("prop_properties", collectedProperties);
            log.trace("Sending " + collectedProperties.size() + " properties");
        }
        else {
            log.trace("Property hash is unchanged - skipping properties.");
        }
        
        // Errors are attached whether or not the properties were skipped.
        Map<String, String> errors = propertiesCollector.getErrors();
        if (!errors.isEmpty()) {
            respMsg.setProperty("prop_errors", errors);
        }
        
        sendMessage(respMsg);
    }
    
    private void handleReboot(SaIncomingMsg msg) {
        
        SaDialogue dialogue = msg.getDialogue();
        // No reply is sent; the dialogue is handed off before restart is requested.
        quietlyDeleteDialogue(dialogue);
        
        this.agentControl.restart();
    }
    
    private void handleConnectivityTest(SaIncomingMsg msg) throws Exception {
        SaDialogue dialogue = msg.getDialogue();

        try {
            log.info("Running connectivity test");

            String agentHome = System.getenv("AGENT_HOME");
            
            String jarUrl = (String) msg.getProperty("prop_test_url");
            
            // runConnectivityTest reports a failed download in its text instead of throwing, so
            // that text still comes back in prop_log.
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
     * Protected so subclasses can override it. It refuses when upgrades are disabled, downloads
     * prop_test_url into air-agentupgrade.jar in the current working directory, and calls
     * agentControl.upgrade only if the download finished without an exception.
     */
    protected void handleUpgrade(SaIncomingMsg msg) {
        if (!allowUpgrades) {
            throw new RuntimeException("Agent does not allow upgrades!");
        }
        SaDialogue dialogue = msg.getDialogue();
        String jarUrl = (String) msg.getProperty("prop_test_url");
        log.info("Downloading jar file from : " + jarUrl);
        // The dialogue is handed off before the download, so no reply goes back on it; a download
        // failure shows up only as the exception thrown to handleMessage.
        quietlyDeleteDialogue(dialogue);

        try {
            HttpGet method = new HttpGet(jarUrl);

            try {
                File workingDirectory = new File(".");
                File upgradeJar = new File(workingDirectory, "air-agentupgrade.jar");

                if (this.proxyTracker != null) {
                    this.proxyTracker.configureRequest(method);
                }
                HttpResponse response = this.httpClient.execute(method);

                // Any status other than 200 throws here and skips the copy; the finally block
                // still releases the connection.
                checkResponse(method, response);

                InputStream dataStream = response.getEntity().getContent();

                IO.copy(dataStream, upgradeJar);
                dataStream.close();
            }
            finally {
                method.releaseConnection();
            }
        }
        catch (Exception e) {
            // catch everything
            throw new RuntimeException(e);
        }
        this.agentControl.upgrade();
    }

   
    
    /**
     * Runs testConnection first and migrateConnectionConfiguration only if the test returns
     * normally. Any exception from either step goes to handleMigrateAgentFailure and is not
     * rethrown, so handleMessage sees no error; with FailingConnectionTester the test always
     * throws UnsupportedOperationException, so every request ends up in the failure path.
     */
    private void handleConfigMigration(SaIncomingMsg msg) {
        String serverUri = (String)msg.getProperty("migrate_config_serverUri");
        String relayUri = (String)msg.getProperty("migrate_config_relayUri");
        String logUrl = (String)msg.getProperty("migrate_config_log_url");
        String logHeaderLabel = (String)msg.getProperty("migrate_config_log_header_label");
        String logHeader = (String)msg.getProperty("migrate_config_log_header");
        String verifyId = (String)msg.getProperty("migrate_config_verify_id");
        
        try {
            testWebConfig(serverUri, relayUri, verifyId);
            migrateAgent(serverUri, relayUri);
        }
        catch(ConnectException ce) {
            handleMigrateAgentFailure(serverUri, relayUri, logUrl, logHeaderLabel, logHeader, ce);
        }
        catch(Exception e) {
            handleMigrateAgentFailure(serverUri, relayUri, logUrl, logHeaderLabel, logHeader, e);
        }
        
    }
    
    private void testWebConfig(String serverUri, String relayUri, String verifyId) throws Exception {
        log.info("Testing Web Configuration");
        
        connectionMigrater.testConnection(serverUri, relayUri, verifyId);
    }
    
    private void migrateAgent(String serverUri, String relayUri) throws Exception {
        log.info("Migrating agent to new Web Configuration");
        
        connectionMigrater.migrateConnectionConfiguration(serverUri, relayUri);
        
    }
    
    /**
     * Writes the failure to a temp file and posts it through LogHandlerHttp. logUrl, the header
     * label and the header value go in extraArgs under logsUrl, authTokenHeader and authToken.
     * Only ConnectException and IOException are caught; a runtime exception from the upload
     * propagates out through handleMessage.
     */
    private void handleMigrateAgentFailure( String serverUri, 
                                            String relayUri, 
                                            String logUrl, 
                                            String headerLabel,
                                            String header, 
                                            Exception e) {
        log.warn("Web configuration failed", e);
        try {
            File f = writeExceptionToFile(serverUri, relayUri, e);

            File[] files = new File[] {f};
            LogHandlerStrategy strategy = new LogHandlerHttp(this.httpClient, this.proxyTracker);
            Map<String, Object> extraArgs = new HashMap<String, Object>();
            extraArgs.put("logsUrl",logUrl);
            extraArgs.put("authTokenHeader", headerLabel);
            extraArgs.put("authToken",header);
            boolean success = strategy.postLogsToServer(files, extraArgs);
            // A false return is logged with the same message as a connection failure.
            if(!success) {
                log.error("unable to connect to server to upload file");
            }            
        }
        catch (ConnectException ce) {
            log.error("unable to connect to server to upload file", ce);
        }
        catch(IOException ioe) {
            log.error("unable to create file to upload to server", ioe);
        }
    }

    private File writeExceptionToFile(String serverUri, String relayUri, Exception e) throws IOException {
        // Created in the default temporary-file directory, with a generated name that starts with
        // migrationLog and ends with .txt.
        File f = File.createTempFile("migrationLog", ".txt");
        PrintWriter printWriter = new PrintWriter(f);
        try {
            printWriter.println("Migration Failed");
            printWriter.println("Server Url is " + serverUri);
            printWriter.println("Relay Url is " + relayUri);
            printWriter.println();
            printWriter.println("The following error occured");
            e.printStackTrace(printWriter);
        }
        finally {
            printWriter.flush();
            printWriter.close();
        }
        return f;
    }

    /**
     * As with reboot, no reply is sent and the dialogue is handed off before shutdown is
     * requested.
     */
    private void handleShutdown(SaIncomingMsg msg) {
        SaDialogue dialogue = msg.getDialogue();
        quietlyDeleteDialogue(dialogue);
        this.agentControl.shutdown();
    }
    
    /**
     * Receives every type the dispatcher did not recognize. For type error, four status codes hand
     * off the dialogue, while UNSUPPORTED_MESSAGE_TYPE and unknown codes are only logged.
     * control_ack and control_response get an UNSUPPORTED_MESSAGE_TYPE reply carrying the same
     * type, and any other type gets no further action.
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
                log.error("Received something with a status code i don't know about : " + status);
            }
        }
        else if ("control_ack".equals(type)) {
            log.error("Received an ack from the agent control client!");
            SaOutgoingMsg outMsg = new SaOutgoingMsg(StatusCode.UNSUPPORTED_MESSAGE_TYPE, dialogue, type);
            sendMessage(outMsg);
        }
        else if ("control_response".equals(type)) {
            log.error("Received a response from the agent control client!");
            SaOutgoingMsg outMsg = new SaOutgoingMsg(StatusCode.UNSUPPORTED_MESSAGE_TYPE, dialogue, type);
            sendMessage(outMsg);
        }
    }

    @Override
    public boolean isDialogueInitiator(String msgType) {

        // This app can be a dialogue initiator
        // so we can tell the agent to reboot.
        boolean result = false;
        // True for exactly the eight types that handleMessage sends to a dedicated handler; error,
        // control_ack and control_response return false.
        if ("control_reboot".equals(msgType)
         || "control_upgrade".equals(msgType)
         || "control_shutdown".equals(msgType)
         || "control_get_metadata".equals(msgType)
         || "control_get_metadata_update_license".equals(msgType)
         || "control_update_license".equals(msgType)
         || "control_conn_test".equals(msgType)
         || "control_migrate_config".equals(msgType)) {
            result = true;
        }
        return result;
    }
    
    /**
     * Only 200 passes. 401 and 500 throw IOException, with 500 also appending the response body;
     * 404 and every other code throw RuntimeException, so a 302 yields the message 302 - followed
     * by the reason phrase. Both callers catch Exception and wrap the result in RuntimeException.
     */
    private void checkResponse(HttpRequestBase request, HttpResponse response) throws IOException {
        String reason = response.getStatusLine().getReasonPhrase();
        int statusCode = response.getStatusLine().getStatusCode();
        
        switch (statusCode) {
            case 200:
                break;
            case 401:
                throw new IOException(statusCode + " - Unauthorized access.");
            case 404:
                throw new RuntimeException(statusCode + " - " + request.getURI() + " not found!");
            case 500:
                throw new IOException(statusCode + " - " + reason + ": " + IO.readText(response.getEntity().getContent()));
            default:
                throw new RuntimeException(statusCode + " - " + reason);
        }
    }

    /**
     * Builds a readable report with one line per check, each ending in [OK] or [Failed], and a
     * Result paragraph explaining each failure.
     */
    private String runConnectivityTest(String agentHome, String url) {
        StringBuilder builder = new StringBuilder();
        builder.append("Test server to agent direct connection and agent settings...");
        // A null version counts as a failed settings check; the HTTP check still runs after it.
        if (agentControl.getVersion() != null) {
            builder.append("[OK]\n");
        }
        else {
            builder.append("[Failed]\n");
            builder.append("Result: The agent could not read its version and required properties from its ")
                .append("installation. Check the agent configuration to ensure AGENT_HOME is correct and that the ")
                .append("agent has permissions to all files in its directory. See the agent log for more details.\n");
        }
        
        builder.append("Testing agent to server HTTP connection by downloading "+url+"...");
        // The random suffix may be negative, as in .test-42, and the file sits in the current
        // working directory; the finally block deletes it whatever the outcome.
        File testFile = new File(".test" + new Random().nextInt());
        try {
            downloadServerFile(url, testFile);
            // The check passes only when no exception was thrown and the file exists afterwards.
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
            // downloadServerFile wraps its cause, so this message is the cause's toString, such as
            // java.io.IOException: 401 - Unauthorized access.
            builder.append("Exception: "+e.getMessage()).append("\n");
        }
        finally {
            testFile.delete();
        }
        return builder.toString();
    }
    
        
    /**
     * Same sequence as the upgrade download: optional proxy setup, execute, checkResponse, copy
     * the body to the file, close the stream, release the connection. Every exception is wrapped
     * in RuntimeException, so callers need not declare checked ones.
     */
    private void downloadServerFile(String url, File file) {
        try {
            HttpGet method = new HttpGet(url);
            
            try {
                if (this.proxyTracker != null) {
                    this.proxyTracker.configureRequest(method);
                }
                HttpResponse response = this.httpClient.execute(method);
                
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
            // catch everything
            throw new RuntimeException(e);
        }
    }
}
