/*
 * Runs a messaging agent as a worker. run() starts a thread in a logging thread group, and that
 * thread configures log4j, optionally enables FIPS mode, loads installed.properties and takes an
 * exclusive file lock before building anything. Startup fills in a missing agent id and name,
 * writes them back to that file and copies every property into system properties. It then wires a
 * JMS connection, file-backed dialogue and message stores, a sender, a receiver and an app
 * registry into an SaContainer that carries ping, plugin-runtime and control apps. The worker
 * thread then waits for a file named shutdownFile, while shutdown, restart and upgrade go through
 * the WorkerImplLauncher singleton.
 */
package com.torrotix.air.agent;

import com.torrotix.air.devilfish.apps.agentcontrol.AgentControlServer;
import com.torrotix.air.devilfish.apps.ping.SaPingServer;
import com.torrotix.air.devilfish.apps.plugin.PluginRuntimeServer;
import com.torrotix.air.devilfish.common.CachingSaDialogueStore;
import com.torrotix.air.devilfish.common.DefaultSaAppRegistry;
import com.torrotix.air.devilfish.common.DefaultSaMessageReceiver;
import com.torrotix.air.devilfish.common.DefaultSaMessageSender;
import com.torrotix.air.devilfish.common.FileSaDialogueStore;
import com.torrotix.air.devilfish.common.FileSaMessageStore;
import com.torrotix.air.devilfish.common.SaAppRegistry;
import com.torrotix.air.devilfish.common.SaContainer;
import com.torrotix.air.devilfish.common.SaDialogueStore;
import com.torrotix.air.devilfish.common.SaMessageReceiver;
import com.torrotix.air.devilfish.common.SaMessageSender;
import com.torrotix.air.devilfish.common.SaMessageStore;
import com.torrotix.air.devilfish.common.SaStartable;
import com.torrotix.air.devilfish.common.SaTransport;
import com.torrotix.air.devilfish.jms.JmsAgentQueueSaTransport;
import com.torrotix.air.devilfish.log.LogHandlerHttp;
import com.torrotix.air.devilfish.log.LogHandlerStrategy;
import com.torrotix.air.mw.common.ShutdownReason;
import com.torrotix.air.mw.worker.Worker;
import com.torrotix.air.mw.worker.WorkerImplLauncher;
import com.torrotix.air.net.SocketFactoryStrategy;
import com.torrotix.air.net.SocketFactoryStrategySecure;
import com.torrotix.air.net.jms.BrokerStrategy;
import com.torrotix.air.net.jms.BrokerStrategyNone;
import com.torrotix.air.net.jms.ConnectionStrategy;
import com.torrotix.air.net.jms.ConnectionStrategyJmsActiveMQ;
import com.torrotix.air.plugin_command.runtime.AutomationPluginRuntime;
import com.torrotix.air.plugin_command.runtime.FetcherHttp;
import com.torrotix.air.plugin_command.xml.AutomationPluginRuntimeMarshallEngine;
import com.torrotix.commons.httpcomponentsutil.HttpClientBuilder;
import com.torrotix.commons.util.SortedProperties;
import com.torrotix.commons.util.UniqueIDGenerator;
import com.torrotix.commons.util.crypto.FIPSHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.LogManager;

import org.apache.commons.lang.StringUtils;
import org.apache.http.client.HttpClient;
import org.apache.log4j.Logger;
import org.apache.log4j.helpers.LogLog;

public class AgentWorker
        implements AgentConstants, AgentControl, Worker {
    /*************************************
     * Class Data
     *************************************/
    private final static Logger log = Logger.getLogger(AgentWorker.class);
    
    /**
     * Shared by every instance and stays null until configureLogging has run. configureLogging
     * sets it and shutdown interrupts it, which ends the watcher's sleep loop.
     */
    private static Thread log4jFileWatcherThread = null;
    
    /*************************************
     * Instance Data
     *************************************/
    /** the connector */
    private ConnectionStrategy connector;

    /** the client agent container */
    private SaContainer container;
    
    

    /**
     * Used for the worker thread, so any exception that escapes that thread is logged at FATAL
     * through this class's logger instead of the default handler.
     */
    static final class LoggingThreadGroup
            extends ThreadGroup {
        public LoggingThreadGroup() {
            super("AgentWorker");
        }

        public void uncaughtException(Thread t, Throwable e) {
            log.fatal(t + " terminated due to uncaught exception: " + e, e);
        }
    }

    /**
     * Looks up log4j.properties through this class's class loader. If the resource is absent, the
     * null URL makes urlToFile throw NullPointerException, which execute catches and logs.
     */
    protected static void configureLogging() {
        URL log4jURL = AgentWorker.class.getClassLoader().getResource("log4j.properties");
        
        // Keep Log4j's own internal logging quiet.
        LogLog.setQuietMode(true);
        LogLog.setInternalDebugging(false);
        
        // Start up the log4j file watcher to check for property changes. The updated properties will be used in the agent's JRE.
        Log4jFileWatcher log4jFileWatcher = new Log4jFileWatcher(urlToFile(log4jURL), 60000);
        // Reads the file once on this thread so logging is in place before execute continues.
        // update also records the file's modification time, so the watcher only reconfigures when
        // the file changes afterwards. Checks run every 60000 ms (one minute).
        log4jFileWatcher.update(); // initially read log4j properties file
        log4jFileWatcherThread = new Thread(log4jFileWatcher, "Log4j File Watcher");
        // Daemon, so the watcher never keeps the JVM alive on its own.
        log4jFileWatcherThread.setDaemon(true);
        log4jFileWatcherThread.start();

        // internal agent configures logging via AgentWorker
        // remove any handlers so that the output is not doubled
        LogManager.getLogManager().reset();
    }

    /**
     * Prefers toURI so percent-escapes are decoded, e.g. file:/opt/agent%20home/x becomes
     * /opt/agent home/x. When the URL is not a valid URI, or File rejects the URI (such as a
     * non-file scheme), the raw path is used with its escapes left as they are.
     */
    private static File urlToFile(URL url) {
        try {
            return new File(url.toURI());
        }
        catch (URISyntaxException e) {
            return new File(url.getPath());
        }
        catch (IllegalArgumentException e) {
            return new File(url.getPath());
        }
    }
    
    /**
     * The lock object that is to be acquired in order to prevent multiple agents from running at once. Otherwise, it
     * will be null.
     */
    private FileLock lock = null;

    /*************************************
     * Worker Operations
     *************************************/
    /**
     * @see com.torrotix.air.mw.worker.Worker#setArguments(java.util.List)
     */
    public void setArguments(List<String> arguments) {
    }

    /**
     * @see com.torrotix.air.mw.worker.Worker#run()
     */
    public void run() {
        // configure file logging
        // run on thread for crash logging
        new Thread(new LoggingThreadGroup(), "AgentWorkerThread") {
                    public void run() {
                        // Runs on the new thread, so run() returns at once while startup continues
                        // in the background.
                        execute();
                    }
                }.start();
    }
    
    public String getVersion() {
        return AgentVersion.getInstance().getVersion();
    }

    /*************************************
     * AgentControl Operations
     *************************************/
    /**
     * @see com.torrotix.air.agent.AgentControl#shutdown()
     */
    public void shutdown() {
        log.info("Initiating shutdown");
        // Interrupting makes the watcher's sleep throw InterruptedException, which ends its loop.
        if (log4jFileWatcherThread != null) {
            log4jFileWatcherThread.interrupt();
        }
        WorkerImplLauncher.getInstance().shutdown();
    }
    
    /**
     * @see com.torrotix.air.agent.AgentControl#restart()
     */
    public void restart() {
        log.info("Initiating restart");
        WorkerImplLauncher.getInstance().restart();
    }
    
    /**
     * @see com.torrotix.air.agent.AgentControl#upgrade()
     */
    public void upgrade() {
        log.info("Initiating upgrade");
        WorkerImplLauncher.getInstance().upgrade();
    }

    /*************************************
     * Instance Operations
     *************************************/
    private void execute() {
        try {
            // Logging comes first so every later message, including FIPS and lock errors, goes
            // through the configured appenders.
            configureLogging();
            // FIPS mode is switched on before startAgent creates the keystore-based socket factory
            // and the HTTP client.
            if (FIPSHelper.isFipsRequested()) {
                FIPSHelper.enableFips();
                log.info("*********************************");
                log.info("FIPS 140-2 Compliant Mode Enabled");
                log.info("*********************************");
            }
            SortedProperties props = readProperties();
            
            // Kept in a field so the lock stays referenced while the agent runs. A null result
            // means another process holds the lock or the lock file could not be opened; either
            // way the worker shuts down instead of starting.
            this.lock = acquireAgentExclusivityLock(props);
            if (this.lock == null) {
                log.error("The agent is already running");
                shutdown();
            }
            else {
                startAgent(props);
            }
        }
        catch (Throwable t) {
            // Errors here are only logged; unlike startAgent's handler, this path does not call
            // System.exit.
            log.error(t, t);
        }
    }
    
    /**
     * Builds components in constructor-dependency order, starts the container, then blocks the
     * calling thread until shutdownFile exists. Any Throwable is logged and the JVM exits with the
     * forced-shutdown code.
     */
    protected void startAgent(SortedProperties props) throws Exception {
        try {
            String agentVersion = null;
            try {
                // A failure here is only logged. agentVersion then stays null and is still passed
                // to the control server.
                agentVersion = AgentVersion.getInstance().getVersion();
                log.info("Agent version: " + agentVersion);
            }
            catch (Throwable t) {
                log.warn("Problems determining agent version!", t);
            }
            
            String agentId = props.getProperty("locked/agent.id");
            // Blank covers null, empty and whitespace-only. The new id is written back at once so
            // later runs reuse it, and it also serves as the client id of both the JMS connection
            // and the transport.
            if (StringUtils.isBlank(agentId)) {
                agentId = UniqueIDGenerator.getNextID();
                props.setProperty("locked/agent.id", agentId);
                storeProperties(props);
            }

            String agentName = props.getProperty("locked/agent.name");
            // Saved immediately, like the id, so a second store may follow the first in the same
            // run.
            if (StringUtils.isBlank(agentName)) {
                agentName = generateAgentName(props);
                props.setProperty("locked/agent.name", agentName);
                storeProperties(props);
            }
            
            String agentHomeStr = props.getProperty("locked/agent.home");
            // A missing locked/agent.home makes new File(null) throw NullPointerException, which
            // ends in the forced exit below.
            File agentHomeDir = new File(agentHomeStr);
            
            // Every property becomes a system property, and the two proxy keys are also mapped to
            // the standard http.proxyHost and http.proxyPort names. This must happen before
            // createHttpClient, which reads those system properties.
            for (Map.Entry<Object, Object> entry : props.entrySet()) {
                String key = String.valueOf(entry.getKey());
                String value = String.valueOf(entry.getValue());
                System.setProperty(key, value);
                
                if ("locked/agent.http.proxy.host".equals(key)) {
                    System.setProperty("http.proxyHost", value);
                }
                else if ("locked/agent.http.proxy.port".equals(key)) {
                    System.setProperty("http.proxyPort", value);
                }
            }
            
            HttpClient httpClient = createHttpClient();
            
            String keystorePath = props.getProperty("locked/agent.keystore");
            String keystorePasswordCrypt = props.getProperty("locked/agent.keystore.pwd");
            // Boolean.valueOf yields true only for "true" in any case, so a missing key gives
            // false.
            boolean isMutualAuth = Boolean.valueOf(props.getProperty("locked/agent.mutual_auth"));
            SocketFactoryStrategy socketFactoryStrategy =
                new SocketFactoryStrategySecure(keystorePath, keystorePasswordCrypt, isMutualAuth);

            // No embedded broker is used; the agent connects out to brokerUrl.
            BrokerStrategy brokerStrategy = new BrokerStrategyNone();

            // create our connector
            String brokerUrl = props.getProperty("locked/agent.brokerUrl");
            this.connector = new ConnectionStrategyJmsActiveMQ(
                socketFactoryStrategy, brokerStrategy, brokerUrl, agentId);
            // Started before the transport is created on top of it.
            this.connector.start();

            // the name of the topic this agent subscribes to
            String consumerDestName =
                props.getProperty("locked/agent.jms.agent.destination", "agentTopic");

            // the name of the queue this agent sends to
            String producerDestName =
                props.getProperty("locked/agent.jms.server.destination", "serverQueue");

            // create our jms connector
            SaTransport transport = new JmsAgentQueueSaTransport(
                this.connector, consumerDestName, producerDestName, agentId);

            // Store directories default to paths under the agent home, e.g. home /opt/agent gives
            // /opt/agent/var/sa/dialogue. Unlike most keys here, these use no locked/ prefix.
            File dialogueStoreDir = new File(props.getProperty("agent.sa.dialogue.dir",
                agentHomeStr + File.separator + "var/sa/dialogue"));
            File inboundStoreDir = new File(props.getProperty("agent.sa.inbound.dir",
                agentHomeStr + File.separator + "var/sa/inbound"));
            File outboundStoreDir = new File(props.getProperty("agent.sa.outbound.dir",
                agentHomeStr + File.separator + "var/sa/outbound"));
            // The same flag goes to both the sender and the receiver.
            boolean retryOnStart = Boolean.valueOf(
                props.getProperty("agent.sa.retryOnStart", AGENT_SA_RETRY_ON_START_DEFAULT));

            // create required components
            SaDialogueStore dialogueStore =
                new CachingSaDialogueStore(new FileSaDialogueStore(dialogueStoreDir));

            SaMessageStore inboundStore =
                new FileSaMessageStore(inboundStoreDir);

            SaMessageStore outboundStore =
                new FileSaMessageStore(outboundStoreDir);

            // create required message-delivery components
            SaMessageSender messageSender =
                new DefaultSaMessageSender(outboundStore, transport, retryOnStart);

            // The sender is built first because the registry and the receiver both take it, and
            // the receiver also needs the registry.
            SaAppRegistry appRegistry =
                new DefaultSaAppRegistry(dialogueStore, messageSender);

            SaMessageReceiver messageReceiver =
                new DefaultSaMessageReceiver(
                    appRegistry, dialogueStore, messageSender, inboundStore, retryOnStart);

            // build the container
            this.container = new SaContainer(
                appRegistry, dialogueStore, messageReceiver, messageSender, transport, new SaStartable[0]);

            // configure our ping app
            SaPingServer pingApp = new SaPingServer();
            this.container.addApp(pingApp);
            
            // A missing temp directory is created. A creation failure is only logged and startup
            // continues.
            String systemTemp = System.getProperty("java.io.tmpdir");
            File tempDir = new File(systemTemp);
            if (!tempDir.exists()) {
                boolean tempDirCreated = tempDir.mkdirs();
                
                if (!tempDirCreated) {
                    log.error("The agent's temp directory could not be created. This could cause issues when the agent for running jobs/steps.");
                }
            }
            
            // Plugin storage is fixed under the agent home and is not read from a property. A
            // mkdirs failure is only logged.
            File pluginStorageDir = new File(agentHomeDir, "var/plugins");
            if (!pluginStorageDir.exists()) {
                boolean pluginDirCreated = pluginStorageDir.mkdirs();
                
                if (!pluginDirCreated) {
                    log.error("The agent's plugin directory could not be created. This could cause issues when trying to add or use plugins with the agent.");
                }
            }
            
            AutomationPluginRuntimeMarshallEngine engine =
                    AutomationPluginRuntimeMarshallEngine.getInstance();
            // The single HttpClient is shared by the plugin fetcher, the plugin log handler and
            // the control server.
            FetcherHttp fetcher = new FetcherHttp(pluginStorageDir, httpClient);
            AutomationPluginRuntime runtime = new AutomationPluginRuntime(fetcher, engine);
            runtime.setDisplayDetailsInOutput(true);
            LogHandlerStrategy logHandler = new LogHandlerHttp(httpClient);
            PluginRuntimeServer pluginServer =
                    new PluginRuntimeServer(runtime, logHandler);
            this.container.addApp(pluginServer);
            
            // The snapshot is taken after the id and name were added, so the control server sees
            // them too.
            Map<String,String> properties = new HashMap<String,String>();
            for (Object key : props.keySet()) {
                String propName = (String) key;
                String propValue = props.getProperty(propName);
                properties.put(propName, propValue);
            }
            
            Map<String,String> environment = new HashMap<String,String>();
            environment.putAll(System.getenv());
            
            Map<String,String> system = new HashMap<String,String>();
            // The raw cast lets the Properties map be copied as strings. By now it includes every
            // agent property copied in above.
            system.putAll((Map) System.getProperties());
            
            AgentControlServer controlServer =
                    new AgentControlServer(agentName, agentVersion, properties, system,
                                            environment, httpClient);
            this.container.addApp(controlServer);
        
            // Started only after all three apps are registered.
            this.container.start();
            log.info("Agent started");
            
            // Resolved against the working directory. A leftover file from an earlier run is
            // deleted so the wait below does not end immediately.
            File shutdownFile = new File("shutdownFile");
            if (shutdownFile.exists()) {
                shutdownFile.delete();
            }
            
            // Polls every 3000 ms. Once the file appears, the loop ends and startAgent returns
            // normally.
            while (!shutdownFile.exists()) {
                Thread.sleep(3000);
            }
        }
        catch (Throwable t) {
            // Logging sits in its own try so a failure while logging cannot skip the exit in
            // finally.
            try {
                log.error(t, t);
            }
            catch (Throwable t2) { }
            finally {
                System.exit(ShutdownReason.WORKER_FORCED_SHUTDOWN.getCode());
            }
        }
    }

    /**
     * Handles acquiring the necessary file lock to make sure that only one agent can run at a time.
     * 
     * @param props the {@link Properties} used to configure the agent
     * @return the acquired {@link FileLock}; null if the lock could not be acquired
     */
    protected FileLock acquireAgentExclusivityLock(Properties props) {
        File lockFile = null;
        FileLock agentExclusivityLock = null;

        // Defaults to agent.lck in the working directory. tryLock returns null without waiting
        // when another process holds the lock. The OverlappingFileLockException thrown when this
        // JVM already holds the lock is not an IOException, so it propagates to execute.
        try {
            // attempt to lock the agent.lck file
            lockFile = new File(props.getProperty("agent.sa.lockFile", "agent.lck"));
            
            // The stream is never closed, because closing it would close the channel and release
            // the lock.
            @SuppressWarnings("resource")
            FileOutputStream outputStream = new FileOutputStream(lockFile);

            FileChannel fileChannel = outputStream.getChannel();
            agentExclusivityLock = fileChannel.tryLock();
        }
        catch (IOException e) {
            // There was an error opening the lock file, which probably means that locking the file is not supported;
            // this probably will only occur if the agent is being run from an NFS share
            log.error("Unable to acquire agent exclusivity lock file '" + lockFile + "'. This can be "
                    + "caused if the lock file is on NFS.", e);
        }
        
        return agentExclusivityLock;
    }

    /**
     * Read a property file bundled with the worker
     */
    protected SortedProperties readProperties()
            throws IOException {

        // locate the conf file
        SortedProperties props = null;
        // A missing file throws FileNotFoundException out of readProperties, and execute catches
        // it.
        File confFile = getAgentConfFile();
        InputStream in = new FileInputStream(confFile);
        
        try {
            props = new SortedProperties();
            props.load(in);
        } finally {
            in.close();
        }
        
        return props;
    }
    
    protected File getAgentConfFile() {
        // Uses the current thread's context class loader, unlike configureLogging, which uses this
        // class's loader. A missing resource gives a null URL, and urlToFile then throws
        // NullPointerException.
        URL agentConfUrl = Thread.currentThread().getContextClassLoader()
            .getResource("installed.properties");
        
        return urlToFile(agentConfUrl);
    }
    
    protected void storeProperties(SortedProperties props)
            throws IOException {
        
        File confFile = getAgentConfFile();
        // Overwrites the same installed.properties file that readProperties loaded.
        FileOutputStream out = new FileOutputStream(confFile);
        
        try {
            props.store(out);
        }
        finally {
            out.close();
        }
    }

    
    /**
     * Builds a name from the local host and locked/agent.home according to
     * locked/agent.name.scheme. Example: with host build01, canonical name build01.corp.lan and
     * home /opt/agent, "host" gives build01, "host-path" gives build01:/opt/agent and
     * "canonical-host" gives build01.corp.lan. Any other value, whether blank or missing, gives
     * build01.corp.lan:/opt/agent.
     */
    private String generateAgentName(SortedProperties props) throws IOException {
        InetAddress address = InetAddress.getLocalHost();
        String host = address.getHostName();
        
        String canonicalHost = address.getCanonicalHostName();
        
        String path = props.getProperty("locked/agent.home");
        
        // fall back to the host name when the canonical name is only the IP address
        if (canonicalHost.equals(address.getHostAddress())) {
            canonicalHost = host;
        }
        
        String scheme = props.getProperty("locked/agent.name.scheme",
                "canonical-host-path");
        scheme = StringUtils.trimToNull(scheme);
        
        String agentName;
        if ("host".equals(scheme)) {
            agentName = host;
        }
        else if ("host-path".equals(scheme)) {
            agentName = host + ":" + path;
        }
        else if ("canonical-host".equals(scheme)) {
            agentName = canonicalHost;
        }
        else {
            agentName = canonicalHost + ":" + path;
        }
        
        // Names longer than 255 characters are cut to their first 255.
        if (agentName.length() > 255) {
            agentName = agentName.substring(0, 255);
        }
        
        return agentName;
    }
    
    private HttpClient createHttpClient() {
        HttpClientBuilder builder = new HttpClientBuilder();
        
        // Reads the system properties that startAgent set from the proxy keys, or that were given
        // at JVM start. A blank port leaves 0. A non-numeric port throws NumberFormatException,
        // which ends startup through startAgent's forced exit.
        String httpProxyHost = System.getProperty("http.proxyHost");
        String httpProxyPortStr = System.getProperty("http.proxyPort");
        int httpProxyPort = 0;
        if (StringUtils.isNotBlank(httpProxyPortStr)) {
            httpProxyPort = Integer.parseInt(httpProxyPortStr);
        }
        builder.setProxyHost(httpProxyHost);
        builder.setProxyPort(httpProxyPort);
        
        builder.setTrustAllCerts(true);
        
        return builder.buildClient();
    }
}
