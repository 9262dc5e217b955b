/*
 * Starts a configurable number of simulated agent clients in one JVM, or only prepares their
 * certificates. Settings come from an optional properties file, with a default for every key. main
 * builds shared helpers and server and proxy lists, then, per agent index, builds a factory
 * (shared or per agent), a properties collector, a certificate and an AgentWSClient, and starts
 * it. Starts run either one by one on the main thread with a pause between them, or concurrently
 * on a pool. The main thread then sleeps forever so the clients keep running.
 */
package com.torrotix.air.agent.dummy;

import com.torrotix.air.agent.AgentNetworkInfoLookup;
import com.torrotix.air.agent.AgentVersion;
import com.torrotix.air.agent.cmd.external.ExternalCommandFactory;
import com.torrotix.air.agent.comm.AgentWSClient;
import com.torrotix.air.agent.comm.AgentWSClientFactory;
import com.torrotix.air.agent.comm.FilesWrapper;
import com.torrotix.air.agent.comm.PathUtils;
import com.torrotix.air.agentrelay.comm.DaemonThreadFactory;
import com.torrotix.air.devilfish.PlatformHelper;
import com.torrotix.air.devilfish.agentcomm.AgentFeatures;
import com.torrotix.air.devilfish.agentcomm.AgentId;
import com.torrotix.air.devilfish.agentcomm.ProxyAddress;
import com.torrotix.air.devilfish.agentcomm.PublicKeyPinDirectory;
import com.torrotix.air.devilfish.agentcomm.ServerConnectionInfo;
import com.torrotix.air.devilfish.jms.secure.registration.CertificateKeyPair;
import com.torrotix.air.devilfish.jms.secure.registration.CertificateStore;
import com.torrotix.commons.util.IO;
import com.torrotix.jpackfp.CPU;
import com.torrotix.jpackfp.CPUUtils;
import com.torrotix.jpackfp.OS;
import com.torrotix.jpackfp.OSUtils;

import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.handler.ssl.util.InsecureTrustManagerFactory;

import java.io.BufferedInputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

/**
 * All members are static; generateCert is used both by the cert-only path and by every agent
 * start, so both paths read and write the same keystore files.
 */
@SuppressWarnings("unchecked")
public class NettyDummyAgentMain {
    
    private static final Logger root = Logger.getRootLogger();
    private static final Logger log = Logger.getLogger(NettyDummyAgentMain.class);
    
    static {
        // Running in a static initializer sets a single console appender before main runs; the
        // INFO level set here is later replaced by the logLevel property.
        root.removeAllAppenders();
        root.addAppender(new ConsoleAppender(new PatternLayout("%d{yyyy-MM-dd HH:mm:ss.SSS} %-5p %t %c> %m%n")));
        root.setLevel(Level.INFO);
    }

    /**
     * NCPU sizes the cert and start pools, the shared reconnect scheduler and the fixed pools made
     * by newExecutorService.
     */
    private static final int NCPU = Runtime.getRuntime().availableProcessors();

    public static void main(String[] args) throws Exception {
        boolean generateCertsOnly = false;
        File configFile = null;
        // Any argument other than the flag is taken as the config file path, so with several the
        // last one wins; with none, every setting below uses its default.
        for (String arg : args) {
            if (arg.equals("--generate-certs-only")) {
                generateCertsOnly = true;
            }
            else {
                configFile = new File(arg);
            }
        }
        
        Properties props = new Properties();
        if (configFile != null) {
            BufferedInputStream in = IO.openInput(configFile);
            try {
                props.load(in);
            }
            finally {
                // Closing in finally releases the file even when load throws on malformed input.
                in.close();
            }
        }
        
        final int DEFAULT_COUNT = 1;
        // Agent ids run from countStart to countStart+count-1; e.g. count 3 and countStart 10 give
        // suffixes 000010, 000011 and 000012.
        final int count = Integer.parseInt(props.getProperty("count", String.valueOf(DEFAULT_COUNT)));
        
        final int DEFAULT_COUNT_START = 0;
        final int countStart = Integer.parseInt(props.getProperty("countStart", String.valueOf(DEFAULT_COUNT_START)));

        final long DEFAULT_START_SPACING = 0;
        // startSpacing is passed to Thread.sleep, so it is in milliseconds; any positive value
        // switches starts to sequential mode on the main thread.
        final long startSpacing = Long.parseLong(props.getProperty("startSpacing", String.valueOf(DEFAULT_START_SPACING)));

        final String DEFAULT_SERVER_HOST = "localhost";
        final String DEFAULT_SERVER_PORT = "7919";
        final String serverHost = props.getProperty("serverHost", DEFAULT_SERVER_HOST);
        final String serverPort = props.getProperty("serverPort", DEFAULT_SERVER_PORT);

        final String DEFAULT_SERVERS = "wss://" + serverHost + ":" + serverPort;
        final String servers = props.getProperty("servers", DEFAULT_SERVERS);

        final String DEFAULT_PROXIES = null;
        // A null default means no proxies unless the property is present; proxyList then stays
        // empty.
        final String proxies = props.getProperty("proxies", DEFAULT_PROXIES);
        
        final String DEFAULT_AGENT_ID_PREFIX = "abcdef-";
        final String agentIdPrefix = props.getProperty("agentIdPrefix", DEFAULT_AGENT_ID_PREFIX);
        
        final String DEFAULT_AGENT_NAME_PREFIX = "dummy-comm2017-";
        final String agentNamePrefix = props.getProperty("agentNamePrefix", DEFAULT_AGENT_NAME_PREFIX);
        
        final String DEFAULT_AGENT_HOME_PREFIX = "/tmp/ucd/agent-";
        final String agentHomePrefix = props.getProperty("agentHomePrefix", DEFAULT_AGENT_HOME_PREFIX);
        
        final String DEFAULT_AGENT_VERSION = "6.3.99.99.99999999";
        final String agentVersion = props.getProperty("agentVersion", DEFAULT_AGENT_VERSION);

        // Get these from calling ENV vars
        final String DEFAULT_AGENT_USER = defaulted(System.getenv("USER"), "root");
        final String agentUser = props.getProperty("agentUser", DEFAULT_AGENT_USER);

        final String DEFAULT_AGENT_PATH_PREFIX = defaulted(System.getenv("PATH"), "/usr/local/bin:/usr/bin:/bin");
        // Each agent's path is this value with the agent id appended directly, e.g. /usr/bin:/bin
        // plus 000001 gives /usr/bin:/bin000001.
        final String agentPathPrefix = props.getProperty("agentPath", DEFAULT_AGENT_PATH_PREFIX);

        final int DEFAULT_MAX_HTTP_CONNECTIONS = 2;
        // The same value is passed for two factory parameters.
        final int maxHttpConnections = Integer.parseInt(props.getProperty("maxHttpConnections", String.valueOf(DEFAULT_MAX_HTTP_CONNECTIONS)));
        
        final boolean DEFAULT_SHARE_THREAD_POOLS = true;
        final boolean shareThreadPools = Boolean.parseBoolean(props.getProperty("shareThreadPools", String.valueOf(DEFAULT_SHARE_THREAD_POOLS)));
        
        final int DEFAULT_SHARED_THREAD_POOL_SCALE = 2;
        // The scale multiplies NCPU in newExecutorService; 0 selects unbounded cached pools, and a
        // negative value is rejected below.
        final int sharedThreadPoolScale = Integer.parseInt(props.getProperty("sharedThreadPoolScale", String.valueOf(DEFAULT_SHARED_THREAD_POOL_SCALE)));
        
        final String DEFAULT_LOG_LEVEL = "ERROR";
        final String logLevel = props.getProperty("logLevel", DEFAULT_LOG_LEVEL);
        
        final double DEFAULT_COMMAND_DURATION = 0;
        final double commandDuration = Double.parseDouble(props.getProperty("commandDuration", String.valueOf(DEFAULT_COMMAND_DURATION)));

        final boolean DEFAULT_PUBLIC_KEY_PIN_CHECK_ENABLED = true;
        final boolean publicKeyPinCheckEnabled = Boolean.parseBoolean(props.getProperty("publicKeyPinCheckEnabled", String.valueOf(DEFAULT_PUBLIC_KEY_PIN_CHECK_ENABLED)));

        if (sharedThreadPoolScale < 0) {
            throw new RuntimeException("bad sharedThreadPoolScale: " + sharedThreadPoolScale);
        }
        
        // This logger stays at INFO so progress messages print even though the root level defaults
        // to ERROR; log4j's Level.toLevel maps an unknown name to DEBUG.
        log.setLevel(Level.INFO);
        root.setLevel(Level.toLevel(logLevel));
        
        List<URI> serverList = new ArrayList<>();
        // Empty entries, such as from a trailing comma, are skipped; a malformed URI throws
        // URISyntaxException out of main.
        for (String s : servers.split(",")) {
            s = s.trim();
            if (!s.isEmpty()) {
                serverList.add(new URI(s));
            }
        }
        
        List<ProxyAddress> proxyList = new ArrayList<>();
        if (proxies != null) {
            for (String p : proxies.split(",")) {
                p = p.trim();
                if (!p.isEmpty()) {
                    try {
                        // Each entry is split at its first colon into host and port, e.g.
                        // proxy1:3128; an entry with no colon, like proxy1, or an empty host, like
                        // :3128, is rejected.
                        int i = p.indexOf(':');
                        if (i == -1) {
                            throw new RuntimeException("invalid proxies: " + proxies);
                        }
                        String host = p.substring(0, i);
                        if (host.isEmpty()) {
                            throw new RuntimeException("invalid proxies: " + proxies);
                        }
                        // The host is resolved here, so an unresolvable proxy name stops startup
                        // before any agent is created.
                        InetAddress addr = InetAddress.getByName(host);
                        int port = Integer.parseInt(p.substring(i + 1));
                        proxyList.add(new ProxyAddress(new InetSocketAddress(addr, port)));
                    }
                    catch (UnknownHostException e) {
                        throw new RuntimeException("invalid proxies: " + proxies, e);
                    }
                    catch (NumberFormatException e) {
                        throw new RuntimeException("invalid proxies: " + proxies, e);
                    }
                }
            }
        }
        
        // The version is set globally before any client is created.
        AgentVersion.getInstance().setVersion(agentVersion);
        
        // These helpers are built once and shared by every agent, whichever pool mode is used.
        final PlatformHelper platformHelper = new PlatformHelper();
        final ExternalCommandFactory externalCommandFactory = new DummyExternalCommandFactory(commandDuration);
        final ServerConnectionInfo connInfo = new ServerConnectionInfo(serverList, proxyList);
        final OS os = new OSUtils().getCurrent();
        final CPU cpu = new CPUUtils().getCurrent();
        final FilesWrapper filesWrapper = new FilesWrapper();
        final PathUtils pathUtils = new PathUtils(filesWrapper);
        
        final AgentWSClientFactory sharedFactory;
        // When shared, one factory and one set of pools serve all agents; otherwise each start
        // runnable builds its own factory with cached pools and a one-thread reconnect scheduler,
        // each named with the agent id.
        if (shareThreadPools) {
            sharedFactory = new AgentWSClientFactory(
                    newExecutorService(sharedThreadPoolScale, new DaemonThreadFactory("csm-pool")),
                    newExecutorService(sharedThreadPoolScale, new DaemonThreadFactory("csm-process-pool")),
                    newExecutorService(sharedThreadPoolScale, new DaemonThreadFactory("ws-comm-pool")),
                    Executors.newScheduledThreadPool(NCPU, new DaemonThreadFactory("reconnect-timer-pool")),
                    connInfo, platformHelper,
                    new NioEventLoopGroup(0, new DaemonThreadFactory("netty-pool")),
                    externalCommandFactory, maxHttpConnections, maxHttpConnections,
                    new AgentFeatures(new String[]{"comm-2017", "dummy-agent", "compact", "compact-capable"}),
                    InsecureTrustManagerFactory.INSTANCE, new DummySwidTagUpdater(), Paths.get("upgrade-placeholder-path.jar"), new DummyJavaHomeHelper(), pathUtils, os, cpu);
        }
        else {
            sharedFactory = null;
        }

        // The executor stays null when starts are spaced, which is why the shutdown below is
        // guarded.
        ExecutorService clientStartExecutor = null;
        
        // Check if we're only generating certs
        if (generateCertsOnly) {
            log.info("Generating " + count + " certs...");
            clientStartExecutor = Executors.newFixedThreadPool(NCPU);
            // Counting down in finally lets await return even if a task fails, though a failure
            // also ends the JVM through System.exit.
            final CountDownLatch doneLatch = new CountDownLatch(count);
            for (int i = 0; i < count; i++) {
                // %06d zero-pads to six digits, e.g. 42 becomes 000042; larger numbers keep all
                // their digits.
                final String id = String.format("%06d", i+countStart);
                Runnable generateCertRunnable = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // generateCert reuses a key pair already in the keystore, so a later
                            // agent run picks up the certificates made here.
                            generateCert(agentIdPrefix + id);
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                            System.exit(1);
                        }
                        finally {
                            doneLatch.countDown();
                        }
                    }};
                
                clientStartExecutor.execute(generateCertRunnable);
            }
            // The main thread waits for all count tasks, then stops the pool and returns without
            // starting any agents.
            doneLatch.await();
            clientStartExecutor.shutdown();
            log.info("Done.");
            return;
        }

        log.info("Starting " + count + " agents...");
        for (int i = 0; i < count; i++) {
            final String id = String.format("%06d", i+countStart);
            
            Runnable clientStartRunnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        // A non-null shared factory is reused as is; a null one means pools are
                        // not shared and this agent gets a factory of its own.
                        AgentWSClientFactory factory = sharedFactory;
                        if (factory == null) {
                            factory = new AgentWSClientFactory(
                                    Executors.newCachedThreadPool(new DaemonThreadFactory("csm-pool-" + id)),
                                    Executors.newCachedThreadPool(new DaemonThreadFactory("csm-process-pool-" + id)),
                                    Executors.newCachedThreadPool(new DaemonThreadFactory("ws-comm-pool-" + id)),
                                    Executors.newScheduledThreadPool(1, new DaemonThreadFactory("reconnect-timer-pool-" + id)),
                                    connInfo, platformHelper,
                                    new NioEventLoopGroup(0, new DaemonThreadFactory("netty-pool-" + id)),
                                    externalCommandFactory, maxHttpConnections, maxHttpConnections,
                                    new AgentFeatures(new String[]{"comm-2017", "dummy-agent", "compact", "compact-capable"}),
                                    InsecureTrustManagerFactory.INSTANCE,
                                    new DummySwidTagUpdater(), Paths.get("upgrade-placeholder-path.jar"), new DummyJavaHomeHelper(), pathUtils, os, cpu);
                        }
                        
                        String agentId = agentIdPrefix + id;
                        String agentName = agentNamePrefix + id;
                        
                        AgentNetworkInfoLookup ipLookup = new AgentNetworkInfoLookup();
                        DummyPropertiesCollector collector = new DummyPropertiesCollector(ipLookup);
                        // The home is prefix plus id, e.g. /tmp/ucd/agent-000001; the work
                        // directory passed below is its var/work subdirectory, both made absolute.
                        String agentHome = agentHomePrefix + id;
                        collector.setAgentHome(agentHome);
                        collector.setAgentId(agentId);
                        collector.setAgentName(agentName);
                        collector.setAgentPath(agentPathPrefix + id);
                        collector.setAgentUser(agentUser);
                        collector.setServerHost(serverHost);
                        collector.setServerPort(serverPort);
                        
                        // The certificate is loaded or created per agent, so starting the same ids
                        // again reuses their keys.
                        CertificateKeyPair certKeyPair = generateCert(agentId);

                        AgentWSClient client = factory.create(
                                new AgentId(agentId),
                                agentName,
                                new DummyAgentControl(agentVersion),
                                new DummyConfigurationConnectionMigrater(),
                                new File(agentHome).getAbsoluteFile(),
                                new File(new File(agentHome, "var"), "work").getAbsoluteFile(),
                                certKeyPair, PublicKeyPinDirectory.createDummyInstance(), collector, ipLookup, new DummyRecoveryDirectory(),
                                publicKeyPinCheckEnabled);
                        
                        // Any exception while building or starting one agent exits the whole
                        // process with status 1, stopping every other agent too.
                        client.start();
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                        System.exit(1);
                    }
                }
            };
            
            // In spaced mode the runnable runs synchronously, so each agent is started before the
            // pause; otherwise it is queued on a pool of NCPU threads created on first use.
            if (startSpacing > 0) {
                clientStartRunnable.run();
                Thread.sleep(startSpacing);
            }
            else {
                if (clientStartExecutor == null) {
                    clientStartExecutor = Executors.newFixedThreadPool(NCPU);
                }
                
                clientStartExecutor.execute(clientStartRunnable);
            }
        }
        if (clientStartExecutor != null) {
            // shutdown stops new submissions but lets queued starts finish; main does not wait for
            // them.
            clientStartExecutor.shutdown();
        }

        log.info("Started. Waiting for shutdown...");
        
        // main never returns; the process ends only through System.exit or outside termination.
        while (true) {
            Thread.sleep(5000);
        }
    }

    static CertificateKeyPair generateCert(String agentId) throws Exception {
        // The keystore path is relative to the working directory, with one file per agent id, e.g.
        // certs/abcdef-000001.keystore.
        File certFile = new File(String.format("certs/%s.keystore", agentId));
        CertificateStore certStore = new CertificateStore(certFile, "changeit");
        CertificateKeyPair certKeyPair = certStore.getCertificateKeyPair(agentId);
        if (certKeyPair == null) {
            certKeyPair = certStore.generateSelfSignedCertificate(agentId);
        }
        return certKeyPair;
    }

    static ExecutorService newExecutorService(int scale, ThreadFactory factory) {
        // A scale of 0 gives an unbounded cached pool; otherwise the pool has scale times NCPU
        // threads, e.g. 2 on an 8-CPU machine gives 16.
        if (scale == 0) {
            return Executors.newCachedThreadPool(factory);
        }
        return Executors.newFixedThreadPool(scale * NCPU, factory);
    }

    /**
     * Only null is replaced; an environment variable set to an empty string is kept as is.
     */
    static String defaulted(String val, String def) {
        if (val == null) {
            return def;
        }
        return val;
    }
    
}
