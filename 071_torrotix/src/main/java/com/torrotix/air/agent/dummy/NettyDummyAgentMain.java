/*
 * Starts a configurable number of simulated agents that connect to one or more websocket servers,
 * or, with the certificate flag, only creates their certificates. main reads a properties file,
 * builds either one client factory whose thread pools all agents share or leaves each agent to
 * build its own, then for each index derives the agent's id, name and home from prefixes plus a
 * zero-padded number. Each agent loads or creates its certificate through generateCert, fills a
 * properties collector, and has its client created and started. The static block configures
 * logging at class load, before main runs, and main finally sleeps forever so the clients keep
 * running.
 */
package com.torrotix.air.agent.dummy;

import com.torrotix.air.agent.AgentNetworkInfoLookup;
import com.torrotix.air.agent.AgentVersion;
import com.torrotix.air.agent.DaemonThreadFactory;
import com.torrotix.air.agent.cmd.external.ExternalCommandFactory;
import com.torrotix.air.agent.comm.AgentWSClient;
import com.torrotix.air.agent.comm.AgentWSClientFactory;
import com.torrotix.air.agent.comm.PathUtils;
import com.torrotix.air.devilfish.PlatformHelper;
import com.torrotix.air.devilfish.agentcomm.AgentFeatures;
import com.torrotix.air.devilfish.agentcomm.AgentId;
import com.torrotix.air.devilfish.agentcomm.ProxyAddress;
import com.torrotix.air.devilfish.agentcomm.PublicKeyPinDirectory;
import com.torrotix.air.devilfish.agentcomm.ServerConnectionInfo;
import com.torrotix.air.devilfish.jms.secure.registration.CertificateKeyPair;
import com.torrotix.air.devilfish.jms.secure.registration.CertificateStore;
import com.torrotix.commons.util.IO;
import com.torrotix.commons.util.nio.FilesWrapper;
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

import org.apache.log4j.Logger;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.config.Configurator;
import org.apache.logging.log4j.core.config.builder.api.AppenderComponentBuilder;
import org.apache.logging.log4j.core.config.builder.api.ConfigurationBuilder;
import org.apache.logging.log4j.core.config.builder.api.ConfigurationBuilderFactory;
import org.apache.logging.log4j.core.config.builder.api.LayoutComponentBuilder;
import org.apache.logging.log4j.core.config.builder.api.RootLoggerComponentBuilder;
import org.apache.logging.log4j.core.config.builder.impl.BuiltConfiguration;
import org.apache.logging.log4j.core.config.plugins.util.PluginManager;

public class NettyDummyAgentMain {

    private static final Logger root;
    private static final Logger log;
    static {
        // Runs once at class load: the plugin package is registered before the configuration is
        // built, then a console-only log4j 2 configuration at INFO replaces whatever configuration
        // was active.
        PluginManager.addPackage("com.torrotix.air.agent");
        
        root = Logger.getRootLogger();
        log = Logger.getLogger(NettyDummyAgentMain.class);
        ConfigurationBuilder<BuiltConfiguration> builder = ConfigurationBuilderFactory.newConfigurationBuilder();
        
        // Each line shows date with time zone, the level padded to five characters, thread name,
        // logger name and message.
        LayoutComponentBuilder layout = builder.newLayout("PatternLayout")
        .addAttribute("pattern", "%d{yyyy-MM-dd HH:mm:ss,SSS zzz} %-5p %t %c - %m%n");

        AppenderComponentBuilder consoleAppenderBuilder =  builder.newAppender("STDOUT", "Console").addAttribute("target", "SYSTEM_OUT").add(layout);
        
        RootLoggerComponentBuilder rootLoggerBuilder = builder.newRootLogger(Level.INFO).add(builder.newAppenderRef("STDOUT"));
        
        builder.add(consoleAppenderBuilder);
        builder.add(rootLoggerBuilder);
        
        Configurator.reconfigure(builder.build());
    }

    /**
     * Sizes every fixed pool below: the start and certificate pool, the shared reconnect timer
     * pool, and the scaled shared pools.
     */
    private static final int NCPU = Runtime.getRuntime().availableProcessors();
    
    public static void main(String[] args) throws Exception
    {
        boolean generateCertsOnly = false;
        File configFile = null;
        // The one flag is matched exactly and every other argument is taken as a config file path,
        // so the last such argument wins; with no file, all properties below take their defaults.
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
            // The stream is closed in the finally block even when load throws.
            BufferedInputStream in = IO.openInput(configFile);
            try {
                props.load(in);
            }
            finally {
                in.close();
            }
        }

        // Agents get numbers countStart to countStart+count-1; for example count 3 and countStart
        // 10 give 000010, 000011 and 000012.
        int count = Integer.parseInt(props.getProperty("count", "1"));
        int countStart = Integer.parseInt(props.getProperty("countStart", "0"));
        long startSpacing = Long.parseLong(props.getProperty("startSpacing", "0"));
        String serverHost = props.getProperty("serverHost", "localhost");
        String serverPort = props.getProperty("serverPort", "7919");
        String servers = props.getProperty("servers", "wss://"+serverHost+":"+serverPort);
        String proxies = props.getProperty("proxies");
        final String agentIdPrefix = props.getProperty("agentIdPrefix", "abcdef-");
        final String agentNamePrefix = props.getProperty("agentNamePrefix", "dummy-comm2017-");
        final String agentHomePrefix = props.getProperty("agentHomePrefix", "/tmp/ucd/agent-");
        final String agentVersion = props.getProperty("agentVersion", "6.3.99.99.99999999");
        // A property beats the environment variable, which beats the fixed fallback.
        final String agentUser = props.getProperty("agentUser", defaulted(System.getenv("USER"), "root"));
        final String agentPathPrefix = props.getProperty("agentPath", defaulted(System.getenv("PATH"), "/usr/local/bin:/usr/bin:/bin"));
        int maxHttpConnections = Integer.parseInt(props.getProperty("maxHttpConnections", "2"));
        boolean shareThreadPools = Boolean.parseBoolean(props.getProperty("shareThreadPools", "true"));
        // Zero selects unbounded cached pools in newExecutorService; negative values are rejected
        // just below.
        int sharedThreadPoolScale = Integer.parseInt(props.getProperty("sharedThreadPoolScale", "2"));
        String logLevel = props.getProperty("logLevel", "ERROR");
        double commandDuration = Double.parseDouble(props.getProperty("commandDuration", "0"));
        boolean publicKeyPinCheckEnabled = Boolean.parseBoolean(props.getProperty("publicKeyPinCheckEnabled", "true"));
        
        if (sharedThreadPoolScale < 0) {
            throw new RuntimeException("bad sharedThreadPoolScale: " + sharedThreadPoolScale);
        }
        
        log.setLevel(org.apache.log4j.Level.INFO);
        // Only this class's logger is pinned to INFO so its progress lines still print while the
        // root follows logLevel; log4j 1.x toLevel falls back to DEBUG for an unknown name.
        root.setLevel(org.apache.log4j.Level.toLevel(logLevel));
        
        List<URI> serverList = new ArrayList<URI>();
        // Entries are trimmed and blanks skipped, so trailing commas or spaces are harmless; a
        // malformed URI throws out of main.
        for (String s : servers.split(",")) {
            if (!(s = s.trim()).isEmpty()) {
                serverList.add(new URI(s));
            }
        }
        
        List<ProxyAddress> proxyList = new ArrayList<ProxyAddress>();
        if (proxies != null) {
            for (String p : proxies.split(",")) {
                if (!(p = p.trim()).isEmpty()) {
                    try {
                        int i = p.indexOf(':');
                        if (i == -1) {
                            throw new RuntimeException("invalid proxies: " + proxies);
                        }
                        String host = p.substring(0, i);
                        if (host.isEmpty()) {
                            throw new RuntimeException("invalid proxies: " + proxies);
                        }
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
        
        // Set before any client is created.
        AgentVersion.getInstance().setVersion(agentVersion);

        final PlatformHelper platformHelper = new PlatformHelper();
        final ExternalCommandFactory externalCommandFactory = new DummyExternalCommandFactory(commandDuration);
        final ServerConnectionInfo connInfo = new ServerConnectionInfo(serverList, proxyList);
        OS os = new OSUtils().getCurrent();
        CPU cpu = new CPUUtils().getCurrent();
        FilesWrapper filesWrapper = new FilesWrapper();
        PathUtils pathUtils = new PathUtils(filesWrapper);

        final AgentWSClientFactory sharedFactory;
        // Shared mode gives all agents one factory: three pools sized by sharedThreadPoolScale, an
        // NCPU-thread reconnect timer and one Netty event loop group, where 0 threads means
        // Netty's default count. A null factory tells each start runnable to build a private one.
        if (shareThreadPools) {
            sharedFactory = new AgentWSClientFactory(
                newExecutorService(sharedThreadPoolScale, new DaemonThreadFactory("csm-pool")),
                newExecutorService(sharedThreadPoolScale, new DaemonThreadFactory("csm-process-pool")),
                newExecutorService(sharedThreadPoolScale, new DaemonThreadFactory("ws-comm-pool")),
                Executors.newScheduledThreadPool(NCPU, new DaemonThreadFactory("reconnect-timer-pool")),
                connInfo,
                platformHelper,
                new NioEventLoopGroup(0, new DaemonThreadFactory("netty-pool")),
                externalCommandFactory,
                maxHttpConnections,
                maxHttpConnections,
                new AgentFeatures(new String[] {"comm-2017", "dummy-agent", "compact", "compact-capable"}),
                InsecureTrustManagerFactory.INSTANCE,
                new DummySwidTagUpdater(),
                Paths.get("upgrade-placeholder-path.jar"),
                new DummyJavaHomeHelper(),
                pathUtils,
                os,
                cpu);
        }
        else {
            sharedFactory = null;
        }
        
        ExecutorService clientStartExecutor = null;
            
        // Certificate-only mode: certificates are created in parallel on NCPU threads, the latch
        // is counted down in finally, and main returns after all are done without starting any
        // agent.
        if (generateCertsOnly) {
            log.info("Generating " + count + " certs...");
            clientStartExecutor = Executors.newFixedThreadPool(NCPU);
            final CountDownLatch doneLatch = new CountDownLatch(count);
            for (int i=0; i<count; ++i) {
                // Pads to six digits, e.g. 42 becomes 000042; numbers above 999999 simply get
                // longer.
                final String id = String.format("%06d", i + countStart);
                Runnable generateCertRunnable = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            generateCert(agentIdPrefix + id);
                        }
                        catch (Exception e) {
                            // Any failure ends the whole process with status 1 instead of leaving
                            // a partial set.
                            e.printStackTrace();
                            System.exit(1);
                        }
                        finally {
                            doneLatch.countDown();
                        }
                    }
                };
                clientStartExecutor.execute(generateCertRunnable);
            }
            doneLatch.await();
            clientStartExecutor.shutdown();
            
            log.info("Done.");
            return;
        }
        
        log.info("Starting " + count + " agents...");
        
        for (int i=0; i<count; ++i) {
            final String id = String.format("%06d", i + countStart);
            Runnable clientStartRunnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        AgentWSClientFactory factory = sharedFactory;
                        // Without sharing, each agent gets cached pools and a one-thread reconnect
                        // timer whose thread names carry its id.
                        if (factory == null) {
                            factory = new AgentWSClientFactory(
                                Executors.newCachedThreadPool(new DaemonThreadFactory("csm-pool-" + id)),
                                Executors.newCachedThreadPool(new DaemonThreadFactory("csm-process-pool-" + id)),
                                Executors.newCachedThreadPool(new DaemonThreadFactory("ws-comm-pool-" + id)),
                                Executors.newScheduledThreadPool(1, new DaemonThreadFactory("reconnect-timer-pool-" + id)),
                                connInfo,
                                platformHelper,
                                new NioEventLoopGroup(0, new DaemonThreadFactory("netty-pool-" + id)),
                                externalCommandFactory,
                                maxHttpConnections,
                                maxHttpConnections,
                                new AgentFeatures(new String[] {"comm-2017", "dummy-agent", "compact", "compact-capable"}),
                                InsecureTrustManagerFactory.INSTANCE,
                                new DummySwidTagUpdater(),
                                Paths.get("upgrade-placeholder-path.jar"),
                                new DummyJavaHomeHelper(),
                                pathUtils,
                                os,
                                cpu);
                        }
                        
                        // For id 000042 and the defaults this gives agent id abcdef-000042 and
                        // home /tmp/ucd/agent-000042; the id is appended straight onto the path
                        // string as well.
                        String agentId = agentIdPrefix + id;
                        String agentName = agentNamePrefix + id;
                        AgentNetworkInfoLookup ipLookup = new AgentNetworkInfoLookup();
                        DummyPropertiesCollector collector = new DummyPropertiesCollector(ipLookup);
                        String agentHome = agentHomePrefix + id;
                        collector.setAgentHome(agentHome);
                        collector.setAgentId(agentId);
                        collector.setAgentName(agentName);
                        collector.setAgentPath(agentPathPrefix + id);
                        collector.setAgentUser(agentUser);
                        collector.setServerHost(serverHost);
                        collector.setServerPort(serverPort);
                        // Uses the same keystore file as certificate-only mode, so certificates
                        // made by an earlier run are reused.
                        CertificateKeyPair certKeyPair = generateCert(agentId);
                        
                        // Home and its var/work subdirectory are made absolute, so they follow the
                        // working directory at launch.
                        AgentWSClient client = factory.create(
                            new AgentId(agentId),
                            agentName,
                            new DummyAgentControl(agentVersion),
                            new DummyConfigurationConnectionMigrater(),
                            new File(agentHome).getAbsoluteFile(),
                            new File(new File(agentHome, "var"), "work").getAbsoluteFile(),
                            certKeyPair,
                            PublicKeyPinDirectory.createDummyInstance(),
                            collector,
                            ipLookup,
                            new DummyRecoveryDirectory(),
                            publicKeyPinCheckEnabled);
                        // A failure to create or start any one agent exits the whole process with
                        // status 1.
                        client.start();
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                        System.exit(1);
                    }
                }
            };
            // A positive spacing starts agents one by one on the main thread, sleeping that many
            // milliseconds between them; otherwise starts go to an NCPU-thread pool created on
            // first use.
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
        // shutdown still runs starts already queued but accepts no new ones; main does not wait
        // for them.
        if (clientStartExecutor != null) {
            clientStartExecutor.shutdown();
        }
        log.info("Started. Waiting for shutdown...");
        // Keeps the main thread alive; the process ends only through System.exit or an external
        // signal.
        for (;;) {
            Thread.sleep(5000);
        }
    }

    /**
     * The keystore lives at certs/<agentId>.keystore relative to the working directory; a key pair
     * under the agent id is reused when present, and only otherwise is a self-signed one
     * generated. Both main paths rely on this reuse.
     */
    static CertificateKeyPair generateCert(String agentId) throws Exception {
        File certFile = new File(String.format("certs/%s.keystore", agentId));
        CertificateStore certStore = new CertificateStore(certFile, "changeit");
        CertificateKeyPair certKeyPair = certStore.getCertificateKeyPair(agentId);
        if (certKeyPair == null) {
            certKeyPair = certStore.generateSelfSignedCertificate(agentId);
        }
        return certKeyPair;
    }

    /**
     * Scale 0 gives an unbounded cached pool; otherwise scale times NCPU threads, e.g. scale 2 on
     * 8 processors gives 16.
     */
    static ExecutorService newExecutorService(int scale, ThreadFactory factory) {
        if (scale == 0) {
            return Executors.newCachedThreadPool(factory);
        }
        else {
            return Executors.newFixedThreadPool(scale * NCPU, factory);
        }
    }
    
    /**
     * Only null falls back to the default; an empty string is returned as it is.
     */
    static String defaulted(String val, String def) {
        if (val == null) {
            return def;
        }
        else {
            return val;
        }
    }

}
