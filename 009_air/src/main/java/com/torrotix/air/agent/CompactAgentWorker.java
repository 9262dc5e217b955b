/*
 * Boots and runs a single agent process. run configures Log4j, optionally enables FIPS mode, reads
 * the installed properties and takes a file lock so only one agent runs per installation.
 * startAgent then performs upgrades, fills in and encrypts identity and password properties,
 * copies every property into System properties, builds the HTTP client, keystores and plugin
 * runtime, and starts the WebSocket client that talks to the server. The properties object read in
 * run is mutated in place and stored back to disk at several points, and several steps pass
 * settings through JVM System properties, so the order of steps in startAgent matters. Shutdown,
 * restart, upgrade and version calls are logged and delegated to the wrapped AgentControl, while
 * the main thread blocks polling for a shutdown file.
 */
package com.torrotix.air.agent;

import com.torrotix.air.agent.cmd.LegacyRecoveryDirectory;
import com.torrotix.air.agent.cmd.LegacyRecoveryDirectoryImpl;
import com.torrotix.air.agent.cmd.external.ExternalCommandFactoryImpl;
import com.torrotix.air.agent.comm.AgentWSClient;
import com.torrotix.air.agent.comm.AgentWSClientFactory;
import com.torrotix.air.agent.comm.FilesWrapper;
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
import com.torrotix.air.agent.keystore.EncryptionKeyStoreHandler;
import com.torrotix.air.agent.upgrade.CompactMigrationHelper;
import com.torrotix.air.agent.upgrade.OSHelper;
import com.torrotix.air.agent.upgrade.PidFileHelper;
import com.torrotix.air.agent.upgrade.PidHelper;
import com.torrotix.air.agent.upgrade.PluginRemovalUpgrade;
import com.torrotix.air.agent.upgrade.ScriptUpgrade;
import com.torrotix.air.agentrelay.WebAgentCommConfigException;
import com.torrotix.air.agentrelay.comm.DaemonThreadFactory;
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
import com.torrotix.commons.util.concurrent.NamedThreadFactory;
import com.torrotix.commons.util.crypto.CryptStringUtil;
import com.torrotix.commons.util.crypto.FIPSHelper;
import com.torrotix.commons.util.environment.Environment;
import com.torrotix.commons.validation.ValidationException;
import com.torrotix.commons.validation.ValidationRules;
import com.torrotix.commons.validation.format.JreHomeValidationRule;
import com.torrotix.encryption.keystore.EncryptionKeyStoreUtil;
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
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.LogManager;

import org.apache.commons.lang.RandomStringUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.http.client.HttpClient;
import org.apache.log4j.Logger;
import org.apache.log4j.helpers.LogLog;

/**
 * Implements AgentControl by forwarding to another AgentControl, adding logging and a JRE check on
 * upgrade. Subclasses can override isCompact, isCompactCapable and the path getters to change
 * which features and paths startup uses.
 */
public class CompactAgentWorker implements AgentConstants, AgentControl, Runnable {
    
    /**
     * {@link OS}-{@link CPU} combinations for which Java distributions are available.
     * @see #isJavaDist()
     */
    private static final Set<JavaDistPlatform> javaDistSupportedPlatforms;
    static {
        // isJavaDist tests membership with a freshly built JavaDistPlatform, so lookup depends on
        // that type's equals and hashCode. Twelve OS/CPU pairs are listed: eight Linux, two macOS
        // and two Windows. For example, Linux on ARM64 matches, while Windows on ARM64 does not.
        Set<JavaDistPlatform> platforms = new HashSet<>(Arrays.asList(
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
            new JavaDistPlatform(OS.WINDOWS, CPU.X86)
        ));
        // Wrapped read-only so the supported platforms cannot change after class initialization.
        javaDistSupportedPlatforms = Collections.unmodifiableSet(platforms);
    }

    /**
     * These keys are read from JVM System properties when the step pool is created. That happens
     * after startAgent has copied the installed properties into System properties, so they can
     * come from either JVM arguments or the installed file.
     */
    private static final String EXEC_EXECUTOR_UNLIMITED_KEY = "com.torrotix.air.devilfish.apps.plugin.PluginRuntimeServer.execExecutorUnlimited";
    private static final String EXEC_EXECUTOR_UNLIMITED_DEFAULT = "false";
    private static final String EXEC_EXECUTOR_SCALE_KEY = "com.torrotix.air.devilfish.apps.plugin.PluginRuntimeServer.execExecutorScale";
    /**
     * Serves both as the default and as the replacement for a configured scale of zero or below.
     */
    private static final int EXEC_EXECUTOR_SCALE_DEFAULT = 4;
    private static final String EXEC_EXECUTOR_PROCESSOR_COUNT_KEY = "com.torrotix.air.devilfish.apps.plugin.PluginRuntimeServer.execExecutorProcessorCount";
    /**
     * Any value of zero or below, including this default, makes the pool use
     * Runtime.availableProcessors().
     */
    private static final int EXEC_EXECUTOR_PROCESSOR_COUNT_DEFAULT = -1;


    /**
     * Static, so it is shared by every instance; configureLogging overwrites it on each call, and
     * shutdown interrupts whichever thread it holds last.
     */
    private static Thread log4jFileWatcherThread;

    /**
     * Requires log4j.properties on the classpath: getResource returns null when it is missing, and
     * the toURI call then throws, which run catches and treats as fatal.
     */
    protected static void configureLogging() {
        File logFile;
        URL log4jURL = CompactAgentWorker.class.getClassLoader().getResource("log4j.properties");

        // Silences Log4j's own internal diagnostics before the configuration is loaded.
        LogLog.setQuietMode(true);
        LogLog.setInternalDebugging(false);

        try {
            // toURI decodes escapes such as %20 in the path; getPath is the fallback for URLs that
            // are not valid URIs and keeps such escapes as they are.
            logFile = new File(log4jURL.toURI());
        } catch (URISyntaxException e) {
            logFile = new File(log4jURL.getPath());
        }

        // update is called once on this thread, so the configuration is in place before run logs
        // anything; the watcher then runs on a daemon thread, which does not keep the JVM alive.
        Log4jFileWatcher log4jFileWatcher = new Log4jFileWatcher(logFile, 60 * 1000L);
        log4jFileWatcher.update();
        log4jFileWatcherThread = new Thread(log4jFileWatcher,"Log4j File Watcher");
        log4jFileWatcherThread.setDaemon(true);
        log4jFileWatcherThread.start();

        // Reset the java.util.logging configuration
        LogManager.getLogManager().reset();
    }

    /**
     * <p>Create an executor pool to manage step executions.</p>
     * <p>If system properties are set to support this, the size and selected strategy can be configured</p>
     * <ul>
     *   <li>{@value EXEC_EXECUTOR_UNLIMITED_KEY}</li>
     *   <li>{@value EXEC_EXECUTOR_UNLIMITED_DEFAULT} (default)</li>
     * </ul>
     * <p>For an unlimited cached thread pool approach, set {@link #EXEC_EXECUTOR_UNLIMITED_KEY} to true.</p>
     * <p>For limited fixed size thread pool approach, the size defaults to scale*processorCount (provided scale &ge; 1) using</p>
     * <ul>
     *   <li>{@value EXEC_EXECUTOR_SCALE_KEY}</li>
     *   <li>{@value EXEC_EXECUTOR_SCALE_DEFAULT} (minimum 1)</li>
     *   <li>{@value EXEC_EXECUTOR_PROCESSOR_COUNT_KEY}</li>
     *   <li>{@value EXEC_EXECUTOR_PROCESSOR_COUNT_DEFAULT} results in use of Runtime.availableProcessors()</li>
     * </ul>
     * @param threadFactory thread factory used by the created pool
     * @return ExecutorService suitable for plugin runtime usage
     */
    protected static ExecutorService createStepExecutionPool(ThreadFactory threadFactory) {
        // Boolean.parseBoolean accepts only "true" in any case; every other value, including a
        // typo, selects the fixed-size pool.
        boolean execExecutorUnlimited = Boolean.parseBoolean(System.getProperty(EXEC_EXECUTOR_UNLIMITED_KEY, EXEC_EXECUTOR_UNLIMITED_DEFAULT));
        if (execExecutorUnlimited) {
            // A cached pool reuses idle threads and creates new ones on demand, so the number of
            // concurrent steps is not capped.
            return Executors.newCachedThreadPool(threadFactory);
        } else {
            // Integer.getInteger returns the default when the property is absent or not a valid
            // integer, so a non-numeric value behaves like an unset one.
            int scale = Integer.getInteger(EXEC_EXECUTOR_SCALE_KEY, EXEC_EXECUTOR_SCALE_DEFAULT);
            if (scale <= 0) {
                scale = EXEC_EXECUTOR_SCALE_DEFAULT;
            }

            int processorCount = Integer.getInteger(EXEC_EXECUTOR_PROCESSOR_COUNT_KEY, EXEC_EXECUTOR_PROCESSOR_COUNT_DEFAULT);
            if (processorCount <= 0) {
                processorCount = Runtime.getRuntime().availableProcessors();
            }

            // Example: with no properties set on an 8-processor machine, scale 4 times
            // processorCount 8 gives a fixed pool of 32 threads, and a scale of 0 or -2 also gives
            // 4 * 8 = 32. The product is an int, so an extreme scale wraps around;
            // newFixedThreadPool then rejects a non-positive size with IllegalArgumentException.
            return Executors.newFixedThreadPool(scale * processorCount, threadFactory);
        }
    }


    /**
     * Every delegated lifecycle call goes through getAgentControl rather than this field, so
     * subclasses can substitute another control.
     */
    private final AgentControl agentControl;
    private final AgentPathHelper agentPathHelper;
    private final OSHelper osHelper;
    /**
     * Reads and writes the installed properties file; every store in startAgent and
     * migrateCommunicationConfiguration goes through it.
     */
    private final InstalledPropertiesHelper propertiesHelper;

    private final Logger log;
    /**
     * Set once in run. Keeping it in a field keeps the lock held while the worker lives; null
     * after run means another agent held the lock or it could not be taken.
     */
    private FileLock lock;

    /**
     * All four collaborators are required; a null argument fails here with NullPointerException
     * instead of partway through startup.
     */
    public CompactAgentWorker(
            final AgentControl agentControl,
            final AgentPathHelper agentPathHelper,
            final OSHelper osHelper,
            final InstalledPropertiesHelper propertiesHelper) {
        // Preconditions
        this.agentControl = Objects.requireNonNull(agentControl);
        this.agentPathHelper = Objects.requireNonNull(agentPathHelper);
        this.osHelper = Objects.requireNonNull(osHelper);
        this.propertiesHelper = Objects.requireNonNull(propertiesHelper);

        // Initialization
        this.log = Logger.getLogger(getClass());
    }

    /**
     * Logging is configured first so the FIPS banner and any failure below are recorded. A
     * Throwable raised while configuring, reading properties or locking is logged as fatal and
     * followed by shutdown; startAgent handles its own failures by exiting.
     */
    @Override
    public void run() {
        try {
            configureLogging();
            
            if (FIPSHelper.isFipsRequested()) {
                FIPSHelper.enableFips();
                
                log.info("*********************************");
                log.info("FIPS 140-2 Compliant Mode Enabled");
                log.info("*********************************");
            }

            final SortedProperties props = propertiesHelper.readProperties();
            // Locking follows the property read because agent.sa.lockFile in those properties may
            // name the lock file.
            lock = acquireAgentExclusivityLock(props);
            if (lock == null) {
                log.error("The agent is already running");
                // shutdown also interrupts the Log4j watcher and delegates, so a second instance
                // exits instead of running alongside the first.
                shutdown();
            } else {
                startAgent(props);
            }
        } catch (final Throwable t) {
            // Falls back to toString when the throwable has no message, so the fatal entry still
            // names the exception type.
            final String message = Objects.toString(t.getMessage(), t.toString());
            log.fatal(message, t);
            shutdown();
        }
    }

    /**
     * Logs memory use, interrupts the static Log4j watcher if one was started, then delegates. The
     * null check covers a shutdown that arrives before configureLogging ran.
     */
    @Override
    public void shutdown() {
        log.info("Initiating shutdown");
        DiagnosticLoggingUtil.logJVMMemoryUsage();
        if (log4jFileWatcherThread != null) {
            log4jFileWatcherThread.interrupt();
        }

        getAgentControl().shutdown();
    }

    /**
     * Only logs and delegates; nothing held by this worker is reset, so the wrapped control
     * decides how the process restarts.
     */
    @Override
    public void restart() {
        log.info("Initiating restart");
        DiagnosticLoggingUtil.logJVMMemoryUsage();
        getAgentControl().restart();
    }
    
    /**
     * When java.home on disk is missing or invalid, the upgrade is refused with an error log
     * instead of delegating; callers get no exception and no return value to detect the refusal.
     */
    @Override
    public void upgrade() {
        log.info("Initiating upgrade");

        if (!jreSettingsAreSaneForUpgrade()) {
            log.error("An upgrade was attempted, but JRE settings were found to be inappropriate, and the upgrade will not continue. Ensure the agent is properly configured and try again.");
            return;
        }

        getAgentControl().upgrade();
    }

    /**
     * The two-argument form passes null for both trust store values, so setProperty removes
     * agentcomm.truststore and agentcomm.truststore.password from the stored file.
     */
    @Override
    public void migrateCommunicationConfiguration(final String serverUri, final String relayUri) throws Exception {
        // Call overloaded method with null trust store values
        migrateCommunicationConfiguration(serverUri, relayUri, null, null);
    }

    /**
     * Migrates the communication properties for an agent
     * @param serverUri The server URI, (e.g. ws://server.example:7918)
     * @param relayUri The relay uri (e.g. ws://relay.example:7973)
     * @param trustStore The public key file for connecting to self-signed server
     * @param trustStorePassword the password of the public key file
     * @throws Exception if any error occurs
     */
    public void migrateCommunicationConfiguration(final String serverUri, final String relayUri, final String trustStore,
            final String trustStorePassword) throws Exception {
        // Reads a fresh copy from disk instead of reusing the properties held by startAgent,
        // writes the four keys, stores the file, and then restarts so the new settings are read on
        // the next startup.
        log.info("Migrating to Web configuration");
        final SortedProperties props = propertiesHelper.readProperties();
        setProperty(props, "agentcomm.server.uri", serverUri);
        setProperty(props, "agentcomm.proxy.uri", relayUri);
        setProperty(props, "agentcomm.truststore", trustStore);
        // encryptProperty returns null, blank and already encrypted values unchanged, so repeating
        // a migration with a stored encrypted password does not encrypt it twice.
        setProperty(props, "agentcomm.truststore.password", encryptProperty(trustStorePassword));
        propertiesHelper.storeProperties(props);

        // Reached only after storeProperties returns; an exception from reading, encrypting or
        // storing propagates and skips the restart.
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
     * Determines whether or not this instance would be categorized as a "compact" agent
     * @return a value of false if this class is used in a monolithic (non-compact) agent installation, otherwise true
     */
    protected boolean isCompact() {
        // Fixed to true here. isJavaDist, removeObsoleteMonitorWorkerFiles and the feature list in
        // startWebAgentComm all branch on it, so an override returning false turns off java-dist,
        // the post-migration clean-up and the "compact" feature together.
        return true;
    }

    /**
     * Determines whether or not this installation can use managed Java distributions
     * @return true iff the agent both is compact (see {@link #isCompact()}) and is running on a platform for which Java distributions are available
     */
    protected boolean isJavaDist() {
        if (!isCompact()) {
            return false;
        }

        final OSHelper helper = getOSHelper();
        // Uses the OS and CPU reported by osHelper, not the jpackfp detectors that
        // startWebAgentComm uses.
        final JavaDistPlatform thisPlatform = new JavaDistPlatform(helper.getOs(), helper.getCpu());
        return javaDistSupportedPlatforms.contains(thisPlatform);
    }

    protected boolean isCompactCapable() throws IOException, InterruptedException {
        // Always true here; the declared checked exceptions allow overriding methods to throw them
        // while probing the system.
        return true;
    }

    private void loadEnvironmentVariables() {
        // Updates the global Environment before anything later in startAgent reads it.
        Environment.getGlobalInstance().update(new EnvironmentVariableUpdater());
    }

    /**
     * The values come from the properties as read from disk, before any ID or name is generated,
     * so on a first start the agent ID is logged as "null"; any missing key prints the same way.
     */
    private void logDiagnosticInfo(Properties props) {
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
    
    protected void startAgent(final SortedProperties props) throws Exception {
        try {
            // Perform basic startup operations
            loadEnvironmentVariables();
            // Validation runs after the diagnostic log, so a missing required property still
            // leaves the version, home and OS details in the log before the process exits.
            logDiagnosticInfo(props);

            // Verify the required properties are set
            validateAgentStartupProperties(props);

            // Get the agent version
            String agentVersion = null;
            // Each version lookup is guarded separately, so a failure in one leaves "unknown" for
            // that value and startup continues; the upgrader receives whichever values result.
            try {
                agentVersion = AgentVersion.getInstance().getVersion();
            } catch (Throwable t) {
                log.warn("Problems determining agent version!", t);
                agentVersion = "unknown";
            }

            String binaryVersion = null;
            try {
                binaryVersion = AgentVersion.getInstance().getBinaryVersion();
            } catch (Throwable t) {
                log.warn("Problems determining agent binary version! Skipping upgrade attempt", t);
                binaryVersion = "unknown";
            }

            log.info("Starting agent with configuration version " + agentVersion);
            log.info("Starting agent with binary version " + binaryVersion);

            // Upgrade the agent
            final AgentUpgrader upgrader = setupAgentUpgrader(props, agentVersion, binaryVersion);
            // A true result requests a restart, but startup still continues below on this thread.
            // Otherwise the version is read again after the upgrade pass.
            final boolean restart = upgrader.upgrade();
            if (restart) {
                restart();
            } else {
                agentVersion = AgentVersion.getInstance().getVersion();
            }

            // Runs after the upgrade pass and does work only on a compact installation that
            // carries the post-migration marker file.
            removeObsoleteMonitorWorkerFiles();

            // Set the agent ID, if not set
            String agentId = props.getProperty("locked/agent.id");
            // A blank or missing ID is replaced by a generated one and stored at once, so the same
            // ID survives a failure later in startup. An existing ID is trimmed for local use, but
            // the stored value keeps its whitespace.
            if (StringUtils.isBlank(agentId)) {
                agentId = UniqueIDGenerator.getNextID();
                props.setProperty("locked/agent.id", agentId);
                propertiesHelper.storeProperties(props);
            }
            else {
                agentId = agentId.trim();
            }

            // Set the agent name, if not set
            String agentName = props.getProperty("locked/agent.name");
            // Unlike the ID, an existing name is used as stored, without trimming.
            if (StringUtils.isBlank(agentName)) {
                agentName = generateAgentName(props);
                props.setProperty("locked/agent.name", agentName);
                propertiesHelper.storeProperties(props);
            }

            // encrypt the agent keystore password
            try {
                // Each plain-text password is replaced by its encrypted form; the isEncrypted
                // check stops a value from being encrypted again on every start.
                String agentKeystorePwd = props.getProperty("locked/agent.keystore.pwd");
                if (agentKeystorePwd != null && !CryptStringUtil.isEncrypted(agentKeystorePwd)) {
                    props.setProperty("locked/agent.keystore.pwd", CryptStringUtil.encrypt(agentKeystorePwd));
                    propertiesHelper.storeProperties(props);
                }

                // encrypt the encryption keystore password
                String encryptionKeystorePwd = props.getProperty("encryption.keystore.password");
                // When absent, a fixed default password is used and then stored encrypted, so
                // initializeEncryptionKey always finds an encrypted value to decrypt.
                if (encryptionKeystorePwd == null) {
                    encryptionKeystorePwd = "changeit";
                }
                if (!CryptStringUtil.isEncrypted(encryptionKeystorePwd)) {
                    // This change and the server token change are not stored at this point; the
                    // storeProperties call after the agent.compact removal writes them.
                    props.setProperty("encryption.keystore.password", CryptStringUtil.encrypt(encryptionKeystorePwd));
                }

                String trustStorePassword = props.getProperty("agentcomm.truststore.password");
                if (trustStorePassword != null && !CryptStringUtil.isEncrypted(trustStorePassword)) {
                	// Whitespace is trimmed only for the trust store password, and only while it
                	// is still plain text.
                	trustStorePassword = trustStorePassword.trim();
                    props.setProperty("agentcomm.truststore.password", CryptStringUtil.encrypt(trustStorePassword));
                    propertiesHelper.storeProperties(props);
                }

            } catch (GeneralSecurityException e) {
                // A crypto failure only logs a warning, so startup continues with the values
                // already present, and the loop below copies them into System properties as they
                // stand.
                log.warn("Exception trying to encrypt the keystore password", e);
            }

            try {
                String zosServerToken = props.getProperty("server.token");
                // Encrypted only when present, non-blank and still plain text.
                if (!StringUtils.isBlank(zosServerToken) && !CryptStringUtil.isEncrypted(zosServerToken)) {
                    props.setProperty("server.token", CryptStringUtil.encrypt(zosServerToken));
                }
            } catch (GeneralSecurityException e) {
                log.warn("Exception trying to encrypt the server token", e);
            }

            // Must follow the encryption of encryption.keystore.password above, because it
            // decrypts that value when it has to create the keystore.
            initializeEncryptionKey(props);
            // Runs before the properties are copied to System properties, so an installed property
            // with the same key later overwrites the path set here.
            configureWindowsImpersonaterExe();

            // Remove properties that shouldn't be honored at runtime
            props.remove("agent.compact");
            props.remove("agent.monolithic");
            // store the properties after the upgrades and agent name/id are set
            propertiesHelper.storeProperties(props);
            
            // Built from props before the System copy; a WebAgentCommConfigException thrown
            // anywhere in this method goes to the dedicated catch that logs only the message.
            final WebAgentCommConfig webAgentCommConfig = new WebAgentCommConfig(getAgentPathHelper(), props);

            // validateProp has already checked that this key exists, so new File does not receive
            // null.
            String agentHomeStr = props.getProperty("locked/agent.home");
            final File agentHomeDir = new File(agentHomeStr);

            // set agent properties as System properties so that the rest of
            // the agent can access the configuration
            for (final Map.Entry<Object,Object> entry : props.entrySet()) {
                final String key = String.valueOf(entry.getKey());
                final String value = String.valueOf(entry.getValue());
                System.setProperty(key, value);
            }
            
            // Detect RD&T/zDT environments on z/OS
            if (System.getProperty("os.name").equals("z/OS")) {
                String agentBinHome = System.getenv("AGENT_BIN_HOME");
                if (agentBinHome == null || agentBinHome.trim().equals("")) {
                    agentBinHome = System.getenv("AGENT_HOME");
                }
                File agentBinHomeDir = new File(agentBinHome);

                File checkRdtPath = new File(agentBinHomeDir, "/native/CheckRDT.exe");

                CheckRDT rdtCheck = new CheckRDT(checkRdtPath.getCanonicalPath());
                if (rdtCheck.isRdtEnvironment()) {
                    System.setProperty("os.isRDT", "true");
                    log.info("Agent is running in RD&T or zDT environment.");
                }
            }
            // By default all server certificates are trusted; the
            // UC_TLS_VERIFY_CERTS environment variable turns on server identity verification
            String useTlsCertsenvVariable = "UC_TLS_VERIFY_CERTS";
            // Only a value that parses as true after trimming, such as " TRUE ", turns
            // verification on. An unset or false variable leaves any verify.server.identity value
            // already copied from the installed properties as it is.
            String verifyServerIdentityString = System.getenv().get(useTlsCertsenvVariable);
            if (verifyServerIdentityString != null) {
                verifyServerIdentityString = verifyServerIdentityString.trim();
            }
            // Must come before createHttpClient and startWebAgentComm, which both read this System
            // property.
            if(Boolean.parseBoolean(verifyServerIdentityString)) {
                System.setProperty("verify.server.identity", "true");
            }
            // Create the HTTP client
            final HttpClient httpClient = createHttpClient(webAgentCommConfig, props);


            // Read the KeyStore password
            final String keystorePath = props.getProperty("locked/agent.keystore");
            // Stored encrypted above and decrypted here for the keystore handler.
            final String keystorePasswordCrypt = props.getProperty("locked/agent.keystore.pwd");
            // Update the keystore
            final AgentKeystoreHandler handler = new AgentKeystoreHandler(keystorePath, CryptStringUtil.decrypt(keystorePasswordCrypt));
            handler.setupKeyStore();

            // Ensure the plugin directory exists
            final File pluginStorageDir = new File(agentHomeDir, "var/plugins");
            // A failure to create the plugin directory is logged, but startup continues.
            if (!pluginStorageDir.exists()) {
                boolean pluginDirCreated = pluginStorageDir.mkdirs();
                if (!pluginDirCreated) {
                    log.error("The agent's plugin directory could not be created. This could cause issues when trying to add or use plugins with the agent.");
                }
            }

            // Set the shell default encoding
            final String systemEncoding = props.getProperty("system.default.encoding", "UTF-8");
            final ShellHelper shellHelper = new ShellHelper(Charset.forName(systemEncoding));
            // getBoolean returns true for a missing or blank value, so suppression is on unless
            // the property holds something other than true.
            shellHelper.setSuppressIllegalReflectiveAccessWarnings(getBoolean(props, "suppress.illegalReflectiveAccessWarnings", true));
            // Installed as the shared ShellHelper instance before the plugin runtime is built.
            ShellHelper.setInstance(shellHelper);

            // Create the Plugin Runtime
            final AutomationPluginRuntimeMarshallEngine engine = AutomationPluginRuntimeMarshallEngine.getInstance();

            String fetcherServerHeaderName = null;
            // The check is on by default; any value other than "true" in any case leaves the
            // header name null.
            if (Boolean.valueOf(props.getProperty("plugin.enable.server.reached.check", "true"))) {
                fetcherServerHeaderName = "X-UCD-Server-Contacted";
            }

            final FetcherHttp fetcher = new FetcherHttp(pluginStorageDir, httpClient, fetcherServerHeaderName);
            // plugin.javaopts.file is read from System properties, which now include the installed
            // properties, and is resolved under the agent home. For example, /opt/agent with the
            // default /conf/plugin-javaopts.conf gives /opt/agent/conf/plugin-javaopts.conf.
            File javaOptsFile = new File(agentHomeDir, System.getProperty("plugin.javaopts.file", "/conf/plugin-javaopts.conf"));

            final AutomationPluginRuntime runtime = new AutomationPluginRuntime(fetcher, engine, new PluginJavaOpts(javaOptsFile));
            runtime.setDisplayDetailsInOutput(true);
            String systemTemp = System.getProperty("java.io.tmpdir");
            File tempDir = new File(systemTemp);
            // java.io.tmpdir may name a directory that does not exist; a failure to create it is
            // logged, and startup continues.
            if (!tempDir.exists()) {
                boolean tempDirCreated = tempDir.mkdirs();
                if (!tempDirCreated) {
                    log.error("The agent's temp directory could not be created. This could cause issues when the agent for running jobs/steps.");
                }
            }
            
            // Returns once the WebSocket client has been started; its work continues on the pools
            // created inside.
            startWebAgentComm(webAgentCommConfig, agentName, getAgentControl(), runtime, fetcher);
    
            log.info("Agent started");
            
            // The relative path resolves against the process working directory; a leftover file is
            // deleted first so the wait below does not end at once.
            File shutdownFile = new File("shutdownFile");
            if (shutdownFile.exists()) {
                shutdownFile.delete();
            }
            // The main thread needs to stay alive in order to respond to the shutdown command.
            while (!shutdownFile.exists()) {
                // Polled every three seconds; when the file appears, the loop ends and startAgent
                // returns normally to run.
                Thread.sleep(3000);
            }

        }
        catch (final WebAgentCommConfigException e) {
            // The finally block makes System.exit(1) run even if logging throws; the inner return
            // only leads into that finally.
            try {
                // Only the message is logged at fatal level; the stack trace goes to debug.
                log.fatal(e.getMessage());
                
                if (log.isDebugEnabled()) {
                    log.debug("Stack trace", e);
                }
            }
            catch (final Throwable e1) {
                return;
            } finally {
                System.exit(1);
            }
        }
        catch (final Throwable t) {
            // Any other failure is logged with its stack trace and likewise ends the process with
            // exit code 1.
            try {
                log.fatal(t, t);
            }
            catch (final Throwable t1) {
                return;
            } finally {
                System.exit(1);
            }
        }
    }
    
    /**
     * Checks only that the keys exist, so empty values pass. The first missing key throws, so
     * later missing keys are not reported in the same run.
     */
    protected void validateAgentStartupProperties(SortedProperties props) throws WebAgentCommConfigException {
        validateProp(props, "locked/agent.home");
        validateProp(props, "locked/agent.keystore");
        validateProp(props, "locked/agent.keystore.pwd");
        validateWebAgentStartupProperties(props);
    }
    
    private void validateWebAgentStartupProperties(SortedProperties props) throws WebAgentCommConfigException {
        validateProp(props, "agentcomm.server.uri");
    }
    
    /**
     * A null value logs a fatal hint and throws; startAgent's catch then exits with code 1.
     */
    private void validateProp(SortedProperties props, String propName) throws WebAgentCommConfigException {
        String propVal = props.getProperty(propName);
        if (propVal == null) {
            log.fatal("The required property "+propName+" was not found. Please add it to installed.properties"
                    + " and restart the agent.");
            throw new WebAgentCommConfigException("Missing property: "+propName);
        }
    }
    
    /**
     * Trimmed first; a missing or blank value gives the default, and anything else follows
     * Boolean.parseBoolean, so "yes" or "1" yields false.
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
     * Requires AGENT_HOME in the environment, since agentHome.equals throws NullPointerException
     * when it is unset. Upgrades are registered in the order of the addUpgrade calls.
     */
    private AgentUpgrader setupAgentUpgrader(final SortedProperties props, final String agentVersion, final String binaryVersion) {
        final AgentUpgrader upgrader = new AgentUpgrader(agentVersion, binaryVersion, props, AgentVersion.getInstance());

        final String agentBinHome;
        final String agentHome;
        // AGENT_BIN_HOME wins when set and non-blank. Otherwise the binary home is AGENT_HOME, and
        // no script upgrade is added.
        if (System.getenv("AGENT_BIN_HOME") == null || System.getenv("AGENT_BIN_HOME").trim().equals("")) {
            agentBinHome = System.getenv("AGENT_HOME");
        }
        else {
            agentBinHome = System.getenv("AGENT_BIN_HOME");
        }
        agentHome = System.getenv("AGENT_HOME");

        // Update scripts when the binary home differs from the agent home
        if (!agentHome.equals(agentBinHome)) {
            final ScriptUpgrade scriptUpgrade = new ScriptUpgrade(new File(agentBinHome), new File(agentHome));
            upgrader.addUpgrade(scriptUpgrade);
        }

        final PluginRemovalUpgrade pluginRemovalUpgrade = new PluginRemovalUpgrade();
        upgrader.addUpgrade(pluginRemovalUpgrade);
        
        // configure anything we need to set up on the worker for windows
        final String archPropUpgradeString = agentBinHome + "\\native\\" + systemArchitecture() + "\\WinAPI.dll";
        final WorkerArgsSystemPropertyUpgrade winapiWorkerArgsUpgrade = new WorkerArgsSystemPropertyUpgrade("com.torrotix.winapi.WinAPI.dllPath", archPropUpgradeString, true);
        upgrader.addUpgrade(new WindowsOnlyUpgrade(winapiWorkerArgsUpgrade));
        
        final WorkerArgsSystemPropertyUpgrade impersonaterWorkerArgsUpgrade = new WorkerArgsSystemPropertyUpgrade("com.torrotix.shell.impersonation.windows.Impersonater", agentBinHome + "\\Impersonater.exe", true);
        upgrader.addUpgrade(new WindowsOnlyUpgrade(impersonaterWorkerArgsUpgrade));

        return upgrader;
    }

    /**
     * Only the exact os.arch value "amd64" maps to "x64"; every other value maps to "x86".
     */
    String systemArchitecture() {
        if (System.getProperty("os.arch").equals("amd64")) {
            return "x64";
        }
        return "x86";
    }

    /**
     * Determines whether this agent instance is the only agent running for a
     * given installation.
     * 
     * @param props the agent installation configuration properties
     * @return a non-<code>null</code> {@link FileLock} if the agent instance is
     *         the only agent instance for the given installation, otherwise
     *         <code>null</code>
     */
    protected FileLock acquireAgentExclusivityLock(final Properties props) {
        File lockFile = null;
        FileLock agentExclusivityLock = null;
        try {
            // Defaults to agent.lck in the working directory unless agent.sa.lockFile names
            // another path; opening it with FileOutputStream creates or truncates the file.
            lockFile = new File(props.getProperty("agent.sa.lockFile", "agent.lck"));
            final FileOutputStream outputStream = new FileOutputStream(lockFile);
            final FileChannel fileChannel = outputStream.getChannel();
            // tryLock returns null at once when another process holds the lock. Within the same
            // JVM, a second attempt throws OverlappingFileLockException, which is not an
            // IOException and so reaches run's catch. The stream stays open, because closing its
            // channel releases the lock.
            agentExclusivityLock = fileChannel.tryLock();
        } catch (final IOException e) {
            log.error("Unable to acquire agent exclusivity lock file '" + lockFile + "'. This can be caused if the lock file is on NFS.", e);
        }
        return agentExclusivityLock;
    }
    
    /**
     * Re-reads the installed properties from disk, so the check sees edits made since startup. A
     * read error, a missing java.home or a failed validation each return false with a warning.
     */
    protected boolean jreSettingsAreSaneForUpgrade() {
        final ValidationRules jreValidation = new ValidationRules();
        jreValidation.addRule(new JreHomeValidationRule());

        try {
            final Properties freshlyLoadedProperties = propertiesHelper.readProperties();
            // The empty default signals that no key ending in /java.home was found.
            final String javaHome = getJavaHome(freshlyLoadedProperties, "");
            if (javaHome.isEmpty()) {
                log.warn("Could not determine the installed java.home property");
                return false;
            }

            jreValidation.validate(javaHome);
            return true;
        }
        catch (final IOException e) {
            log.warn("Unable to load agent properties for JRE validation");
            return false;
        }
        catch (final ValidationException e) {
            log.warn("The java.home property value points to an invalid JRE location");
            return false;
        }
    }

    /**
     * Provides the vendor identification text
     * @return a non-blank, human-readable string that identifies the vendor (e.g. "ibm", "hcl")
     */
    protected String getVendor() {
        // A non-blank vendor.name System property, after trimming, takes priority. Otherwise the
        // exact CompactAgentWorker class returns its first literal, while subclasses return that
        // literal only if some System property key, lower-cased, contains it, and fall back to the
        // second literal otherwise.
        final Properties properties = System.getProperties();
        String vendor = properties.getProperty("vendor.name");
        if (vendor != null && !(vendor=vendor.trim()).isEmpty()) {
            return vendor;
        }

        if (this.getClass() == CompactAgentWorker.class) {
            return "hcl";
        }

        if (properties.keySet()
                .stream()
                .filter(String.class::isInstance)
                .map(String.class::cast)
                .map(key -> key.toLowerCase(Locale.US))
                .filter(key -> key.contains("hcl"))
                .findFirst()
                .isPresent()) {
            return "hcl";
        }

        return "ibm";
    }

    /**
     * Retrieve the "java.home" property from the provided properties. Note:
     * usually this would be prefixed with the agent properties prefix. We use
     * this knowledge in order to retrieve it.
     * 
     * @param properties the properties from injection/configuration
     * @param defaultResult the fall-back result if none is found
     * @return the discovered 'java.home' property, if not, returns the
     *         "defaultResult" parameter.
     */
    private String getJavaHome(Properties properties, String defaultResult) {
        // stringPropertyNames returns a set, so when several keys end in /java.home, the one
        // returned depends on that set's iteration order. A key such as "locked/java.home"
        // matches, but a bare "java.home" does not, because the slash is required.
        for (String propName : properties.stringPropertyNames()) {
            if (propName.endsWith("/java.home")) {
                return properties.getProperty(propName);
            }
        }
        return defaultResult;
    }

    /**
     * Generate a new agent name
     * 
     * @return the new agent name
     */
    private String generateAgentName(SortedProperties props) throws IOException {
        // getLocalHost can throw UnknownHostException, an IOException that reaches startAgent's
        // catch and ends the process.
        final InetAddress address = InetAddress.getLocalHost();
        final String host = address.getHostName();
        String canonicalHost = address.getCanonicalHostName();
        final String path = props.getProperty("locked/agent.home");

        final String agentName;
        // When reverse lookup fails, getCanonicalHostName returns the textual IP, which equals
        // getHostAddress; the short host name is used instead.
        if (canonicalHost.equals(address.getHostAddress())) {
            // DNS is not configured properly and the canonical name defaults to the IP address
            canonicalHost = host;
        }

        String scheme = props.getProperty("locked/agent.name.scheme", "canonical-host-path");
        // trimToNull turns a blank scheme into null, which, like any unknown scheme, falls through
        // to the default branch.
        scheme = StringUtils.trimToNull(scheme);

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
            // Default canonical-host-path: host build01.example.com with agent home /opt/agent
            // gives "build01.example.com:/opt/agent".
            agentName = canonicalHost + ":" + path;
        }
        
        // agent names are limited to 255 characters
        if (agentName.length() > 255) {
            return agentName.substring(0, 255);
        }
        return agentName;
    }

    /**
     * Creates an HTTP client that will be used by the agent
     * 
     * @param webAgentCommConfig agent configuration
     * @param props agent properties
     * @return an HttpClient that is able to communicate with the server
     */
    private HttpClient createHttpClient(WebAgentCommConfig webAgentCommConfig, SortedProperties props) {
        // Neither parameter is used; the only setting is trust-all-certificates, which is on
        // whenever verify.server.identity is not true.
        HttpClientBuilder2 builder = new HttpClientBuilder2();
        builder.setTrustAllCerts(!isVerifyServerIdentityEnabled());
        return builder.buildClient();
    }

    /**
     * The default alias is "aes128key" plus four random lower-case alphanumerics, for example
     * "aes128keyk3p9"; the default keystore path is the relative "../conf/encryption.keystore".
     */
    protected void initializeEncryptionKey(final SortedProperties props) throws GeneralSecurityException, IOException {
        InstalledPropertiesHelper.ensurePropertySet(props, "encryption.keystore.alias", () -> {
            return "aes128key" + RandomStringUtils.randomAlphanumeric(4).toLowerCase();
        });
        InstalledPropertiesHelper.ensurePropertySet(props, "encryption.keystore", () -> {
            return "../conf/encryption.keystore";
        });

        // see if the "encryption.keystore" can be loaded. If not, create the
        // keystore
        EncryptionKeyStoreUtil util = new EncryptionKeyStoreUtil(props);
        // When the existing keystore loads, nothing is created. Otherwise a keystore is created
        // with the configured alias and decrypted password and then loaded, and a failure in
        // either step propagates.
        if (!util.tryLoadEncryptionKeys()) {
            String keyAlias = props.getProperty("encryption.keystore.alias");
            String encKeyPass = props.getProperty("encryption.keystore.password");
            String keyPath = props.getProperty("encryption.keystore");
            EncryptionKeyStoreHandler keyHandler = new EncryptionKeyStoreHandler(keyPath, keyAlias, CryptStringUtil.decrypt(encKeyPass));
            keyHandler.setupKeyStore();
            util.loadEncryptionKeys();
        }
    }

    private void startWebAgentComm(WebAgentCommConfig webAgentCommConfig, String agentName,
                AgentControl agentControl, AutomationPluginRuntime runtime, FetcherHttp fetcher) throws Exception {
        
        // Taken from the config home directory of the path helper and passed to the client as its
        // agent home.
        final File agentHome =  getAgentConfigDirectory().toFile();
        
        PlatformHelper platformHelper = new PlatformHelper();
        AgentNetworkInfoLookup netInfoLookup = new AgentNetworkInfoLookup();
        netInfoLookup.setHostName(platformHelper.getSystemHostName());
        
        // Advertises comm-2017 always; compact-capable, compact and java-dist depend on the three
        // overridable predicates.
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

        ServerConnectionInfo connInfo = new ServerConnectionInfo(webAgentCommConfig.getConnectionPaths());
        connInfo.addProxyStatusListener(new AgentProxyStatusListener(fetcher));
        
        // OS and CPU here come from the jpackfp detectors and are shared by the testers, factories
        // and client below.
        final OS os = new OSUtils().getCurrent();
        final CPU cpu = new CPUUtils().getCurrent();
        final FilesWrapper filesWrapper = new FilesWrapper();
        final PathUtils pathUtils = new PathUtils(filesWrapper);
        final String javaExeFileName;
        // The fast tester looks for this executable name inside candidate Java homes.
        if (os == OS.WINDOWS) {
            javaExeFileName = "java.exe";
        } else {
            javaExeFileName = "java";
        }
        final JavaHomeFastTester javaHomeFastTester = new JavaHomeFastTester(filesWrapper, new ExeFingerprinter(), javaExeFileName, os, cpu);
        // The exec tester gets its own cached pool with daemon-mode named threads, plus the agent
        // executable file.
        final JavaHomeExecTester javaHomeExecTester = new JavaHomeExecTester(
                Executors.newCachedThreadPool(new NamedThreadFactory("java-exec-tester", NamedThreadFactory.ThreadMode.DAEMON)),
                agentPathHelper.getAgentExecutableFile());
        final JavaHomeSearcherFactory javaHomeSearchFactory = new JavaHomeSearcherFactory(filesWrapper, os);
        final Environment environment = Environment.createFromSystem();
        final ActiveJavaInfoHelper activeJavaInfoHelper = new ActiveJavaInfoHelper(environment);
        final JavaHomeFactory javaHomeFactory = new JavaHomeFactory(javaHomeFastTester, javaHomeSearchFactory, activeJavaInfoHelper, pathUtils);
        final JavaPackageFingerprinter javaPackageFingerprinter = new JavaPackageFingerprinter();
        final ArchiveExtractorFactory archiveExtractorFactory = new ArchiveExtractorFactory(pathUtils, filesWrapper);
        final JavaPackageFactory javaPackageFactory = new JavaPackageFactory(javaPackageFingerprinter, archiveExtractorFactory,
                filesWrapper, javaHomeExecTester, javaHomeFactory, os, cpu);
        final JavaHomesDirectory javaHomesDirectory = new JavaHomesDirectory(pathUtils.getDirectory(agentPathHelper.getJavaHomesDirectory()), javaHomeFactory);
        final JavaHomeConfig javaHomeConfig = new JavaHomeConfig(agentPathHelper.getJavahomeConfFile(), osHelper, javaHomeFactory,
                javaHomeFastTester, javaHomeExecTester, filesWrapper, System.getProperties());
        
        // A single ReentrantLock is given to JavaHomeHelper. The package factory, homes directory
        // and config it combines share the same JavaHomeFactory and fast and exec testers built
        // above.
        final JavaHomeHelper javaHomeHelper = new JavaHomeHelper(javaPackageFactory, javaHomesDirectory, javaHomeConfig, javaHomeFactory, new ReentrantLock());


        // Pools are passed in this order: step executions (sized by createStepExecutionPool),
        // process handling, WebSocket communication, a one-thread scheduled reconnect timer, and a
        // two-thread Netty event loop group.
        AgentWSClientFactory factory = new AgentWSClientFactory(
                createStepExecutionPool(new DaemonThreadFactory("csm-pool")),
                Executors.newCachedThreadPool(new DaemonThreadFactory("csm-process-pool")),
                Executors.newCachedThreadPool(new DaemonThreadFactory("ws-comm-pool")),
                Executors.newScheduledThreadPool(1, new DaemonThreadFactory("reconnect-timer-pool")),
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
                cpu
                );
        
        // Relative path, so the recovery directory resolves against the working directory.
        final LegacyRecoveryDirectory recoveryDirectory = new LegacyRecoveryDirectoryImpl(new File("../var/recovery"));

        final boolean publicKeyPinCheckEnabled = webAgentCommConfig.isPublicKeyPinCheckEnabled();
        if (!publicKeyPinCheckEnabled) {
            log.info("Public key pin checks are disabled");
        }

        // Receives this worker together with the keystore file, the still-encrypted keystore
        // password, and the two verification flags.
        ConnectionConfigurationMigrater confMigrater = new WebSocketConnectionConfigurationMigrater(
                webAgentCommConfig.getAgentId(),
                this, webAgentCommConfig.getKeystoreFile(),
                webAgentCommConfig.getKeystorePasswordCrypt(),
                isVerifyServerIdentityEnabled(),
                publicKeyPinCheckEnabled);
        
        // Receives the wrapped control passed in from startAgent, not this worker, so lifecycle
        // calls made through it skip the logging and JRE check done here.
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

        // The last step; startAgent logs "Agent started" only after this returns.
        client.start();
    }

    private boolean isVerifyServerIdentityEnabled() {
        // Reads the System property set from the installed properties or from UC_TLS_VERIFY_CERTS;
        // only "true" in any case enables verification. The same switch decides trust-all in
        // createHttpClient.
        String verifyServerIdentityString = System.getProperty("verify.server.identity", "false").trim();

        return Boolean.parseBoolean(verifyServerIdentityString);
    }

    /**
     * Each path getter goes through getAgentPathHelper, so a subclass overriding that method
     * redirects all of them.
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
     * Builds a new PidHelper and PidFileHelper on each call, both bound to the same OSHelper, and
     * passes the vendor from getVendor.
     */
    protected CompactMigrationHelper getCompactMigrationHelper() {
        final PidHelper pidHelper = new PidHelper(getOSHelper());
        final PidFileHelper pidFileHelper = new PidFileHelper(getOSHelper(), pidHelper);
        return new CompactMigrationHelper(getAgentPathHelper(), getOSHelper(), pidHelper, pidFileHelper,
                getVendor(), false, false);
    }
    
    /**
     * Removes various files associated with the traditional monitor/worker processes.
     * This should be called when starting a "compact" installation.
     *
     * @throws IOException when a file-related exception occurs.
     * @see {@link CompactMigrationHelper#removeObsoleteMonitorWorkerFiles()}
     */
    protected void removeObsoleteMonitorWorkerFiles() throws IOException {
        if (!isCompact()) {
            // No-op since we're not compact
            return;
        }

        // Without the marker file, the method returns without touching any file.
        if (!Files.exists(getAgentPathHelper().getPostCompactMigrationMarkerFile())) {
            // No-op since this operation hasn't been performed before
            return;
        }
        
        log.info("Removing obsolete monitor/worker files after migration to compact");
        getCompactMigrationHelper().removeObsoleteMonitorWorkerFiles();
    }
    
    /**
     * Trims first, then stores only non-blank values; a null, empty or whitespace-only value
     * removes the key instead of writing an empty entry.
     */
    protected void setProperty(final Properties props, final String key, String value) {
        if (value != null) {
            value = value.trim();
        }
        if (!StringUtils.isBlank(value)) {
            props.setProperty(key, value);
        } else {
            props.remove(key);
        }
    }
    
    protected String encryptProperty(String value) throws GeneralSecurityException {
        // Null, blank and already encrypted values are returned unchanged; only non-blank plain
        // text is encrypted.
        if (!StringUtils.isBlank(value) && !CryptStringUtil.isEncrypted(value)) {
            return CryptStringUtil.encrypt(value);
        } else {
            return value;
        }
    }
    
    protected void configureWindowsImpersonaterExe() {
        // Configure the impersonater.exe
        String key = "com.torrotix.shell.impersonation.windows.Impersonater";
        // Applies only on Windows. A path already set as a System property, such as one from JVM
        // arguments, is kept; otherwise the path helper's executable location is set.
        if (getOSHelper().isWindows()) {
            String path = System.getProperty(key);
            if (path == null) {
                path = getAgentPathHelper().getWindowsImpersonaterExecutableFile().toString();
                System.setProperty(key, path);
            }

            if (log.isDebugEnabled()) {
                // The concatenated format string contains a single %s placeholder, which
                // String.format fills with the path.
                log.debug(String.format("Windows impersonater configured: " + "path={%s}", path));
            }
        }
    }
}
