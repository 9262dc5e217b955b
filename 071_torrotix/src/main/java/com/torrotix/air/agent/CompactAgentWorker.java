/*
 * Runs one agent process and answers its control calls. run takes an exclusive lock on a file,
 * reads the installed properties and passes them to startAgent. startAgent fills in, encrypts and
 * saves missing values, applies upgrades and copies every property into the system properties. It
 * then builds the plugin runtime and the Java-home tooling, starts the web socket client, and
 * blocks until a file named shutdownFile appears. The shutdown, restart and
 * migrateCommunicationConfiguration calls go to the AgentControl; migration first rewrites and
 * saves the connection properties.
 */
package com.torrotix.air.agent;

import com.torrotix.air.agent.cmd.LegacyRecoveryDirectory;
import com.torrotix.air.agent.cmd.LegacyRecoveryDirectoryImpl;
import com.torrotix.air.agent.cmd.external.ExternalCommandFactoryImpl;
import com.torrotix.air.agent.comm.AgentWSClient;
import com.torrotix.air.agent.comm.AgentWSClientFactory;
import com.torrotix.air.agent.comm.PathUtils;
import com.torrotix.air.agent.comm.test.WebSocketConnectionConfigurationMigrater;
import com.torrotix.air.agent.javahome.JavaHomeConfig;
import com.torrotix.air.agent.javahome.JavaHomeExecTester;
import com.torrotix.air.agent.javahome.JavaHomeFactory;
import com.torrotix.air.agent.javahome.JavaHomeFastTester;
import com.torrotix.air.agent.javahome.JavaHomeHelper;
import com.torrotix.air.agent.javahome.JavaHomeSearcherFactory;
import com.torrotix.air.agent.javahome.JavaHomesDirectory;
import com.torrotix.air.agent.javahome.JavaPackageFactory;
import com.torrotix.air.agent.javahome.archive.ArchiveExtractorFactory;
import com.torrotix.air.agent.keystore.AgentKeystoreHandler;
import com.torrotix.air.agent.upgrade.CompactMigrationHelper;
import com.torrotix.air.agent.upgrade.OSHelper;
import com.torrotix.air.agent.upgrade.PidFileHelper;
import com.torrotix.air.agent.upgrade.PidHelper;
import com.torrotix.air.agent.upgrade.PluginRemovalUpgrade;
import com.torrotix.air.agent.upgrade.ScriptUpgrade;
import com.torrotix.air.devilfish.PlatformHelper;
import com.torrotix.air.devilfish.agentcomm.AgentFeatures;
import com.torrotix.air.devilfish.agentcomm.ServerConnectionInfo;
import com.torrotix.air.diagnostics.logging.DiagnosticLoggingUtil;
import com.torrotix.air.plugin_command.runtime.AutomationPluginRuntime;
import com.torrotix.air.plugin_command.runtime.FetcherHttp;
import com.torrotix.air.plugin_command.runtime.PluginJavaOpts;
import com.torrotix.air.plugin_command.runtime.ShellHelper;
import com.torrotix.air.plugin_command.xml.AutomationPluginRuntimeMarshallEngine;
import com.torrotix.air.zos.CheckRDT;
import com.torrotix.commons.httpcomponentsutil.HttpClientBuilder2;
import com.torrotix.commons.util.SortedProperties;
import com.torrotix.commons.util.UniqueIDGenerator;
import com.torrotix.commons.util.agent.log.FlushingThread;
import com.torrotix.commons.util.concurrent.NamedThreadFactory;
import com.torrotix.commons.util.crypto.CryptStringUtil;
import com.torrotix.commons.util.crypto.FIPSHelper;
import com.torrotix.commons.util.environment.Environment;
import com.torrotix.commons.util.nio.FilesWrapper;
import com.torrotix.jpackfp.CPU;
import com.torrotix.jpackfp.CPUUtils;
import com.torrotix.jpackfp.ExeFingerprinter;
import com.torrotix.jpackfp.JavaPackageFingerprinter;
import com.torrotix.jpackfp.OS;
import com.torrotix.jpackfp.OSUtils;

import io.netty.channel.nio.NioEventLoopGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.lang.StringUtils;
import org.apache.http.client.HttpClient;
import org.apache.log4j.Logger;

public class CompactAgentWorker implements AgentConstants, AgentControlNoUpgrade, Runnable {
    
    /**
     * OS and CPU pairs for which isJavaDist reports the "java-dist" feature. Lookup goes through
     * the HashSet, so it depends on JavaDistPlatform's equals and hashCode; the set is wrapped
     * unmodifiable after it is built.
     */
    private static final Set<JavaDistPlatform> javaDistSupportedPlatforms =
            Collections.unmodifiableSet(new HashSet<>(Arrays.asList(new JavaDistPlatform[] {
                    new JavaDistPlatform(OS.LINUX, CPU.X86),
                    new JavaDistPlatform(OS.LINUX, CPU.X86_64),
                    new JavaDistPlatform(OS.LINUX, CPU.ARM),
                    new JavaDistPlatform(OS.LINUX, CPU.ARM64),
                    new JavaDistPlatform(OS.LINUX, CPU.PPC),
                    new JavaDistPlatform(OS.LINUX, CPU.PPC64),
                    new JavaDistPlatform(OS.LINUX, CPU.PPC64LE),
                    new JavaDistPlatform(OS.LINUX, CPU.S390X),
                    new JavaDistPlatform(OS.MACOS, CPU.X86_64),
                    new JavaDistPlatform(OS.MACOS, CPU.ARM64),
                    new JavaDistPlatform(OS.WINDOWS, CPU.X86_64),
                    new JavaDistPlatform(OS.WINDOWS, CPU.X86),
            })));
    
    /**
     * System property read by createStepExecutionPool; only the text "true", in any case, switches
     * to an unbounded cached pool, and any other value keeps the fixed-size pool.
     */
    private static final String EXEC_EXECUTOR_UNLIMITED_KEY =
            "com.torrotix.air.devilfish.apps.plugin.PluginRuntimeServer.execExecutorUnlimited";
    
    private static final String EXEC_EXECUTOR_UNLIMITED_DEFAULT = "false";
    
    /**
     * Multiplier applied to the processor count for the fixed step pool; zero or a negative value
     * falls back to 4.
     */
    private static final String EXEC_EXECUTOR_SCALE_KEY =
            "com.torrotix.air.devilfish.apps.plugin.PluginRuntimeServer.execExecutorScale";
    
    private static final int EXEC_EXECUTOR_SCALE_DEFAULT = 4;
    
    /**
     * Overrides the processor count used to size the step pool; the default of -1, or any value at
     * or below zero, means Runtime.availableProcessors is used.
     */
    private static final String EXEC_EXECUTOR_PROCESSOR_COUNT_KEY =
            "com.torrotix.air.devilfish.apps.plugin.PluginRuntimeServer.execExecutorProcessorCount";
    
    private static final int EXEC_EXECUTOR_PROCESSOR_COUNT_DEFAULT = -1;
    
    /**
     * Sizes the pool that runs steps and hands it to AgentWSClientFactory in startWebAgentComm.
     * With no properties set on an 8-processor host the size is 4 * 8 = 32 threads; with scale 2
     * and processor count 3 it is 6. Integer.getInteger returns the default when the property is
     * missing or not a number. A product large enough to overflow int gives a non-positive size,
     * which newFixedThreadPool rejects with IllegalArgumentException.
     */
    protected static ExecutorService createStepExecutionPool(ThreadFactory threadFactory) {
        boolean execExecutorUnlimited = Boolean.parseBoolean(
                System.getProperty(EXEC_EXECUTOR_UNLIMITED_KEY, EXEC_EXECUTOR_UNLIMITED_DEFAULT));
        // The unlimited switch is checked before the sizing properties, so scale and processor
        // count are ignored when it is on.
        if (execExecutorUnlimited) {
            return Executors.newCachedThreadPool(threadFactory);
        }
        
        int scale = Integer.getInteger(EXEC_EXECUTOR_SCALE_KEY, EXEC_EXECUTOR_SCALE_DEFAULT);
        if (scale <= 0) {
            scale = EXEC_EXECUTOR_SCALE_DEFAULT;
        }
        
        int processorCount = Integer.getInteger(EXEC_EXECUTOR_PROCESSOR_COUNT_KEY,
                EXEC_EXECUTOR_PROCESSOR_COUNT_DEFAULT);
        if (processorCount <= 0) {
            processorCount = Runtime.getRuntime().availableProcessors();
        }
        
        return Executors.newFixedThreadPool(scale * processorCount, threadFactory);
    }
    
    /**
     * Static, so it is shared by every worker in the JVM; shutdown interrupts it only when it has
     * been set.
     */
    private static Thread log4jFileWatcherThread;
    
    private final AgentControl agentControl;
    private final AgentPathHelper agentPathHelper;
    private final OSHelper osHelper;
    private final InstalledPropertiesHelper propertiesHelper;
    /**
     * Created on first use by getLog; read through getLog rather than directly so it is never null
     * at the point of use.
     */
    private Logger log;
    /**
     * Held for the life of the process; null when tryLock found another holder or the lock file
     * could not be opened.
     */
    private FileLock lock;
    /**
     * Started in startAgent and passed to the plugin runtime.
     */
    private FlushingThread flushingThread;
    
    /**
     * Each of the four collaborators must be non-null; Objects.requireNonNull throws
     * NullPointerException at construction otherwise.
     */
    public CompactAgentWorker(AgentControl agentControl, AgentPathHelper agentPathHelper,
            OSHelper osHelper, InstalledPropertiesHelper propertiesHelper) {
        this.agentControl = Objects.requireNonNull(agentControl);
        this.agentPathHelper = Objects.requireNonNull(agentPathHelper);
        this.osHelper = Objects.requireNonNull(osHelper);
        this.propertiesHelper = Objects.requireNonNull(propertiesHelper);
    }

    /**
     * Entry point on the worker thread. FIPS mode is switched on before the properties are read,
     * so every later encrypt, scramble and decrypt call runs after the switch. A null lock means
     * another holder exists, and the worker shuts down instead of starting a second copy.
     */
    @Override
    public void run() {
        Logger log = getLog();
        
        try {
            if (FIPSHelper.isFipsRequested()) {
                FIPSHelper.enableFips();
                
                log.info("*********************************");
                log.info("FIPS 140-2 Compliant Mode Enabled");
                log.info("*********************************");
            }
            
            // Properties are read once here and the same object goes to the lock step and then to
            // startAgent, which changes and saves it.
            SortedProperties props = propertiesHelper.readProperties();
            lock = acquireAgentExclusivityLock(props);
            if (lock == null) {
                log.error("The agent is already running");
                shutdown();
            }
            else {
                startAgent(props);
            }
        }
        catch (Throwable t) {
            // Falls back to toString when there is no message; a NullPointerException without a
            // message is logged as "java.lang.NullPointerException".
            String message = Objects.toString(t.getMessage(), t.toString());
            log.fatal(message, t);
            shutdown();
        }
    }
    
    /**
     * Logs memory use and interrupts the static log4j watcher thread, if one is set, before the
     * AgentControl performs the actual shutdown.
     */
    @Override
    public void shutdown() {
        getLog().info("Initiating shutdown");
        
        DiagnosticLoggingUtil.logJVMMemoryUsage();
        
        if (log4jFileWatcherThread != null) {
            log4jFileWatcherThread.interrupt();
        }
        
        getAgentControl().shutdown();
    }
    
    /**
     * Unlike shutdown, this does not interrupt the watcher thread; it only logs memory and
     * delegates to the AgentControl.
     */
    @Override
    public void restart() {
        getLog().info("Initiating restart");
        
        DiagnosticLoggingUtil.logJVMMemoryUsage();
        
        getAgentControl().restart();
    }
    
    /**
     * Passes null for both truststore values, and setProperty removes a key when its value is
     * null, so this form clears any configured truststore and truststore password.
     */
    @Override
    public void migrateCommunicationConfiguration(String serverUri, String relayUri)
            throws Exception {
        migrateCommunicationConfiguration(serverUri, relayUri, null, null);
    }
    
    /**
     * Rewrites the four agentcomm keys, saves them, and only then restarts, so the restarted agent
     * reads the new values. A blank argument removes its key instead of storing an empty value.
     */
    public void migrateCommunicationConfiguration(String serverUri, String relayUri,
            String trustStore, String trustStorePassword) throws Exception {
        getLog().info("Migrating to Web configuration");
        
        SortedProperties props = propertiesHelper.readProperties();
        setProperty(props, "agentcomm.server.uri", serverUri);
        setProperty(props, "agentcomm.proxy.uri", relayUri);
        setProperty(props, "agentcomm.truststore", trustStore);
        // encryptProperty returns a blank or already encrypted value unchanged, so an encrypted
        // password is not encrypted twice and a blank one still leads to removal.
        setProperty(props, "agentcomm.truststore.password", encryptProperty(trustStorePassword));
        propertiesHelper.storeProperties(props);
        
        restart();
    }
    
    @Override
    public String getVersion() {
        return getAgentControl().getVersion();
    }
    
    protected AgentControl getAgentControl() {
        return agentControl;
    }
    
    /**
     * Returns true in this class; isJavaDist, removeObsoleteMonitorWorkerFiles and the feature
     * list in startWebAgentComm all branch on it.
     */
    protected boolean isCompact() {
        return true;
    }
    
    /**
     * Compares the OSHelper's OS and CPU against the supported set. For example, Linux on ARM64
     * gives true, while Windows on ARM64 and macOS on X86 are not listed and give false.
     */
    protected boolean isJavaDist() {
        if (!isCompact()) {
            return false;
        }
        
        OSHelper helper = getOSHelper();
        JavaDistPlatform thisPlatform = new JavaDistPlatform(helper.getOs(), helper.getCpu());
        return javaDistSupportedPlatforms.contains(thisPlatform);
    }
    
    /**
     * Returns true in this class; startWebAgentComm adds the "compact-capable" feature when it
     * does.
     */
    protected boolean isCompactCapable() throws IOException, InterruptedException {
        return true;
    }
    
    /**
     * Runs first in startAgent, so the global Environment is updated before any later step reads
     * it.
     */
    private void loadEnvironmentVariables() {
        Environment.getGlobalInstance().update(new EnvironmentVariableUpdater());
    }
    
    /**
     * Runs before validateAgentStartupProperties, so a missing locked/ property is logged as the
     * text "null" here, and validation then reports it.
     */
    private void logDiagnosticInfo(Properties props) {
        Logger log = getLog();
        
        log.info("Agent Version: " + AgentVersion.getInstance().getVersion());
        log.info("Agent Home: " + props.getProperty("locked/agent.home"));
        log.info("Agent ID: " + props.getProperty("locked/agent.id"));
        log.info("Agent Broker URL: " + props.getProperty("locked/agent.brokerUrl"));
        DiagnosticLoggingUtil.logOS();
        DiagnosticLoggingUtil.logJava();
        DiagnosticLoggingUtil.logWorkingDirectory();
        DiagnosticLoggingUtil.logNetworkInfo();
        DiagnosticLoggingUtil.logAvailableProcessors();
        DiagnosticLoggingUtil.logJVMMemoryUsage();
    }
    
    /**
     * Startup sequence: environment, diagnostics, validation, vendor name, upgrades, generating
     * and encrypting properties, publishing them as system properties, keystore, plugin runtime
     * and web socket client. Each change to the properties is saved through propertiesHelper. Any
     * failure in this method ends the JVM with exit status 1 rather than returning to run. The
     * method returns normally only once the shutdown file appears.
     */
    protected void startAgent(SortedProperties props) throws Exception {
        Logger log = getLog();
        
        try {
            loadEnvironmentVariables();
            logDiagnosticInfo(props);
            
            // Checks that agent.home, the keystore, the keystore password and the server URI are
            // present; a missing one throws WebAgentCommConfigException, handled below with exit
            // status 1.
            validateAgentStartupProperties(props);
            // getVendor throws RuntimeException when the package has no implementation vendor; the
            // generic handler below then exits.
            initVendorNameProperty(props);
            
            // A failure here does not stop startup; the version becomes "unknown" and is still
            // passed to the upgrader.
            String agentVersion = null;
            try {
                agentVersion = AgentVersion.getInstance().getVersion();
            }
            catch (Throwable t) {
                log.warn("Problems determining agent version!", t);
                agentVersion = "unknown";
            }
            
            String binaryVersion = null;
            try {
                binaryVersion = AgentVersion.getInstance().getBinaryVersion();
            }
            catch (Throwable t) {
                log.warn("Problems determining agent binary version! Skipping upgrade attempt", t);
                binaryVersion = "unknown";
            }
            
            
            log.info("Starting agent with configuration version " + agentVersion);
            log.info("Starting agent with binary version " + binaryVersion);
            
            AgentUpgrader upgrader = setupAgentUpgrader(props, agentVersion, binaryVersion);
            // upgrade returns true when a restart is needed, and restart then asks the
            // AgentControl to restart.
            boolean restart = upgrader.upgrade();
            if (restart) {
                restart();
            }
            else {
                agentVersion = AgentVersion.getInstance().getVersion();
            }

            // Does nothing unless the post-compact migration marker file exists.
            removeObsoleteMonitorWorkerFiles();

            // A blank ID is replaced by a generated one and saved at once, so later starts keep
            // the same ID. An existing ID is trimmed only in this local variable; the stored
            // property keeps its original text.
            String agentId = props.getProperty("locked/agent.id");
            if (StringUtils.isBlank(agentId)) {
                // generate agent id
                agentId = UniqueIDGenerator.getNextID();
                props.setProperty("locked/agent.id", agentId);
                propertiesHelper.storeProperties(props);
            }
            else {
                agentId = agentId.trim();
            }
            
            // Generated only once and saved, so later starts reuse the stored name even if the
            // host name changes; an existing name is used as stored.
            String agentName = props.getProperty("locked/agent.name");
            if (StringUtils.isBlank(agentName)) {
                // generate agent name
                agentName = generateAgentName(props);
                props.setProperty("locked/agent.name", agentName);
                propertiesHelper.storeProperties(props);
            }
            
            // encrypt the keystore and truststore passwords
            try {
                String keystorePasswordProp = props.getProperty("locked/agent.keystore.pwd");
                // The keystore password is passed to CryptStringUtil.scramble while the truststore
                // password below goes through encrypt; each changed value is saved right away.
                if (keystorePasswordProp != null && !CryptStringUtil.isEncrypted(keystorePasswordProp)) {
                    props.setProperty("locked/agent.keystore.pwd",
                            CryptStringUtil.scramble(keystorePasswordProp));
                    propertiesHelper.storeProperties(props);
                }
                
                String truststorePasswordProp = props.getProperty("agentcomm.truststore.password");
                if (truststorePasswordProp != null && !CryptStringUtil.isEncrypted(truststorePasswordProp)) {
                    // Trimming happens only on the unencrypted path, so an already encrypted value
                    // is left exactly as stored.
                    truststorePasswordProp = truststorePasswordProp.trim();
                    props.setProperty("agentcomm.truststore.password",
                            CryptStringUtil.encrypt(truststorePasswordProp));
                    propertiesHelper.storeProperties(props);
                }
            }
            catch (GeneralSecurityException e) {
                log.warn("Exception trying to encrypt the keystore password", e);
            }
            
            // encrypt the server token
            try {
                String zosServerTokenProp = props.getProperty("server.token");
                // A blank or already encrypted token is left as is. The encrypted value is not
                // saved here; the store after the mode flags are removed writes it.
                if (!StringUtils.isBlank(zosServerTokenProp) && !CryptStringUtil.isEncrypted(zosServerTokenProp)) {
                    props.setProperty("server.token", CryptStringUtil.encrypt(zosServerTokenProp));
                }
            }
            catch (GeneralSecurityException e) {
                log.warn("Exception trying to encrypt the server token", e);
            }
            
            // Sets the impersonater system property only when none is set yet; the copy loop below
            // still overwrites it if the properties contain the same key.
            configureWindowsImpersonaterExe();
            
            // remove the agent mode parameters
            props.remove("agent.compact");
            // Both mode flags are dropped and then saved by the next store, so later starts never
            // see them.
            props.remove("agent.monolithic");
            
            propertiesHelper.storeProperties(props);
            
            WebAgentCommConfig webAgentCommConfig = 
                new WebAgentCommConfig(getAgentPathHelper(), props);
            
            String agentHomeStr = props.getProperty("locked/agent.home");
            // Validation has already ensured that agent.home is non-null, so this File constructor
            // does not get a null path.
            File agentHomeDir = new File(agentHomeStr);
            
            // Every property, including the locked/ keys and the encrypted values, becomes a
            // system property. Later steps read settings back this way, such as
            // verify.server.identity and plugin.javaopts.file.
            for (Map.Entry<Object, Object> entry : props.entrySet()) {
                String key = String.valueOf(entry.getKey());
                String value = String.valueOf(entry.getValue());
                System.setProperty(key, value);
            }
            
            // Determine if we are running in RD&T or zDT here
            if (System.getProperty("os.name").equals("z/OS")) {
                String agentBinHome = System.getenv("AGENT_BIN_HOME");
                if ((agentBinHome == null) || (agentBinHome.trim().equals("")))  {
                    agentBinHome = System.getenv("AGENT_HOME");
                }
                
                File agentBinHomeDir = new File(agentBinHome);
                // java.io.File resolves a child with a leading slash under the parent, so this
                // points to native/CheckRDT.exe inside the bin home.
                File checkRdtPath = new File(agentBinHomeDir, "/native/CheckRDT.exe");
                CheckRDT rdtCheck = new CheckRDT(checkRdtPath.getCanonicalPath());

                if (rdtCheck.isRdtEnvironment()) {
                    // Published as a system property so that code running later in this JVM can
                    // read it.
                    System.setProperty("os.isRDT", "true");
                
                    log.info("Agent is running in RD&T or zDT environment.");
                }
            }
            
            // The value is trimmed and parsed with Boolean.parseBoolean, so " TRUE " turns
            // verification on and "yes" does not. When the variable is absent, any
            // verify.server.identity value copied from the properties above stays in effect.
            String verifyServerIdentityString = System.getenv().get("UC_TLS_VERIFY_CERTS");
            if (verifyServerIdentityString != null) {
                verifyServerIdentityString = verifyServerIdentityString.trim();
            }
            
            if (Boolean.parseBoolean(verifyServerIdentityString)) {
                System.setProperty("verify.server.identity", "true");
            }
            
            // Must follow the environment check above, because createHttpClient decides
            // certificate trust from the verify.server.identity system property at this point.
            HttpClient httpClient = createHttpClient(webAgentCommConfig, props);

            String keystorePath = props.getProperty("locked/agent.keystore");
            String keystorePasswordCrypt = props.getProperty("locked/agent.keystore.pwd");
            // The stored password is decrypted here, so the keystore handler receives the plain
            // value.
            AgentKeystoreHandler handler = new AgentKeystoreHandler(keystorePath, CryptStringUtil.decrypt(keystorePasswordCrypt));
            handler.setupKeyStore();
            
            // Plugins are stored under var/plugins in the agent home; a failure to create the
            // directory is only logged and startup continues.
            File pluginStorageDir = new File(agentHomeDir, "var/plugins");
            if (!pluginStorageDir.exists()) {
                boolean pluginDirCreated = pluginStorageDir.mkdirs();
                if (!pluginDirCreated) {
                    log.error("The agent's plugin directory could not be created. "
                            + "This could cause issues when trying to add or use plugins "
                            + "with the agent.");
                }
            }
            
            String systemEncoding = props.getProperty("system.default.encoding", "UTF-8");
            // Charset.forName throws for an unknown encoding name, which the generic handler below
            // turns into exit status 1.
            ShellHelper shellHelper = new ShellHelper(Charset.forName(systemEncoding));
            shellHelper.setSuppressIllegalReflectiveAccessWarnings(
                    getBoolean(props, "suppress.illegalReflectiveAccessWarnings", true));
            
            // static means each time we create one, it overrides old
            ShellHelper.setInstance(shellHelper);
            
            // now that we have the shellHelper set, we can get the
            // instance and properly create a runtime
            AutomationPluginRuntimeMarshallEngine engine = 
                    AutomationPluginRuntimeMarshallEngine.getInstance();
            
            String fetcherServerHeaderName = null;
            // Boolean.valueOf with a default of "true" means only an explicitly set value other
            // than "true" turns the check off and leaves the header name null.
            if (Boolean.valueOf(props.getProperty("plugin.enable.server.reached.check", "true"))) {
                fetcherServerHeaderName = "X-UCD-Server-Contacted";
            }
            
            // create a new async flushing thread
            flushingThread = new FlushingThread(1000);
            flushingThread.start();
            
            FetcherHttp fetcher = new FetcherHttp(pluginStorageDir, httpClient,
                    fetcherServerHeaderName);
            
            // The path comes from a system property, which may have been copied from the installed
            // properties; its leading slash still resolves inside the agent home.
            File javaOptsFile = new File(agentHomeDir,
                    System.getProperty("plugin.javaopts.file", "/conf/plugin-javaopts.conf"));
            
            AutomationPluginRuntime runtime = new AutomationPluginRuntime(
                                                    fetcher, 
                                                    engine,
                                                    new PluginJavaOpts(javaOptsFile), 
                                                    flushingThread
                                                );
            runtime.setDisplayDetailsInOutput(true);
            
            // The default JVM temp directory

            String systemTemp = System.getProperty("java.io.tmpdir");

            // Check if the directory exists
            File tempDir = new File(systemTemp);
            // Only the directory named by java.io.tmpdir is checked; a failure to create it is
            // logged and startup continues.
            if (!tempDir.exists()) {
                // If it doesn't exist, try to create it
                if (!tempDir.mkdirs()) {
                    // If the directory could not be created, log an error
                    log.error("The agent's temp directory could not be created. This could"
                            + " cause issues when the agent for running jobs/steps.");
                }
            }
            // Runs after the runtime and fetcher exist, because the client's command factory and
            // proxy listener are built from them.
            startWebAgentComm(webAgentCommConfig, agentName, getAgentControl(), runtime, fetcher);
            
            log.info("Agent started");
            
            // keep the process running until a shutdown file appears
            File shutdownFile = new File("shutdownFile");
            // The path is relative to the working directory. A leftover file is deleted first so
            // it cannot end the agent at once; the loop then polls every 3 seconds. An interrupt
            // raises InterruptedException, which the generic handler turns into exit status 1.
            if (shutdownFile.exists())
            	shutdownFile.delete();
            while (!shutdownFile.exists()) {
                Thread.sleep(3000);
            }
        }
        catch (WebAgentCommConfigException e) {
            try {
                log.fatal(e.getMessage());
                if (log.isDebugEnabled()) {
                    log.debug("Stack trace", e);
                }
            }
            catch (Throwable t) {
            }
            finally {
                System.exit(1);
            }
        }
        catch (Throwable t) {
            try {
                log.fatal(t, t);
            }
            catch (Throwable tt) {
            }
            finally {
                System.exit(1);
            }
        }
    }
    
    /**
     * Only null is rejected, so an empty value passes. Properties are checked in order, and the
     * first missing one throws.
     */
    protected void validateAgentStartupProperties(SortedProperties props) throws WebAgentCommConfigException {
        validateProp(props, "locked/agent.home");
        validateProp(props, "locked/agent.keystore");
        validateProp(props, "locked/agent.keystore.pwd");
        validateWebAgentStartupProperties(props);
    }
    
    private void validateWebAgentStartupProperties(SortedProperties props)
            throws WebAgentCommConfigException {
        validateProp(props, "agentcomm.server.uri");
    }
    
    private void validateProp(SortedProperties props, String propName)
            throws WebAgentCommConfigException {
        String propVal = props.getProperty(propName);
        if (propVal == null) {
            getLog().fatal("The required property " + propName 
                    + " was not found. Please add it to installed.properties"
                    + " and restart the agent.");
            throw new WebAgentCommConfigException("Missing property: " + propName);
        }
    }
    
    /**
     * Trims before parsing: a missing or whitespace-only value gives defaultVal, "True" gives
     * true, and "yes" gives false.
     */
    private boolean getBoolean(Properties props, String key, boolean defaultVal) {
        String val = props.getProperty(key);
        if (val != null) {
            val = val.trim();
            if (val.length() > 0) {
                return Boolean.parseBoolean(val);
            }
        }
        
        return defaultVal;
    }
    
    /**
     * Builds the upgrade list in the order the upgrades are added. ScriptUpgrade is added only
     * when AGENT_BIN_HOME names a directory other than AGENT_HOME; when it is unset or blank the
     * two are equal. Both Windows paths are built with backslashes on every OS: a bin home of
     * C:\agent on amd64 gives C:\agent\native\x64\WinAPI.dll.
     */
    private AgentUpgrader setupAgentUpgrader(SortedProperties props, String agentVersion,
            String binaryVersion) {
        AgentUpgrader upgrader =
                new AgentUpgrader(agentVersion, binaryVersion, props, AgentVersion.getInstance());
        String agentBinHome = System.getenv("AGENT_BIN_HOME");
        String agentHome = System.getenv("AGENT_HOME");

        if ((agentBinHome == null) || (agentBinHome.trim().equals("")))  {
            agentBinHome = agentHome;
        }

        if (!agentHome.equals(agentBinHome)) {
            upgrader.addUpgrade(
                    new ScriptUpgrade(new File(agentBinHome), new File(agentHome)));
        }
        upgrader.addUpgrade(new PluginRemovalUpgrade());

        // set winapi path upgrade and impersonater path upgrade
        String archPropUpgradeString =  agentBinHome + "\\native\\" 
                + systemArchitecture() + "\\WinAPI.dll";
        
        upgrader.addUpgrade(
                new WindowsOnlyUpgrade(
                        new WorkerArgsSystemPropertyUpgrade(
                                "com.torrotix.winapi.WinAPI.dllPath",
                                archPropUpgradeString, true)));
        
        upgrader.addUpgrade(
                new WindowsOnlyUpgrade(
                        new WorkerArgsSystemPropertyUpgrade(
                                "com.torrotix.shell.impersonation.windows.Impersonater",
                                agentBinHome + "\\" + "Impersonater.exe", true)));

        return upgrader;
    }
    
    /**
     * Only an os.arch of exactly "amd64" maps to "x64"; every other value, such as "x86" or
     * "aarch64", maps to "x86".
     */
    String systemArchitecture() {
        if (System.getProperty("os.arch").equals("amd64")) {
            return "x64";
        }
        else {
            return "x86";
        }
    }
    
    /**
     * The lock file defaults to agent.lck in the working directory, and opening the stream creates
     * or truncates it. tryLock returns null when another process holds the lock. When this JVM
     * already holds it, tryLock throws OverlappingFileLockException instead, which is unchecked
     * and reaches run's handler.
     */
    protected FileLock acquireAgentExclusivityLock(Properties props) {
        File lockFile = null;
        FileLock agentExclusivityLock = null;
        try {
            lockFile = new File(props.getProperty("agent.sa.lockFile", "agent.lck"));
            // The stream is left open on purpose here, since closing it closes the channel and
            // that releases the lock.
            @SuppressWarnings("resource")
            FileOutputStream outputStream = new FileOutputStream(lockFile);
            FileChannel fileChannel = outputStream.getChannel();
            agentExclusivityLock = fileChannel.tryLock();
        }
        catch (IOException e) {
            getLog().error("Unable to acquire agent exclusivity lock file " + "'" + lockFile + "'"
                    + ". This can be caused if the lock file is on NFS.", e);
        }
        
        return agentExclusivityLock;
    }
    
    /**
     * When the canonical lookup returns only the IP address, the short host name is used instead.
     * The default scheme "canonical-host-path" with host h1 and home /opt/agent gives
     * "h1:/opt/agent". A blank or unknown scheme also takes that default branch, because
     * trimToNull turns blank into null. The result is cut to at most 255 characters.
     */
    private String generateAgentName(SortedProperties props) throws IOException {
        // determine host name
        InetAddress address = InetAddress.getLocalHost();
        String host = address.getHostName();
        String canonicalHost = address.getCanonicalHostName();
        String path = props.getProperty("locked/agent.home");
        if (canonicalHost.equals(address.getHostAddress())) {
            canonicalHost = host;
        }
        
        String scheme = props.getProperty(
                "locked/agent.name.scheme", "canonical-host-path");
        
        scheme = StringUtils.trimToNull(scheme);
        String agentName;
        if ("host".equals(scheme)) {
            // use the perhaps unresolvable local host name
            agentName = host;
        }
        else if ("host-path".equals(scheme)) {
            // use the perhaps unresolvable local host name & append path
            agentName = host + ":" + path;
        }
        else if ("canonical-host".equals(scheme)) {
            // use the resolvable canonical host name
            agentName = canonicalHost;
        }
        else {
            // append path
            agentName = canonicalHost + ":" + path;
        }
        
        if (agentName.length() > 255) {
            agentName = agentName.substring(0, 255);
        }
        
        return agentName;
    }
    
    /**
     * Certificate trust depends only on the verify.server.identity system property: every
     * certificate is trusted unless it is "true".
     */
    private HttpClient createHttpClient(WebAgentCommConfig webAgentCommConfig,
            SortedProperties props) {
        HttpClientBuilder2 builder = new HttpClientBuilder2();
        builder.setTrustAllCerts(!isVerifyServerIdentityEnabled());
        return builder.buildClient();
    }
    
    /**
     * Builds the feature list, the Java-home detection and packaging objects, and the thread
     * pools, then has AgentWSClientFactory create the client and start it. Every pool thread comes
     * from a daemon or DAEMON-mode thread factory.
     */
    private void startWebAgentComm(WebAgentCommConfig webAgentCommConfig, String agentName,
            AgentControl agentControl, AutomationPluginRuntime runtime, FetcherHttp fetcher)
                    throws Exception {
        File agentHome = getAgentConfigDirectory().toFile();
        PlatformHelper platformHelper = new PlatformHelper();
        
        AgentNetworkInfoLookup netInfoLookup = new AgentNetworkInfoLookup();
        netInfoLookup.setHostName(platformHelper.getSystemHostName());
        
        // "comm-2017" is always sent; the other three features depend on isCompactCapable,
        // isCompact and isJavaDist.
        AgentFeatures features = new AgentFeatures(new String[] {
            "comm-2017"
        });
        
        if (isCompactCapable()) {
            features.addFeature("compact-capable");
        }
        
        if (isCompact()) {
            features.addFeature("compact");
        }
        
        if (isJavaDist()) {
            features.addFeature("java-dist");
        }
        
        ServerConnectionInfo connInfo =
                new ServerConnectionInfo(webAgentCommConfig.getConnectionPaths());
        // The proxy status listener is given the same fetcher that the plugin runtime uses.
        connInfo.addProxyStatusListener(new AgentProxyStatusListener(fetcher));
        
        OS os = new OSUtils().getCurrent();
        CPU cpu = new CPUUtils().getCurrent();
        FilesWrapper filesWrapper = new FilesWrapper();
        PathUtils pathUtils = new PathUtils(filesWrapper);
        // The executable name the fast tester looks for in each Java home; only Windows adds the
        // .exe suffix.
        String javaExeFileName = "java";
        if (os == OS.WINDOWS) {
            javaExeFileName = "java.exe";
        }
        JavaHomeFastTester javaHomeFastTester = new JavaHomeFastTester(
                filesWrapper,
                new ExeFingerprinter(),
                javaExeFileName,
                os,
                cpu);
        // The exec tester gets its own cached pool with daemon threads, separate from the pools
        // given to the client factory.
        JavaHomeExecTester javaHomeExecTester = new JavaHomeExecTester(
                Executors.newCachedThreadPool(
                        new NamedThreadFactory("java-exec-tester", NamedThreadFactory.ThreadMode.DAEMON)),
                agentPathHelper.getAgentExecutableFile());
        JavaHomeSearcherFactory javaHomeSearchFactory =
                new JavaHomeSearcherFactory(filesWrapper, os);
        Environment environment = Environment.createFromSystem();
        ActiveJavaInfoHelper activeJavaInfoHelper = new ActiveJavaInfoHelper(environment);
        JavaHomeFactory javaHomeFactory = new JavaHomeFactory(
                javaHomeFastTester,
                javaHomeSearchFactory,
                activeJavaInfoHelper,
                pathUtils,
                filesWrapper);
        JavaPackageFingerprinter javaPackageFingerprinter = new JavaPackageFingerprinter();
        ArchiveExtractorFactory archiveExtractorFactory =
                new ArchiveExtractorFactory(pathUtils, filesWrapper, osHelper);
        JavaPackageFactory javaPackageFactory = new JavaPackageFactory(
                javaPackageFingerprinter,
                archiveExtractorFactory,
                filesWrapper,
                javaHomeExecTester,
                javaHomeFactory,
                os,
                cpu);
        JavaHomesDirectory javaHomesDirectory = new JavaHomesDirectory(
                pathUtils.getDirectory(agentPathHelper.getJavaHomesDirectory()),
                javaHomeFactory);
        JavaHomeConfig javaHomeConfig = new JavaHomeConfig(
                agentPathHelper.getJavahomeConfFile(),
                osHelper,
                javaHomeFactory,
                javaHomeFastTester,
                javaHomeExecTester,
                filesWrapper,
                System.getProperties());
        // The helper gets a fresh ReentrantLock of its own, not shared with any other object in
        // this class.
        JavaHomeHelper javaHomeHelper = new JavaHomeHelper(
                javaPackageFactory,
                javaHomesDirectory,
                javaHomeConfig,
                javaHomeFactory,
                new ReentrantLock());

        // Only the step pool is bounded, through createStepExecutionPool; the process and
        // communication pools are cached, the reconnect timer has one thread, and Netty runs two
        // event loop threads.
        AgentWSClientFactory factory = new AgentWSClientFactory(
                createStepExecutionPool(new DaemonThreadFactory("csm-pool")),
                Executors.newCachedThreadPool(
                        new DaemonThreadFactory("csm-process-pool")),
                Executors.newCachedThreadPool(
                        new DaemonThreadFactory("ws-comm-pool")),
                Executors.newScheduledThreadPool(1,
                        new DaemonThreadFactory("reconnect-timer-pool")),
                connInfo,
                platformHelper,
                new NioEventLoopGroup(2, new DaemonThreadFactory("netty-pool")),
                new ExternalCommandFactoryImpl(runtime),
                100,
                20,
                features,
                webAgentCommConfig.getTrustManagerFactory(),
                new SwidTagUpdater(),
                getUpgradeFile(),
                javaHomeHelper,
                pathUtils,
                os,
                cpu);
        
        // Relative to the working directory, not to the agent home.
        LegacyRecoveryDirectory recoveryDirectory =
                new LegacyRecoveryDirectoryImpl(new File("../var/recovery"));
        
        boolean publicKeyPinCheckEnabled = webAgentCommConfig.isPublicKeyPinCheckEnabled();
        if (!publicKeyPinCheckEnabled) {
            getLog().info("Public key pin checks are disabled");
        }
        
        // The migrater is handed this worker, so it can reach migrateCommunicationConfiguration
        // and restart.
        ConnectionConfigurationMigrater confMigrater =
                new WebSocketConnectionConfigurationMigrater(
                        webAgentCommConfig.getAgentId(),
                        this,
                        webAgentCommConfig.getKeystoreFile(),
                        webAgentCommConfig.getKeystorePasswordCrypt(),
                        isVerifyServerIdentityEnabled(),
                        publicKeyPinCheckEnabled);
        
        AgentWSClient client = factory.create(
                webAgentCommConfig.getAgentId(),
                agentName,
                agentControl,
                confMigrater,
                agentHome,
                getWorkDirectory().toFile(),
                webAgentCommConfig.getCertificateKeyPair(),
                webAgentCommConfig.getPublicKeyPinDirectory(),
                PropertiesCollectorImpl.createWithAgentNetworkInfoLookup(netInfoLookup),
                netInfoLookup,
                recoveryDirectory,
                publicKeyPinCheckEnabled);
        
        client.start();
    }
    
    /**
     * Trimmed before parsing, so " true " counts as enabled; a missing property counts as
     * disabled.
     */
    private boolean isVerifyServerIdentityEnabled() {
        return Boolean.parseBoolean(
                System.getProperty("verify.server.identity", "false").trim());
    }
    
    /**
     * Each path getter delegates to the AgentPathHelper passed to the constructor;
     * startWebAgentComm takes the config, upgrade and work paths through them.
     */
    protected Path getAgentConfigDirectory() {
        return getAgentPathHelper().getAgentConfigHomeDirectory();
    }
    
    protected Path getAgentBinaryDirectory() {
        return getAgentPathHelper().getAgentBinaryHomeDirectory();
    }
    
    protected Path getUpgradeFile() {
        return getAgentPathHelper().getUpgradeJarFile();
    }
    
    protected Path getWorkDirectory() {
        return getAgentPathHelper().getWorkDirectory();
    }
    
    protected AgentPathHelper getAgentPathHelper() {
        return agentPathHelper;
    }
    
    protected OSHelper getOSHelper() {
        return osHelper;
    }
    
    /**
     * Builds new PID helpers on every call; it is called only from
     * removeObsoleteMonitorWorkerFiles.
     */
    protected CompactMigrationHelper getCompactMigrationHelper() {
        PidHelper pidHelper = new PidHelper(getOSHelper());
        PidFileHelper pidFileHelper = new PidFileHelper(getOSHelper(), pidHelper);
        return new CompactMigrationHelper(getAgentPathHelper(), getOSHelper(), pidHelper,
                pidFileHelper, false);
    }
    
    /**
     * Removal needs both compact mode and the post-compact migration marker file; if either is
     * missing it returns without touching files.
     */
    protected void removeObsoleteMonitorWorkerFiles() throws IOException {
        if (!isCompact()) {
            return;
        }
        
        // Do not remove the files if post-compact migration marker file doesn't exist
        if (!Files.exists(getAgentPathHelper().getPostCompactMigrationMarkerFile())) {
            return;
        }
        
        getLog().info("Removing obsolete monitor/worker files after migration to compact");
        getCompactMigrationHelper().removeObsoleteMonitorWorkerFiles();
    }
    
    /**
     * The vendor comes from the Implementation-Vendor entry of the package's manifest, which is
     * null when the classes are not loaded from a JAR that declares it.
     */
    protected String getVendor() {
        String vendor = getClass().getPackage().getImplementationVendor();
        if (vendor == null) {
            throw new RuntimeException("BUG: vendor undefined");
        }
        return vendor;
    }
    
    /**
     * Saves only when the stored name differs; a missing vendor.name also differs, so it is added
     * on first start.
     */
    protected void initVendorNameProperty(SortedProperties props) throws IOException {
        String vendor = getVendor();
        String propsVendor = props.getProperty("vendor.name");
        if (!vendor.equals(propsVendor)) {
            props.setProperty("vendor.name", vendor);
            propertiesHelper.storeProperties(props);
        }
    }
    
    /**
     * Trims before checking: " x " is stored as "x", while null, "" or "  " removes the key.
     */
    protected void setProperty(Properties props, String key, String value) {
        if (value != null) {
            value = value.trim();
        }

        if (!StringUtils.isBlank(value)) {
            props.setProperty(key, value);
        }
        else {
            props.remove(key);
        }
    }
    
    /**
     * Returns the value unchanged when it is blank or already encrypted, so calling it twice never
     * encrypts twice.
     */
    protected String encryptProperty(String value) throws GeneralSecurityException {
        if (!StringUtils.isBlank(value) && !CryptStringUtil.isEncrypted(value)) {
            return CryptStringUtil.encrypt(value);
        }
        
        return value;
    }
    
    /**
     * Applies only on Windows, and a system property that is already set wins over the default
     * from AgentPathHelper.
     */
    protected void configureWindowsImpersonaterExe() {
        String key = "com.torrotix.shell.impersonation.windows.Impersonater";
        if (getOSHelper().isWindows()) {
            String path = System.getProperty(key);
            if (path == null) {
                path = getAgentPathHelper().getWindowsImpersonaterExecutableFile().toString();
                System.setProperty(key, path);
            }

            Logger log = getLog();
            if (log.isDebugEnabled()) {
                log.debug(String.format("Windows impersonater configured: path={%s}", path));
            }
        }
    }
    
    /**
     * The logger is named after the runtime class, so a subclass logs under its own name. The
     * field is set without synchronization, but Logger.getLogger returns the same logger for the
     * same name.
     */
    protected Logger getLog() {
        Logger logger = log;
        if (logger == null) {
            log = logger = Logger.getLogger(getClass());
        }
        
        return logger;
    }
}
