/*
 * Runs the agent process in compact mode. main builds the controller from the agent.mode and
 * agent.pidfile system properties. execute then either runs a JVM self-test and exits with its
 * result, or starts the worker thread and a signal-file poller and blocks forever. shutdown,
 * restart and upgrade all end in executeShutdown, whose atomic flag lets only the first caller
 * reach System.exit. restart and upgrade first launch the agent executable with _restart or
 * _upgrade, the mode and the pid file. A JVM shutdown hook sets the same flag and starts a daemon
 * that halts the JVM one second later.
 */
package com.torrotix.air.agent;

import com.torrotix.air.agent.comm.api.ApiClientFactory;
import com.torrotix.air.agent.comm.test.WebSocketConfigTestListener;
import com.torrotix.air.agent.comm.test.WebSocketConfigTestResult;
import com.torrotix.air.agent.comm.test.WebSocketConfigTestResultCollector;
import com.torrotix.air.agent.comm.test.WebSocketConfigTester;
import com.torrotix.air.agent.upgrade.OSHelper;
import com.torrotix.commons.util.SortedProperties;
import com.torrotix.commons.util.environment.Environment;
import com.torrotix.commons.util.unix.Unix;
import com.torrotix.encryption.keystore.EncryptionKeyStoreUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;

import org.apache.log4j.Logger;

/**
 * The controller for compact mode.
 */
public final class CompactAgentLifecycleController implements AgentControl {
    private static final Logger log = Logger.getLogger(CompactAgentLifecycleController.class);

    /**
     * Executes the agent, using the JVM system properties.
     */
    public static void main(String[] args) throws Exception {
        OSHelper osHelper = new OSHelper();
        AgentPathHelper pathHelper = AgentPathHelper.create();
        InstalledPropertiesHelper installedPropertiesHelper = new InstalledPropertiesHelper();

        CompactAgentLifecycleController controller = new CompactAgentLifecycleController(
            pathHelper,
            installedPropertiesHelper,
            getModeProperty(),
            getPidFileProperty(),
            osHelper);
        controller.execute();
    }

    /**
     * Returns the trimmed agent.mode value, or empty when it is unset or blank; for example "
     * start " becomes "start".
     */
    private static Optional<String> getModeProperty() {
        String mode = System.getProperty("agent.mode");
        if (mode != null && !(mode = mode.trim()).isEmpty()) {
            return Optional.of(mode);
        }
        return Optional.empty();
    }

    /**
     * A blank value or the literal "nopidfile" yields empty, so restart and upgrade then pass no
     * pid file argument to the child process.
     */
    private static Optional<Path> getPidFileProperty() {
        String pidFile = System.getProperty("agent.pidfile");
        if (pidFile != null && !(pidFile = pidFile.trim()).isEmpty() && !"nopidfile".equals(pidFile)) {
            return Optional.of(Paths.get(pidFile).toAbsolutePath().normalize());
        }
        return Optional.empty();
    }

    /**
     * Facts read from the upgrade jar: whether its manifest declares it compact-aware, and the
     * extra JVM arguments listed in its jvmargs entry.
     */
    private static class UpgradeJarInfo {
        final boolean compactAware;
        final List<String> jvmArgs;

        UpgradeJarInfo(boolean compactAware, List<String> jvmArgs) {
            this.compactAware = compactAware;
            this.jvmArgs = Objects.requireNonNull(jvmArgs);
        }
    }
    /**
     * Set by whichever of executeShutdown or onShutdown runs first. After that, executeShutdown
     * does nothing, so System.exit is not called again while the JVM is already exiting.
     */
    private final AtomicBoolean shutdownInProgress = new AtomicBoolean();

    private final AgentPathHelper agentPathHelper;
    private final Optional<String> mode;
    private final Optional<Path> pidFile;
    private final OSHelper osHelper;
    private final InstalledPropertiesHelper installedPropertiesHelper;
    private final Thread mainThread;

    private final ScheduledExecutorService signalFileTimer;

    private CompactAgentLifecycleController(
            AgentPathHelper agentPathHelper,
            InstalledPropertiesHelper installedPropertiesHelper,
            Optional<String> mode,
            Optional<Path> pidFile,
            OSHelper osHelper) {

        this.agentPathHelper = Objects.requireNonNull(agentPathHelper);
        this.mode = Objects.requireNonNull(mode);
        this.pidFile = Objects.requireNonNull(pidFile);
        this.osHelper = Objects.requireNonNull(osHelper);
        this.installedPropertiesHelper = Objects.requireNonNull(installedPropertiesHelper);

        // The worker and the shutdown hook run in this group, so an uncaught exception in the
        // worker reaches WorkerThreadGroup.uncaughtException.
        ThreadGroup threadGroup = new WorkerThreadGroup();
        // The hook is registered before the worker starts, so even an early exit still gets the
        // termination forcer.
        Runtime.getRuntime().addShutdownHook(new Thread(threadGroup, this::onShutdown, "WorkerShutdownHook"));

        CompactAgentWorker worker = new CompactAgentWorker(
            this,
            agentPathHelper,
            osHelper,
            installedPropertiesHelper);

        mainThread = new Thread(threadGroup, worker, "WorkerMain");
        mainThread.setContextClassLoader(getClass().getClassLoader());

        // One daemon thread, so the poller never keeps the JVM alive by itself.
        signalFileTimer = Executors.newScheduledThreadPool(1, (r) -> {
            Thread t = new Thread(threadGroup, r, "SignalFileTimer");
            t.setDaemon(true);
            return t;
        });
    }

    @Override
    public void shutdown() {
        log.info("Executing shutdown");
        executeShutdown(0);
    }

    /**
     * If the jar is not compact-aware, or any step throws IOException, this logs and returns and
     * the current agent keeps running. Otherwise the new process is launched and the JVM exits
     * with code 0.
     */
    @Override
    public void upgrade() {
        log.info("Executing upgrade");
        try {
            Path upgradeJarFile = getUpgradeJarFile();
            UpgradeJarInfo info = getUpgradeJarInfo(upgradeJarFile);
            if (!info.compactAware) {
                log.error("Upgrade failed: compact agents require compact-aware upgrade packages");
                return;
            }

            Path agentExecutableFile = getAgentExecutableFile();

            ProcessBuilder pb = new ProcessBuilder();
            pb.command().add(agentExecutableFile.toString());
            pb.command().add("_upgrade");
            // Without agent.mode the child is told "start".
            pb.command().add(mode.orElse("start"));
            pidFile.ifPresent(p -> pb.command().add(p.toString()));

            // The upgrade JVM options reach the child only through the UPGRADE_JAVA_OPTS
            // environment variable.
            String upgradeJavaOpts = createUpgradeJavaOpts(getUpgradeUnpackDirectory(), info.jvmArgs);
            pb.environment().put("UPGRADE_JAVA_OPTS", upgradeJavaOpts);

            pb.inheritIO();

            // The child is not waited for; it inherits this process's stdin, stdout and stderr and
            // outlives the exit that follows.
            pb.start();

            executeShutdown(0);
        }
        catch (IOException e) {
            log.error("Upgrade failed", e);
        }
    }

    /**
     * Same launch as upgrade, but with "_restart" and no extra JVM options; an IOException from
     * the launch leaves this process running.
     */
    @Override
    public void restart() {
        log.info("Executing restart");
        try {
            Path agentExecutableFile = getAgentExecutableFile();

            ProcessBuilder pb = new ProcessBuilder();
            pb.command().add(agentExecutableFile.toString());
            pb.command().add("_restart");
            pb.command().add(mode.orElse("start"));
            pidFile.ifPresent(p -> pb.command().add(p.toString()));

            pb.inheritIO();

            pb.start();

            executeShutdown(0);
        }
        catch (IOException e) {
            log.error("Restart failed", e);
        }
    }

    @Override
    public String getVersion() {
        return AgentVersion.getInstance().getVersion();
    }

    /**
     * System.exit normally does not return. When shutdown is already in progress executeShutdown
     * returns at once, and halt(1) then ends the JVM without running hooks.
     */
    private void fatalError() {
        executeShutdown(1);
        Runtime.getRuntime().halt(1);
    }

    private boolean getAndSetShutdownInProgress() {
        return shutdownInProgress.getAndSet(true);
    }

    /**
     * Test mode exits before the signal poller or the worker thread is started.
     */
    private void execute() throws IOException {
        if (isTestJvmMode()) {
            System.exit(testJvm());
        }

        log.debug("Starting signal file monitor thread");
        startMonitoringSignalFiles();

        log.debug("Starting main thread");
        mainThread.start();

        try {
            // An interruption is ignored and execution simply moves past the join.
            mainThread.join();
        }
        catch (InterruptedException ignored) {
        }

        log.debug("Main thread completed");

        // Block until the JVM exits
        for (;;) {
            try {
                synchronized (this) {
                    wait();
                }
            }
            catch (InterruptedException ignored) {
            }
        }
    }

    private boolean isTestJvmMode() {
        return mode.isPresent() && "_testjvm".equals(mode.get());
    }

    private String getTestJvmSecret() {
        return System.getProperty("testjvm.secret", "").trim();
    }

    private String getTestJvmServerVerifyId() {
        return System.getProperty("testjvm.verifyId", "").trim();
    }

    /**
     * Runs the checks in order and stops at the first failure, which prints its stack trace and
     * returns 1. Success returns 0, which execute passes to System.exit.
     */
    private int testJvm() {
        try {
            testJvmVersionCompatibility();
            testJvmNativeLibraryCompatibility();
            testJvmSslSupportCompatibility();
            testJvmEncryptionKeystoreCompatibility();
            reportJvmTestSuccess();
            return 0;
        }
        catch (Throwable t) {
            t.printStackTrace(System.err);
            return 1;
        }
    }

    /**
     * Loading java.util.stream.Stream fails on a runtime older than Java 8.
     */
    private void testJvmVersionCompatibility() throws ClassNotFoundException {
        Class.forName("java.util.stream.Stream");
    }

    private void testJvmNativeLibraryCompatibility() throws ClassNotFoundException {
        if (osHelper.isWindows()) {
            Class.forName("com.torrotix.winapi.WinApi");
        }
    }

    /**
     * Skipped when testjvm.verifyId is blank. Otherwise the WebSocket tester runs against the
     * installed configuration, and failing isPassThresholdReached(1) throws. Each individual
     * failure is attached as a suppressed exception naming its path.
     */
    private void testJvmSslSupportCompatibility() throws IOException {
        String verifyId = getTestJvmServerVerifyId();
        if (!verifyId.isEmpty()) {
            SortedProperties props = installedPropertiesHelper.readProperties();
            WebAgentCommConfig config = new WebAgentCommConfig(agentPathHelper, props);

            WebSocketConfigTester tester = new WebSocketConfigTester(new ApiClientFactory());
            WebSocketConfigTestResultCollector collector = new WebSocketConfigTestResultCollector();

            tester.test(verifyId, config, collector);

            WebSocketConfigTestResult result = collector.getResult();
            if (!result.isPassThresholdReached(1)) {
                RuntimeException exception = new RuntimeException("cannot connect to server");
                for (WebSocketConfigTestListener.TestFail fail : result.getFails()) {
                    exception.addSuppressed(new RuntimeException("path=" + fail.getTest().getPath(), fail.getFailure()));
                }
                throw exception;
            }
        }
    }

    /**
     * encryption.keystore defaults to ../conf/encryption.keystore only when absent. Keys are
     * loaded with both util flags set false. If replacement is required, both the keystore file
     * and its parent directory must be writable, or an IOException is thrown.
     */
    private void testJvmEncryptionKeystoreCompatibility() throws IOException, GeneralSecurityException {
        SortedProperties props = installedPropertiesHelper.readProperties();
        InstalledPropertiesHelper.ensurePropertySet(props, "encryption.keystore", () -> "../conf/encryption.keystore");

        EncryptionKeyStoreUtil util = new EncryptionKeyStoreUtil(props);
        util.setKeysRegisteredAfterLoad(false);
        util.setKeyStoreReplacedAfterConversion(false);

        util.loadEncryptionKeys();

        if (util.isKeyStoreReplacementRequired()) {
            Path keyStorePath = util.getKeyStorePath();
            if (!Files.isWritable(keyStorePath) || !Files.isWritable(keyStorePath.getParent())) {
                throw new IOException(String.format(
                    "keystore replacement required but access insufficient: path=[%s]",
                    keyStorePath.toAbsolutePath().normalize()));
            }
        }
    }

    private void reportJvmTestSuccess() throws IOException {
        ActiveJavaInfoHelper helper = new ActiveJavaInfoHelper(Environment.getGlobalInstance());

        String vendor = encodeTestProperty(helper.getVendor());
        String version = encodeTestProperty(helper.getVersion());

        // The output is three lines: OK with the testjvm.secret value in brackets, then vendor=...
        // and version=..., written as UTF-8 bytes.
        String message = String.format("OK[%s]\nvendor=%s\nversion=%s\n", getTestJvmSecret(), vendor, version);

        System.out.write(message.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Backslashes are doubled before newlines become a literal backslash-n, so each value stays on
     * one line. For example, "a\b" followed by a newline and "c" becomes a\\b\nc. Reversing the
     * order would double the inserted backslashes.
     */
    private String encodeTestProperty(String value) {
        return value.replace("\\", "\\\\").replace("\n", "\\n");
    }

    private void executeShutdown(int code) {
        boolean continueShutdown = !getAndSetShutdownInProgress();
        if (continueShutdown) {
            if (log.isDebugEnabled()) {
                log.debug("Exiting (code " + code + ")");
            }

            System.exit(code);
        }
    }

    /**
     * Runs on the hook thread during JVM exit. Setting the flag stops any later executeShutdown
     * from calling System.exit inside the exit sequence.
     */
    private void onShutdown() {
        log.debug("Shutdown callback starting");
        getAndSetShutdownInProgress();

        startTerminationForcer();

        log.debug("Shutdown callback complete");
    }

    private void startTerminationForcer() {
        Thread t = new Thread(this::forceTermination, "TerminationForcer");
        t.setDaemon(true);
        t.start();
    }

    /**
     * Waits one second, then halts the JVM even if other shutdown hooks are still running. An
     * interruption only makes the halt happen sooner.
     */
    private void forceTermination() {
        try {
            Thread.sleep(1000L);
        }
        catch (InterruptedException ignored) {
        }

        Runtime.getRuntime().halt(0);
    }

    /**
     * Compact-Aware is true only when the manifest value, trimmed, parses as true ignoring case. A
     * missing jvmargs entry leaves the argument list empty.
     */
    private UpgradeJarInfo getUpgradeJarInfo(Path upgradeJarFile) throws IOException {
        List<String> jvmArgs = new ArrayList<>();

        boolean compactAware;
        try (JarFile upgradeJar = new JarFile(upgradeJarFile.toFile())) {

            Attributes attributes = upgradeJar.getManifest().getMainAttributes();

            String compactAwareString = attributes.getValue("Compact-Aware");
            compactAware = compactAwareString != null && Boolean.parseBoolean(compactAwareString.trim());

            ZipEntry entry = upgradeJar.getEntry("jvmargs");
            if (entry != null) {
                InputStream in = upgradeJar.getInputStream(entry);
                jvmArgs.addAll(read(in));
            }
        }

        return new UpgradeJarInfo(compactAware, Collections.unmodifiableList(jvmArgs));
    }

    /**
     * Cuts the line at the first '#', trims it and maps an empty result to null. For example, "
     * -Xmx512m # heap" becomes "-Xmx512m", and "# note" becomes null.
     */
    private String trimToNull(String str) {
        if (str != null) {
            int pound = str.indexOf('#');
            if (pound != -1) {
                str = str.substring(0, pound);
            }
            str = str.trim();
            if (str.length() == 0) {
                str = null;
            }
        }
        return str;
    }

    /**
     * Produces one argument per line that trimToNull keeps, in file order; the reader chain closes
     * the stream.
     */
    private List<String> read(InputStream in) throws IOException {
        List<String> arguments = new ArrayList<>();

        try (Reader isr = new InputStreamReader(in, Charset.forName("UTF-8"))) {
            try (BufferedReader reader = new BufferedReader(isr)) {
                String line = null;
                while ((line = reader.readLine()) != null) {
                    line = trimToNull(line);
                    if (line != null) {
                        arguments.add(line);
                    }
                }
            }
        }
        return arguments;
    }

    /**
     * Each argument is escaped on its own for the target shell, and the results are joined by
     * single spaces. The unpack directory property always comes first: a directory u and the arg
     * -Xmx1g give the escaped forms of "-Dagent.unpackDirectory=u" and "-Xmx1g".
     */
    private String createUpgradeJavaOpts(Path unpackDirectory, List<String> upgraderJvmArgs) {
        Function<String, String> escaper = Unix::escapeSh;
        if (osHelper.isWindows()) {
            escaper = WinEscape::escape;
        }

        Stream<String> args = Stream.concat(
            Stream.of("-Dagent.unpackDirectory=" + unpackDirectory.toString()),
            upgraderJvmArgs.stream());
        return args.map(escaper).collect(Collectors.joining(" "));
    }

    private Path getUpgradeUnpackDirectory() {
        return agentPathHelper.getUpgradeUnpackDirectory();
    }

    private Path getUpgradeJarFile() {
        return agentPathHelper.getUpgradeJarFile();
    }

    private Path getAgentExecutableFile() {
        return agentPathHelper.getAgentExecutableFile();
    }

    private Path getShutdownSignalFile() {
        return agentPathHelper.getShutdownSignalFile();
    }

    private Path getRestartSignalFile() {
        return agentPathHelper.getRestartSignalFile();
    }

    /**
     * Stale signal files are deleted first so that leftovers from a previous run don't fire at
     * once. The first poll runs after 500 ms, and each later poll runs 500 ms after the previous
     * one finishes.
     */
    private void startMonitoringSignalFiles() throws IOException {
        Files.deleteIfExists(getShutdownSignalFile());
        Files.deleteIfExists(getRestartSignalFile());
        signalFileTimer.scheduleWithFixedDelay(this::handleSignalFiles, 500L, 500L, TimeUnit.MILLISECONDS);
    }

    /**
     * Handles at most one signal per poll, and checks shutdown before restart. Catching Throwable
     * keeps an exception from cancelling later runs of the fixed-delay schedule.
     */
    private void handleSignalFiles() {
        try {
            // Shutdown precedes restart
            if (!handleSignalFile(getShutdownSignalFile(), this::shutdown)) {
                if (!handleSignalFile(getRestartSignalFile(), this::restart)) {
                    return;
                }
            }
        }
        catch (Throwable e) {
            log.error("Process failed to change state", e);
        }
    }

    /**
     * Deleting the file before the action runs means the next poll won't repeat it, even if the
     * action fails. Returns true only when the file existed.
     */
    private boolean handleSignalFile(Path file, Runnable action) throws IOException {
        if (Files.exists(file)) {
            // Delete the file before acting on it
            Files.deleteIfExists(file);

            action.run();
            return true;
        }
        return false;
    }

    /**
     * An uncaught error in a worker-group thread is logged as fatal and ends the process with
     * status 1 through fatalError.
     */
    class WorkerThreadGroup extends ThreadGroup {
        WorkerThreadGroup() {
            super("WorkerMainThreadGroup");
        }

        @Override
        public void uncaughtException(Thread thread, Throwable throwable) {
            log.fatal("Fatal error in worker thread " + thread, throwable);
            fatalError();
        }
    }
}
