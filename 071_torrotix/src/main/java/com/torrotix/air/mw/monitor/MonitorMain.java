/*
 * Starts a worker Java process and supervises it, restarting it according to how it exits. main
 * first sets up Log4j 2 and then does one of two things. With a -shutdown or -restart flag it
 * drops a marker file for an already-running monitor to notice. Otherwise it builds a MonitorMain
 * and calls run. Each pass of run builds the worker command line, starts the worker through
 * Monitor and watches the marker files through the shared FileWatcher while it waits.
 * switchOnReason then maps the exit reason to "start again" or "stop", possibly after running an
 * upgrade jar first. Repeated quick exits, counted in prematureExitCount, end the loop.
 */
package com.torrotix.air.mw.monitor;

import com.torrotix.air.diagnostics.logging.DiagnosticLoggingUtil;
import com.torrotix.air.mw.common.ShutdownReason;
import com.torrotix.commons.util.IO;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

import org.apache.log4j.Logger;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.ConfigurationFactory;
import org.apache.logging.log4j.core.config.ConfigurationSource;
import org.apache.logging.log4j.core.config.Configurator;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.config.builder.api.AppenderComponentBuilder;
import org.apache.logging.log4j.core.config.builder.api.ComponentBuilder;
import org.apache.logging.log4j.core.config.builder.api.ConfigurationBuilder;
import org.apache.logging.log4j.core.config.builder.api.ConfigurationBuilderFactory;
import org.apache.logging.log4j.core.config.builder.api.LayoutComponentBuilder;
import org.apache.logging.log4j.core.config.builder.api.RootLoggerComponentBuilder;
import org.apache.logging.log4j.core.config.builder.impl.BuiltConfiguration;

public class MonitorMain {
    private static final Logger log = Logger.getLogger(MonitorMain.class);

    /**
     * Relative names are resolved against the JVM's current directory when the class loads. A
     * -shutdown or -restart invocation only reaches a running monitor if it is started from that
     * monitor's current directory.
     */
    private static final File SHUTDOWN_FILE = new File("shutdown").getAbsoluteFile();
    private static final File RESTART_FILE = new File("restart").getAbsoluteFile();

    /**
     * The run loop stops once this many consecutive early exits have built up. With the default of
     * 2, two worker exits in a row that each come within PREMATURE_EXIT_INTERVAL ms end the
     * monitor. Both values can be overridden by system properties named after this class plus the
     * suffix.
     */
    private static final int PREMATURE_EXIT_COUNT =
        Integer.getInteger(MonitorMain.class.getName() + ".prematureExitCount", 2);
    private static final long PREMATURE_EXIT_INTERVAL =
        Long.getLong(MonitorMain.class.getName() + ".prematureExitInterval", 5000L);

    /**
     * Names of environment variables read in main. When a variable is unset, the constructor falls
     * back to "agent-upgrade" or "air-agentupgrade.jar".
     */
    private static final String UCD_MW_UPGRADE_DEST =
        "UCD_MW_UPGRADE_DEST";
    private static final String UCD_MW_UPGRADE_JAR =
        "UCD_MW_UPGRADE_JAR";
    
    /**
     * System property names read by configureLogging. The config-file path is tried before the
     * plain log-file path. The console flag only needs to be present; its value is ignored.
     */
    private static final String UCD_MONITOR_LOG_FILE_PATH_PROPERTY =
        "ucdMonitorLogFilePath";
    private static final String UCD_MONITOR_LOG_CONFIG_PATH_PROPERTY =
        "ucdMonitorLogConfigPath";
    private static final String UCD_LOG_TO_CONSOLE_PROPERTY =
        "ucdLogToConsole";

    private static final String CONSOLE_APPENDER_NAME = "STDOUT";
    private static final String FILE_APPENDER_NAME = "file";
    
    /**
     * System property that getCharsetProperty reads and then overwrites with the resolved value.
     */
    private static final String LOGGING_CHARSET = "logging.charset";
    
    private static String version;  // Memoized result of getVersion()
    
    /**
     * Holds a failure from reading the log config file until Log4j has been reconfigured.
     * configureLogging reports it once and then clears it.
     */
    private static IOException logConfigFileLoadingException;

    /**
     * Expects either a single -shutdown or -restart flag (any case, one or two dashes), or these
     * arguments in order: working directory, worker arguments file, shutdown delay in ms, then any
     * number of JVM options for the worker. With no arguments, args[0] throws
     * ArrayIndexOutOfBoundsException.
     */
    public static void main(String[] args) throws Exception {
        configureLogging();

        String arg0 = args[0].toLowerCase();
        if (arg0.equals("-shutdown")
                || arg0.equals("--shutdown")) {
            // createNewFile returns false when the marker already exists, meaning an earlier
            // request has not yet been picked up. The monitor deletes the marker when it acts on
            // it.
            if (!SHUTDOWN_FILE.createNewFile()) {
                System.err.println("Shutdown file is present. Is the server running?");
            }
        }
        else if (arg0.equals("-restart")
                || arg0.equals("--restart")) {
            if (!RESTART_FILE.createNewFile()) {
                System.err.println("Restart file is present. Is the server running?");
            }
        }
        else {
            final File workingDirectory = new File(args[0]).getCanonicalFile();
            final File workerArgumentsFile = new File(args[1]).getCanonicalFile();
            final long shutdownDelay = Long.parseLong(args[2]);

            // The worker runs in the JVM's current directory, not in workingDirectory.
            // workingDirectory is only used as the upgrade process's directory.
            final File workerWorkingDirectory = new File(".").getCanonicalFile();

            // Tries bin/java, then bin/javaw.exe, then bin/java.exe under java.home, so both
            // Unix-style and Windows layouts resolve. The first one that is a regular file wins.
            File javaHome = new File(System.getProperty("java.home")).getCanonicalFile();
            File javaExe = new File(javaHome, "bin/java").getCanonicalFile();
            if (!javaExe.isFile()) {
                javaExe = new File(javaHome, "bin/javaw.exe").getCanonicalFile();
            }
            if (!javaExe.isFile()) {
                javaExe = new File(javaHome, "bin/java.exe").getCanonicalFile();
            }

            if (!javaExe.isFile()) {
                System.err.println("No java executable could be found");
                System.exit(1);
            }
            final File uploadDirectory = workerWorkingDirectory;
            // Removes stale markers before the watcher is created, so a leftover file from an
            // earlier session does not stop the first worker as soon as it starts.
            SHUTDOWN_FILE.delete();
            RESTART_FILE.delete();

            // Takes everything from the fourth argument on; with exactly three arguments the list
            // is empty. The constructor copies this view into its own ArrayList.
            final List<String> javaOpts = Arrays.asList(args).subList(3, args.length);

            final String upgradeDestName = System.getenv(UCD_MW_UPGRADE_DEST);
            final String upgradeJarName = System.getenv(UCD_MW_UPGRADE_JAR);
            MonitorMain monitor = new MonitorMain(javaExe, workerWorkingDirectory, 
                    workerArgumentsFile, javaOpts, 
                    workingDirectory, uploadDirectory, shutdownDelay, upgradeDestName, upgradeJarName);
            monitor.run();
        }
    }
    
    /**
     * @return the value of the line starting with "Version:" in the file,
     * or null if not exists 
     */
    public static String getVersion() {
        // A null result, when no "Version:" line is found, is not cached, so each later call reads
        // the resource again.
        if (version==null) {
            ClassLoader cl = MonitorMain.class.getClassLoader();
            InputStream i = cl.getResourceAsStream("monitor.version");
            BufferedReader in = new BufferedReader(new InputStreamReader(i));
            try {
                String line;
                line=in.readLine();
                while ((line!=null) && (!line.startsWith("Version:"))) {
                    line = in.readLine();
                }
                if (line != null) {
                    // Keeps the text after the first ": ". For example, the line "Version: 1.2.3"
                    // yields "1.2.3".
                    version = line.split(": ")[1];
                }
            }
            catch (IOException e) {
                log.error("Could not read Manifest file: " + e.getMessage(), e);
            } finally {
                IO.close(in);
            }
        }
        return version;
    }
    
    /**
     * Takes the first non-null result of three builders, in order: the file named by
     * ucdMonitorLogConfigPath, a rolling JSON log at ucdMonitorLogFilePath, then console-only. The
     * console appender is attached only after reconfigure, because it looks up the now-active
     * configuration.
     */
    private static void configureLogging() {
        Configuration config = buildConfiguredLoggingConfig();
        if (config == null) {
            config = buildBasicFileLoggingConfig();
        }
        if (config == null) {
            config = buildClassicLoggingBehaviorConfig();
        }
        if (config != null) {
            Configurator.reconfigure(config);
            
            configureConsoleAppender();
        }
        
        // The stored exception is copied and cleared before logging, so it is reported exactly
        // once and goes through the newly applied configuration.
        if (logConfigFileLoadingException != null) {
            Exception e = logConfigFileLoadingException;
            logConfigFileLoadingException = null;
            log.error(
                String.format(
                    "Error loading log config file: file=[%s]", 
                    getMonitorLogConfigPath()
                ), 
                e
            );
        }
    }

    /**
     * Returns null when the property is unset or the file can't be read. Otherwise it reads the
     * whole file into memory and lets the global ConfigurationFactory choose the parser for the
     * source. Because the bytes are read first, the file is already closed before parsing starts.
     */
    private static Configuration buildConfiguredLoggingConfig() {
        String logConfigPath = MonitorMain.getMonitorLogConfigPath();
        if (logConfigPath == null) {
            return null;
        }

        try {
            Path path = Paths.get(logConfigPath);
            byte[] bytes = Files.readAllBytes(path);
            ConfigurationSource source =
                new ConfigurationSource(
                    new ByteArrayInputStream(bytes),
                    path.toFile()
                );
            return ConfigurationFactory.getInstance().getConfiguration(
                getLoggerContext(),
                source);
        }
        catch (IOException e) {
            // Wait to log the exception until Log4J 2 is fully initialized; see
            // caller.
            logConfigFileLoadingException = e;
            return null;
        }
    }

    /**
     * Returns null when no log file path is set. Otherwise the root logger at INFO writes only to
     * a rolling file with a JSON layout. The STDOUT appender is defined but not referenced, so
     * configureConsoleAppender can attach it when ucdLogToConsole is set.
     */
    private static Configuration buildBasicFileLoggingConfig() {
        String logFilePath = getMonitorLogFilePath();
        if (logFilePath == null) {
            return null;
        }
        
        ConfigurationBuilder<BuiltConfiguration> builder =
            ConfigurationBuilderFactory.newConfigurationBuilder();
        builder.setConfigurationName("defaultLoggingConfig");
        // OFF suppresses Log4j's own internal status messages for this configuration.
        builder.setStatusLevel(Level.OFF); 
 
        // The file rolls over when it reaches 1 MB, and at most 2 rolled copies are kept. For a
        // path /x/monitor.log the filePattern "%i" produces /x/monitor.log.1 and /x/monitor.log.2.
        ComponentBuilder<?> triggerBuilder = builder.newComponent("SizeBasedTriggeringPolicy")
            .addAttribute("size", "1 MB");
        ComponentBuilder<?> triggerPolicyBuilder = builder.newComponent("Policies")
            .addComponent(triggerBuilder);
        ComponentBuilder<?> rolloverBuilder = builder.newComponent("DefaultRolloverStrategy")
            .addAttribute("max", "2");
        
        AppenderComponentBuilder fileAppenderBuilder = 
            builder.newAppender(FILE_APPENDER_NAME, "RollingRandomAccessFile")
                .addAttribute("fileName", logFilePath)
                .addAttribute("filePattern", logFilePath + ".%i")
                .add(buildFileLayoutBuilder(builder))
                .addComponent(rolloverBuilder)
                .addComponent(triggerPolicyBuilder);

        AppenderComponentBuilder consoleAppenderBuilder =
            builder.newAppender(CONSOLE_APPENDER_NAME, "Console")
            .addAttribute("target", "SYSTEM_OUT")
            .add(buildConsoleLayoutBuilder(builder));
        RootLoggerComponentBuilder root = 
            builder.newRootLogger(Level.INFO)
            .add(builder.newAppenderRef(FILE_APPENDER_NAME));
        builder.add(root);
        builder.add(fileAppenderBuilder);
        builder.add(consoleAppenderBuilder);
        return builder.build();
    }

    /**
     * Last-resort configuration used when neither logging property is set. STDOUT is already
     * attached to the root logger here, so configureConsoleAppender finds it present and adds
     * nothing.
     */
    private static Configuration buildClassicLoggingBehaviorConfig() {
        ConfigurationBuilder<BuiltConfiguration> builder =
            ConfigurationBuilderFactory.newConfigurationBuilder();
        builder.setConfigurationName("classicLoggingBehaviorConfig");
        builder.setStatusLevel(Level.OFF);
        
        AppenderComponentBuilder consoleAppenderBuilder =
            builder.newAppender(CONSOLE_APPENDER_NAME, "Console")
            .addAttribute("target", "SYSTEM_OUT")
            .add(buildConsoleLayoutBuilder(builder));
        RootLoggerComponentBuilder root = 
            builder.newRootLogger(Level.INFO)
            .add(builder.newAppenderRef(CONSOLE_APPENDER_NAME));
        builder.add(consoleAppenderBuilder);
        builder.add(root);
        return builder.build();
    }
    
    /**
     * File output uses UTF-8 regardless of the console charset. The event shape comes from a JSON
     * template on the classpath.
     */
    private static LayoutComponentBuilder buildFileLayoutBuilder(
            ConfigurationBuilder<BuiltConfiguration> builder) {
        return
            builder.newLayout("JsonTemplateLayout")
            .addAttribute("charset", "UTF-8")
            .addAttribute("eventTemplateUri",
                "classpath:com/torrotix/commons/util/logging/deploy-json-template.json");
    }

    /**
     * The console charset comes from getCharsetProperty. The pattern prints a millisecond
     * timestamp with zone, the level padded to 5 characters, the thread, the logger name and the
     * message.
     */
    private static LayoutComponentBuilder buildConsoleLayoutBuilder(
            ConfigurationBuilder<BuiltConfiguration> builder) {
        return 
            builder.newLayout("PatternLayout")
            .addAttribute("charset", getCharsetProperty())
            .addAttribute("pattern", "%d{yyyy-MM-dd HH:mm:ss,SSS zzz} %-5p %t %c - %m%n");
    }

    /**
     * Acts only when ucdLogToConsole is present with any value, even an empty one. It attaches the
     * active configuration's STDOUT appender to the root logger unless that appender is already
     * there. A configuration loaded from a file gets console output this way only if that file
     * defines an appender named STDOUT.
     */
    private static void configureConsoleAppender() {
        boolean shouldLogToConsoleSetting = System.getProperty(UCD_LOG_TO_CONSOLE_PROPERTY) != null;
        if (shouldLogToConsoleSetting) {
            Configuration config = getLoggerContext().getConfiguration();
            if (config != null) {
                LoggerConfig root = config.getRootLogger();
                if (root != null) {
                    boolean shouldAddConsoleAppender =
                        !root.getAppenders().containsKey(CONSOLE_APPENDER_NAME);
                    if (shouldAddConsoleAppender) {
                        Appender appender = 
                            config.getAppender(CONSOLE_APPENDER_NAME);
                        if (appender != null) {
                            // With null level and null filter, the appender receives every event
                            // the root logger passes on.
                            root.addAppender(appender, null, null);
                        }
                    }
                }
            }
        }
    }

    /**
     * Resolution order is: trimmed logging.charset, then console.encoding, then file.encoding,
     * then UTF-8. For example, logging.charset=" " trims to empty and falls through to
     * console.encoding. Writing the result back makes later calls return the same value without
     * resolving it again.
     */
    private static String getCharsetProperty() {
        Properties properties = System.getProperties();
        String charset = properties.getProperty(LOGGING_CHARSET);
        if (charset != null) {
            charset = charset.trim();
        }
        if (charset == null || charset.isEmpty()) {
            charset = getConsoleEncoding(properties);
        }
        properties.setProperty(LOGGING_CHARSET, charset);
        return charset;
    }

    private static String getConsoleEncoding(Properties properties) {
        // console.encoding is preferred over file.encoding.
        return properties.getProperty(
            "console.encoding",
            properties.getProperty("file.encoding", "UTF-8")
        );
    }
    
    /**
     * The builders and configureConsoleAppender go through this one method, so they act on the
     * same context.
     */
    private static LoggerContext getLoggerContext() {
        return LoggerContext.getContext(false);
    }

    private static String getMonitorLogFilePath() {
        return System.getProperty(UCD_MONITOR_LOG_FILE_PATH_PROPERTY);
    }

    private static String getMonitorLogConfigPath() {
        return System.getProperty(UCD_MONITOR_LOG_CONFIG_PATH_PROPERTY);
    }

    /**
     * One watcher serves every worker run. Both marker files are registered once in the
     * constructor, while listeners are added and removed for each run.
     */
    private final FileWatcher watcher = new FileWatcher(2000);

    private final File javaExe;

    private final File workerDirectory;
    private final File workerArgumentsFile;
    private final List<String> jvmOpts;

    private final File workingDirectory;

    private final File uploadDirectory;
    private final long shutdownDelay;
    private final String upgradeDestName;
    private final String upgradeJarName;

    /**
     * Counts consecutive worker exits that came within PREMATURE_EXIT_INTERVAL. It is reset by a
     * worker that stays up past that interval, by the restart marker, by a worker-requested
     * restart and by either kind of upgrade.
     */
    private int prematureExitCount;
    /**
     * Written by the watcher listener through watcherFileExists and read by run after the worker
     * has stopped; volatile makes the write visible if the callback runs on another thread.
     */
    private volatile boolean restartRequested;

    /**
     * Rejects null for every path and for the options list, and rejects a negative shutdown delay;
     * zero is allowed. Null upgrade names are replaced by defaults rather than rejected.
     */
    public MonitorMain(File javaExe, 
            File workerDirectory, File workerArgumentsFile, List<String> javaOpts,
            File workingDirectory, File uploadDirectory, long shutdownDelay,
            String upgradeDestName, String upgradeJarName) {
        if (javaExe == null) {
            throw new NullPointerException("javaExe");
        }
        if (workerDirectory == null) {
            throw new NullPointerException("workerDirectory");
        }
        if (workerArgumentsFile == null) {
            throw new NullPointerException("workerArgumentsFile");
        }
        if (javaOpts == null) {
            throw new NullPointerException("javaOpts");
        }
        if (workingDirectory == null) {
            throw new NullPointerException("workingDirectory");
        }
        if (uploadDirectory == null) {
            throw new NullPointerException("uploadDirectory");
        }
        if (shutdownDelay < 0L) {
            throw new IllegalArgumentException("shutdownDelay");
        }
        if (upgradeDestName == null) {
            upgradeDestName = "agent-upgrade";
        }
        if (upgradeJarName == null) {
            upgradeJarName = "air-agentupgrade.jar";
        }

        this.javaExe = javaExe;

        this.workerDirectory = workerDirectory;
        this.workerArgumentsFile = workerArgumentsFile;
        this.jvmOpts = new ArrayList<String>(javaOpts);

        this.workingDirectory = workingDirectory;

        this.uploadDirectory = uploadDirectory;
        this.shutdownDelay = shutdownDelay;
        this.upgradeDestName = upgradeDestName;
        this.upgradeJarName = upgradeJarName;

        this.watcher.addFile(SHUTDOWN_FILE);
        this.watcher.addFile(RESTART_FILE);
    }

    /**
     * Each pass gets a fresh Monitor, listener and shutdown hook. The nested finally blocks remove
     * the hook and the listener even when starting or waiting throws. For example, with the
     * defaults, a worker that dies after 1 s twice in a row pushes the count to 1 and then 2, the
     * loop ends and the fatal message is logged.
     */
    public void run() throws IOException, InterruptedException {
        boolean restart = true;
        while (restart && (prematureExitCount < PREMATURE_EXIT_COUNT)) {
            // Cleared at the start of each pass so a restart request only applies to the worker it
            // interrupted.
            this.restartRequested = false;

            // The arguments file is read again on every pass, so edits to it take effect at the
            // next restart.
            List<String> workerCommand = newWorkerCommand();
            final Monitor monitor = new Monitor(workerCommand, workerDirectory,
                    System.out, shutdownDelay);
            FileWatcherListener listener = new FileWatcherListener() {
                @Override
                public void fileExists(File file) {
                    watcherFileExists(monitor, file);
                }
            };
            this.watcher.addFileWatcherListener(listener);
            logDiagnosticInfo();
            
            ShutdownReason reason;
            try {
                MonitorShutdownHook hook = new MonitorShutdownHook(monitor);
                hook.install();
                try {
                    if(log.isDebugEnabled()) log.debug("Starting worker with command " + workerCommand);
                    monitor.startWorker();
                    reason = waitForShutdown(monitor);
                }
                finally {
                    hook.uninstall();
                }
            }
            finally {
                this.watcher.removeFileWatcherListener(listener);
            }

            // A restart marker forces another pass even when the reason alone would stop, such as
            // the shutdown that shutdownWorker triggers. It also zeroes the count, so a worker
            // stopped quickly on request does not count as a premature exit.
            restart = switchOnReason(reason) || this.restartRequested;
            if (this.restartRequested) {
                prematureExitCount = 0;
            }
            if (restart && (prematureExitCount < PREMATURE_EXIT_COUNT)) {
                log.info("Restarting worker");
            }
        }

        // The loop also ends when restart is false, so this check makes the fatal message appear
        // only when the early-exit limit was reached.
        if (prematureExitCount >= PREMATURE_EXIT_COUNT) {
            log.fatal("Repeated premature exits detected; terminating monitor.");
        }
    }

    private void logDiagnosticInfo() {
        log.info("MonitorMain Monitor Version: " + getVersion());
        DiagnosticLoggingUtil.logTimezone();
        DiagnosticLoggingUtil.logWorkingDirectory();
        DiagnosticLoggingUtil.logJava();
        DiagnosticLoggingUtil.logNetworkInfo();
    }

    /**
     * First waits at most PREMATURE_EXIT_INTERVAL ms. RUNNING means the worker outlived that
     * window, so the count resets and the second call waits with no limit. Any other result counts
     * as an early exit; with the 5000 ms default, a worker that stops after 3 s increments the
     * count.
     */
    private ShutdownReason waitForShutdown(Monitor monitor) throws InterruptedException {
        ShutdownReason result = monitor.waitForWorkerShutdown(PREMATURE_EXIT_INTERVAL);
        if (result == ShutdownReason.RUNNING) {
            if (log.isDebugEnabled()) log.debug("Worker still running after premature exit interval; clearing premature exit count");
            prematureExitCount = 0;

            result = monitor.waitForWorkerShutdown();
        }
        else {
            if (log.isDebugEnabled()) log.debug("Worker terminated before premature exit interval; incrementing premature exit count");
            prematureExitCount++;
        }

        return result;
    }

    /**
     * The command is the java executable, then the JVM options from main, then the entries read
     * from the arguments file, in that order.
     */
    private List<String> newWorkerCommand() throws IOException {
        String javaExePath = this.javaExe.getAbsolutePath();

        List<String> arguments = Arguments.read(this.workerArgumentsFile);

        List<String> workerCommand = new ArrayList<String>();
        workerCommand.add(javaExePath);
        workerCommand.addAll(jvmOpts);
        workerCommand.addAll(arguments);

        return workerCommand;
    }

    /**
     * Returns whether run should start another worker. Shutdown and forced-termination reasons
     * return false. Restart, abnormal, fatal and unknown reasons return true. Upgrade reasons
     * return upgrade()'s result, or true if the upgrade throws. Any reason not listed returns
     * false.
     */
    private boolean switchOnReason(ShutdownReason reason) {
        boolean result;
        switch (reason) {
            case MONITOR_INITIATED_SHUTDOWN: {
                log.info("Worker responded to shutdown request");
                result = false;
                break;
            }
            case MONITOR_INITIATED_UPGRADE: {
                log.info("Worker responded to upgrade request");
                prematureExitCount = 0;

                try {
                    // A nonzero exit of the upgrade process returns false and ends the loop, while
                    // an exception leaves result true and starts the worker again.
                    result = upgrade();
                    if (!result) {
                        log.error("Upgrade process reported failure");
                    }
                }
                catch (Throwable t) {
                    log.error("Error attempting upgrade", t);
                    result = true;
                }
                break;
            }
            case WORKER_INITIATED_SHUTDOWN: {
                log.info("Worker requested shutdown");
                result = false;
                break;
            }
            case WORKER_INITIATED_RESTART: {
                log.info("Worker requested restart");
                prematureExitCount = 0;
                
                result = true;
                break;
            }
            case WORKER_INITIATED_UPGRADE: {
                log.info("Worker requested upgrade");
                prematureExitCount = 0;

                try {
                    log.info("Performing upgrade...");
                    result = upgrade();
                    if (!result) {
                        log.error("Upgrade process reported failure");
                    }
                    else {
                        log.info("Upgrade reported success");
                    }
                }
                catch (Throwable t) {
                    log.error("Error attempting upgrade", t);
                    result = true;
                }
                break;
            }
            case MONITOR_FORCED_SHUTDOWN: {
                log.info("Worker forcefully terminated by monitor");
                result = false;
                break;
            }
            case WORKER_FORCED_SHUTDOWN: {
                log.info("Worker forcefully terminated itself");
                result = false;
                break;
            }
            case ABNORMAL_SHUTDOWN: {
                log.warn("Worker terminated abnormally");
                result = true;
                break;
            }
            case ABNORMAL_SHUTDOWN_SIGNAL: {
                log.warn("Worker terminated abnormally");
                result = true;
                break;
            }
            case FATAL_ERROR: {
                log.fatal("Worker terminated with a fatal error");
                result = true;
                break;
            }
            case UNKNOWN: {
                log.warn("Worker terminated for unknown reason");
                result = true;
                break;
            }
            default: {
                log.warn("Worker terminated for unexpected reason " + reason + " (code " + reason.getCode() + ")");
                result = false;
            }
        }

        return result;
    }

    /**
     * Runs the upgrade jar with "java -jar" in workingDirectory, using JVM options taken from the
     * jar's own jvmargs entry. Combined output goes to upgrade.out in the upload directory.
     * Returns true only on exit code 0, and in that case the jar is deleted.
     */
    private boolean upgrade() throws IOException, InterruptedException {
        ProcessBuilder builder = new ProcessBuilder();
        
        File extractionFolder = new File(this.uploadDirectory, this.upgradeDestName);
        // mkdir creates only the last path level, so the upload directory must already exist.
        if (!extractionFolder.exists()) {
            extractionFolder.mkdir();
        }
        
        File upgradeJar = new File(this.uploadDirectory, this.upgradeJarName);

        String javaExecutablePath = javaExe.getAbsolutePath();
        String upgradeJarPath = upgradeJar.getAbsolutePath();

        List<String> command = builder.command();
        command.add(javaExecutablePath);
        // Opens the jar to read its options, so a missing jar fails here with an IOException
        // before any process starts.
        command.addAll(getJvmArgs(upgradeJar));
        command.add("-jar");
        command.add(upgradeJarPath);
        // The jar path appears twice: once as the -jar target and once as the program's only
        // argument.
        command.add(upgradeJarPath);
        // Merging stderr into stdout lets the single synchronous pump drain both streams, so the
        // child cannot stall on a full error pipe.
        builder.redirectErrorStream(true);
        builder.directory(workingDirectory);

        boolean result;
        try {
            if(log.isDebugEnabled()) log.debug("Upgrade command line: " + command);
            if(log.isDebugEnabled()) log.debug("Upgrade work directory: " + workingDirectory);
            Process upgradeProcess = builder.start();
            try {
                File upgradeOut;
                try {
                    upgradeOut = new File(this.uploadDirectory, "upgrade.out");

                    if(log.isDebugEnabled()) log.debug("Upgrade output/error redirected to " + upgradeOut.getAbsolutePath());
                    // Copies until the process closes its output, so this blocks before waitFor is
                    // reached.
                    Pump.synchronous(upgradeProcess, upgradeOut);
                }
                catch (IOException ex) {
                    log.error("Unable to redirect output/error for upgrade program");
                    throw ex;
                }

                int code = upgradeProcess.waitFor();
                result = (code == 0);
                if(log.isDebugEnabled()) log.debug("Upgrade exit code: " + code);
            }
            finally {
                // Inside finally, so the process is also terminated when redirecting its output
                // fails.
                upgradeProcess.destroy();
            }
        }
        catch (IOException ex) {
            // Also catches the redirect failure rethrown above, so that case logs two error
            // messages before propagating.
            log.error("Unable to start upgrade program");
            throw ex;
        }

        if (result) {
            if (!upgradeJar.delete()) {
                log.info("Unable to delete upgrade jar " + upgradeJar);
            }
        }

        return result;
    }
    
    /**
     * Returns the arguments read from the jar's "jvmargs" entry, or an empty list when there is no
     * such entry. The jar is closed in finally even if reading fails.
     */
    private List<String> getJvmArgs(File upgradeJarFile) throws IOException {
        List<String> result = new ArrayList<String>();
        JarFile upgradeJar = new JarFile(upgradeJarFile);
        try {
            ZipEntry entry = upgradeJar.getEntry("jvmargs");
            if (entry != null) {
                InputStream in = upgradeJar.getInputStream(entry);
                result.addAll(Arguments.read(in));
            }
        }
        finally {
            upgradeJar.close();
        }

        return result;
    }

    /**
     * Compares against the absolute-path constants. Deleting the marker lets a later -shutdown or
     * -restart create it again. For a restart, the flag is set before shutdownWorker so that run
     * sees it once the wait returns.
     */
    private void watcherFileExists(Monitor monitor, File file) {
        if (file.equals(SHUTDOWN_FILE)) {
            if (log.isDebugEnabled()) log.debug("Shutdown file detected; initiating shutdown");
            SHUTDOWN_FILE.delete();
            monitor.shutdownWorker();
        }
        else if (file.equals(RESTART_FILE)) {
            if (log.isDebugEnabled()) log.debug("Restart file detected; initiating restart");
            RESTART_FILE.delete();
            this.restartRequested = true;
            monitor.shutdownWorker();
        }
    }
}
