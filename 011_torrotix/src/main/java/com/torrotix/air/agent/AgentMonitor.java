/*
 * Runs a worker Java process in a loop, deciding from each exit reason whether to start it again
 * and running an upgrade jar when the reason asks for an upgrade. main either drops a shutdown or
 * restart marker file for a monitor that is already running, or finds a java executable, builds an
 * AgentMonitor and enters run. Each pass of run re-reads the worker arguments file, starts a
 * Monitor under a shutdown hook with a file-watcher listener attached, waits for the exit, and
 * then asks switchOnReason whether to go again. The loop gives up after PREMATURE_EXIT_COUNT
 * consecutive exits inside PREMATURE_EXIT_INTERVAL. A worker that outlives the interval, a restart
 * request or an upgrade resets that count.
 */
package com.torrotix.air.agent;

import com.torrotix.air.mw.common.ShutdownReason;
import com.torrotix.air.mw.monitor.Arguments;
import com.torrotix.air.mw.monitor.FileWatcher;
import com.torrotix.air.mw.monitor.FileWatcherListener;
import com.torrotix.air.mw.monitor.Monitor;
import com.torrotix.air.mw.monitor.MonitorShutdownHook;
import com.torrotix.air.mw.monitor.Pump;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

import org.apache.log4j.Logger;

public class AgentMonitor {
    private static final Logger log = Logger.getLogger(AgentMonitor.class);

    /**
     * Both paths are made absolute against the working directory when the class loads. main
     * creates these files to send a request, and the watcher looks for the same absolute paths, so
     * the requesting command and the monitor must be started from the same directory.
     */
    private static final File SHUTDOWN_FILE = new File("shutdown").getAbsoluteFile();
    private static final File RESTART_FILE = new File("restart").getAbsoluteFile();

    /**
     * Number of times the worker terminates before stopping the monitor.
     * Reset if the worker stays up after the initial premature exit interval has expired.
     */
    private static final int PREMATURE_EXIT_COUNT =
        Integer.getInteger("com.torrotix.air.mw.monitor.AgentMonitor.prematureExitCount", 2);

    /**
     * Length of time that the worker must stay up to be considered successfully started.
     */
    private static final long PREMATURE_EXIT_INTERVAL =
        Long.getLong("com.torrotix.air.mw.monitor.AgentMonitor.prematureExitInterval", 5000);

    /**
     * @param args first argument is string representation of agent root directory; the second
     *   argument is the filename with the arguments to run the worker process.
     * @throws Exception if an error occurs
     */
    public static void main(String[] args) throws Exception {
        // Only the first argument decides the mode, and the match ignores case, so "--SHUTDOWN"
        // and "-shutdown" behave the same; an empty args array throws
        // ArrayIndexOutOfBoundsException here.
        String arg0 = args[0].toLowerCase();
        if (arg0.equals("-shutdown") || arg0.equals("--shutdown")) {
            // createNewFile returns false when the file already exists, which means an earlier
            // request has not yet been consumed; the running monitor deletes the file as soon as
            // it detects it.
            if (!SHUTDOWN_FILE.createNewFile()) {
                System.err.println("Shutdown file is present. Is the server running?");
            }
        } else if (arg0.equals("-restart") || arg0.equals("--restart")) {
            if (!RESTART_FILE.createNewFile()) {
                System.err.println("Restart file is present. Is the server running?");
            }
        } else {
            // Launch mode expects at least three arguments: the agent root, the worker arguments
            // file and the shutdown delay; every argument after the third is passed to the worker
            // JVM. A non-numeric delay makes parseLong throw NumberFormatException.
            File agentRoot = new File(args[0]).getCanonicalFile();
            File workerArgumentsFile = new File(args[1]).getCanonicalFile();
            long shutdownDelay = Long.parseLong(args[2]);
            File workerWorkingDirectory = new File(".").getCanonicalFile();

            File javaHome = new File(System.getProperty("java.home")).getCanonicalFile();
            // Executables are tried in the order bin/java, bin/javaw.exe, bin/java.exe under the
            // running JRE, so the worker and the upgrade program use the same Java as the monitor;
            // each fallback is tried only if the previous candidate is not a regular file.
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

            // The worker's working directory doubles as the place where upgrade looks for
            // air-agentupgrade.jar and writes agent-upgrade and upgrade.out.
            File uploadDirectory = workerWorkingDirectory;

            // Clear shutdown and restart files (the presence of the files will be interpreted as soon
            // as the monitor starts)
            SHUTDOWN_FILE.delete();
            RESTART_FILE.delete();

            // subList is a view over args, and the constructor copies it; for args root, args.txt,
            // 30000, -Xmx256m the options list is [-Xmx256m], and with exactly three arguments it
            // is empty.
            List<String> javaOpts = Arrays.asList(args).subList(3, args.length);

            AgentMonitor monitor = new AgentMonitor(javaExe, workerWorkingDirectory,
                    workerArgumentsFile, javaOpts, agentRoot, uploadDirectory, shutdownDelay);
    
            monitor.run();
        }
    }

    /**
     * One watcher is shared by every pass of run; the two marker files are registered once in the
     * constructor, while each pass attaches and then detaches its own listener.
     */
    private final FileWatcher watcher = new FileWatcher(2000);
    
    private final File javaExe;
    private final File workerDirectory;
    private final File workerArgumentsFile;
    private final List<String> jvmOpts;
    private final File agentRoot;
    private final File uploadDirectory;
    private final long shutdownDelay;
    
    /**
     * Counts consecutive worker exits inside the premature interval; it is changed only by run,
     * waitForShutdown and switchOnReason.
     */
    private int prematureExitCount;
    /**
     * Written by the watcher listener and read by run after the worker exits; volatile makes that
     * write visible to the thread running the loop.
     */
    private volatile boolean restartRequested;

    /**
     * @param javaExe the File of the java executable to use for upgrade
     * @param workerDirectory the File for the directory in which to run the worker process
     * @param workerArgumentsFile the File (containing arguments) to run the worker process
     * @param javaOpts a List of JVM options
     * @param agentRoot the File of the root of the agent
     * @param uploadDirectory the File of the directory where the upgrade JAR is stored 
     * @param shutdownDelay the time in ms to wait for worker shutdown
     */
    public AgentMonitor(File javaExe, File workerDirectory, File workerArgumentsFile,
            List<String> javaOpts, File agentRoot, File uploadDirectory, long shutdownDelay) {
        // Every required argument is checked before any state is set, so a bad setup fails when
        // the monitor is built rather than when the first worker starts; a zero shutdownDelay is
        // accepted and only negative values are rejected.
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
        
        if (agentRoot == null) {
            throw new NullPointerException("agentRoot");
        }
        
        if (uploadDirectory == null) {
            throw new NullPointerException("uploadDirectory");
        }
        
        if (shutdownDelay < 0) {
            throw new IllegalArgumentException("shutdownDelay");
        }
        
        this.javaExe = javaExe;
        this.workerDirectory = workerDirectory;
        this.workerArgumentsFile = workerArgumentsFile;
        // The options are copied, so later changes to the caller's list do not alter the worker
        // command.
        this.jvmOpts = new ArrayList<String>(javaOpts);
        this.agentRoot = agentRoot;
        this.uploadDirectory = uploadDirectory;
        this.shutdownDelay = shutdownDelay;

        watcher.addFile(SHUTDOWN_FILE);
        watcher.addFile(RESTART_FILE);
    }

    public void run() throws IOException, InterruptedException {
        // restart starts true so the first worker always launches. With the default limit of 2,
        // two ABNORMAL_SHUTDOWN exits inside the interval raise the count to 1 and then 2, and the
        // loop ends even though switchOnReason asked to restart.
        boolean restart = true;
        while (restart && prematureExitCount < PREMATURE_EXIT_COUNT) {
            // Cleared at the start of every pass so a restart request consumed by an earlier
            // worker does not carry over to this one.
            restartRequested = false;

            // The arguments file is read again on every pass, so changes written to it, for
            // example by an upgrade, take effect at the next start.
            List<String> workerCommand = newWorkerCommand();

            final Monitor monitor = new Monitor(workerCommand, workerDirectory, System.out,
                    shutdownDelay);
            
            // The anonymous listener captures this pass's Monitor, so a marker file detected now
            // shuts down only the current worker.
            FileWatcherListener listener = new FileWatcherListener() {
                public void fileExists(File file) {
                    watcherFileExists(monitor, file);
                }
            };
            watcher.addFileWatcherListener(listener);
            
            ShutdownReason reason;
            try {
                // The hook and the listener are both removed in finally blocks, so a failure to
                // start the worker or an interrupted wait does not leave them attached to a
                // Monitor whose worker has stopped.
                MonitorShutdownHook hook = new MonitorShutdownHook(monitor);
                hook.install();

                try {
                    if (log.isDebugEnabled()) {
                        log.debug("Starting worker with command " + workerCommand);
                    }

                    monitor.startWorker();

                    reason = waitForShutdown(monitor);
                } finally {
                    hook.uninstall();
                }
            } finally {
                watcher.removeFileWatcherListener(listener);
            }

            // A restart request forces another pass even when the reason alone says stop; for
            // example, switchOnReason returning false with restartRequested true still restarts,
            // and the count is reset so the limit does not refuse the requested restart.
            restart = switchOnReason(reason) || restartRequested;
            if (restartRequested) {
                prematureExitCount = 0;
            }

            // The log line appears only when the while condition will actually allow another pass.
            if (restart && prematureExitCount < PREMATURE_EXIT_COUNT) {
                log.info("Restarting worker");
            }
        }

        // The loop also ends on an ordinary stop reason, so the fatal message is logged only when
        // the premature-exit limit was the cause.
        if (prematureExitCount >= PREMATURE_EXIT_COUNT) {
            log.fatal("Repeated premature exits detected; terminating agent.");
        }
    }
    
    /**
     * Wait for the worker executable to shutdown.
     * @param monitor the Monitor to wait for
     * @return the ShutdownReason
     * @throws InterruptedException if the monitor thread is interrupted
     */
    private ShutdownReason waitForShutdown(Monitor monitor) throws InterruptedException {
        // The first wait is bounded by PREMATURE_EXIT_INTERVAL (default 5000). RUNNING means the
        // worker was still alive when that bound ran out, so the count is cleared and the second
        // wait has no bound.
        ShutdownReason result = monitor.waitForWorkerShutdown(PREMATURE_EXIT_INTERVAL);
        if (result == ShutdownReason.RUNNING) {
            // Process didn't exit during interval; watching was successful; reset prematureExitCount
            if (log.isDebugEnabled()) {
                log.debug("Worker still running after premature exit interval; "
                        + "clearing premature exit count");
            }
            prematureExitCount = 0;
            result = monitor.waitForWorkerShutdown();
        } else {
            if (log.isDebugEnabled()) {
                log.debug("Worker terminated before premature exit interval; "
                        + "incrementing premature exit count");
            }
            // Any exit inside the interval is counted, including requested ones; switchOnReason
            // then clears the count for restart and upgrade reasons.
            prematureExitCount++;
        }
        return result;
    }
    
    /**
     * @return a List of the command to execute the worker
     * @throws IOException if an I/O problem occurs
     */
    private List<String> newWorkerCommand() throws IOException {
        // The command is the java path, then the JVM options from main, then the arguments read
        // from the file, for example [/jre/bin/java, -Xmx256m, -cp, agent.jar, Main].
        String javaExePath = javaExe.getAbsolutePath();

        List<String> arguments = Arguments.read(workerArgumentsFile);

        List<String> workerCommand = new ArrayList<String>();
        workerCommand.add(javaExePath);
        workerCommand.addAll(jvmOpts);
        workerCommand.addAll(arguments);
        return workerCommand;
    }

    /**
     * Takes an action, if necessary, depending on the shutdown reason given.
     * @param reason the ShutdownReason to act on
     * @return true if the monitor should restart the worker; false otherwise
     */
    private boolean switchOnReason(ShutdownReason reason) {
        boolean result;

        // A true result starts another worker. Requested shutdowns, forced terminations and any
        // reason not listed stop the monitor. Abnormal exits, fatal errors and unknown reasons
        // restart. For both upgrade reasons the result is the upgrade outcome: exit code 0
        // restarts, a non-zero code stops, and a thrown exception restarts the old worker.
        switch (reason) {
        case MONITOR_INITIATED_SHUTDOWN:
            log.info("Worker responded to shutdown request");
            result = false; 
            break;

        case MONITOR_INITIATED_UPGRADE:
            log.info("Worker responded to upgrade request");
            // Clearing the count before upgrading gives the upgraded worker the full
            // premature-exit allowance.
            prematureExitCount = 0;
            try {
                result = upgrade();
                if (!result) {
                    log.error("Upgrade process reported failure");
                }
            } catch (Throwable t) {
                log.error("Error attempting upgrade", t);
                result = true; // Restart
            }
            break;

        case WORKER_INITIATED_SHUTDOWN:
            log.info("Worker requested shutdown");
            result = false;
            break;

        case WORKER_INITIATED_RESTART:
            log.info("Worker requested restart");
            // Clearing the count means a worker that asks for a restart soon after starting is not
            // treated as failing, since waitForShutdown has just counted that exit.
            prematureExitCount = 0;
            result = true;
            break;

        case WORKER_INITIATED_UPGRADE:
            log.info("Worker requested upgrade");
            prematureExitCount = 0;
            try {
                log.info("Performing upgrade...");
                result = upgrade();
                if (!result) {
                    log.error("Upgrade process reported failure");
                } else {
                    log.info("Upgrade reported success");
                }
            } catch (Throwable t) {
                log.error("Error attempting upgrade", t);
                result = true; // Restart
            }
            break;

        case MONITOR_FORCED_SHUTDOWN:
            log.info("Worker forcefully terminated by monitor");
            result = false;
            break;

        case WORKER_FORCED_SHUTDOWN:
            log.info("Worker forcefully terminated itself");
            result = false;
            break;

        case ABNORMAL_SHUTDOWN:
            log.warn("Worker terminated abnormally");
            result = true;
            break;

        case ABNORMAL_SHUTDOWN_SIGNAL:
            log.warn("Worker terminated abnormally");
            result = true;
            break;
            
        case FATAL_ERROR:
            log.warn("Worker terminated with a fatal error");
            result = true;
            break;

        case UNKNOWN:
            log.warn("Worker terminated for unknown reason");
            result = true;
            break;
            
        // Reasons without a case stop the monitor; the log includes the reason's code for
        // diagnosis.
        default:
            log.warn("Worker terminated for unexpected reason " + reason + " (code " + reason.getCode() + ")");
            result = false;
            break;
        }

        return result;
    }
    
    /**
     * Invokes the upgrade program.
     * @return true if the upgrade program exited with code 0
     * @throws IOException if an I/O problem occurs
     * @throws InterruptedException if the monitor thread is interrupted
     */
    private boolean upgrade() throws IOException, InterruptedException {
        // command() returns the builder's own list, so the additions below build the command in
        // place.
        ProcessBuilder builder = new ProcessBuilder();
        
        String javaExecutablePath;
        
        File extractionFolder = new File( uploadDirectory, "agent-upgrade" );
        
        if ( !extractionFolder.exists() ) {
            extractionFolder.mkdir();
        }
        
        File upgradeJar = new File( uploadDirectory, "air-agentupgrade.jar" );
        
        javaExecutablePath = javaExe.getAbsolutePath();
        String upgradeJarPath = upgradeJar.getAbsolutePath();

        // The jar path appears twice, once after -jar and once as the program's first argument,
        // for example java -Xmx64m -jar /a/air-agentupgrade.jar /a/air-agentupgrade.jar;
        // getJvmArgs opens the jar first, so a missing jar throws IOException before any process
        // starts, and switchOnReason turns that into a restart.
        List<String> command = builder.command();
        command.add(javaExecutablePath);
        command.addAll(getJvmArgs(upgradeJar));
        command.add("-jar");
        command.add(upgradeJarPath);
        command.add(upgradeJarPath);

        // Standard error is merged into standard output so a single pump captures both into
        // upgrade.out, and the upgrade program runs in the agent root.
        builder.redirectErrorStream(true);
        builder.directory(agentRoot);

        boolean result;

        Process upgradeProcess;
        try {
            if (log.isDebugEnabled()) {
                log.debug("Upgrade command line: " + command);
                log.debug("Upgrade work directory: " + agentRoot);
            }
            upgradeProcess = builder.start();
            int code;
            try {
                try {
                    File upgradeOut = new File(uploadDirectory, "upgrade.out");
                    if (log.isDebugEnabled()) {
                        log.debug("Upgrade output/error redirected to " + upgradeOut.getAbsolutePath());
                    }
                    
                    // Output is pumped into upgrade.out before waitFor collects the exit code; an
                    // IOException here is logged by this catch and again by the outer catch before
                    // it propagates.
                    Pump.synchronous(upgradeProcess, upgradeOut);
                    
                    code = upgradeProcess.waitFor();
                    
                    if (log.isDebugEnabled()) {
                        log.debug("Upgrade exit code: " + code);
                    }
                } catch (IOException e) {
                    log.error("Unable to redirect output/error for upgrade program");
                    throw e;
                }
            } finally {
                // The process is destroyed in finally, so it does not outlive a pumping error or
                // an interrupted wait.
                upgradeProcess.destroy();
            }
            
            // Only exit code 0 counts as success, and only then is the jar removed; a failed
            // delete is merely logged and does not change the result.
            result = code == 0;
        } catch (IOException e) {
            log.error("Unable to start upgrade program");
            throw e;
        }
        
        if ( result ) {
            if ( !upgradeJar.delete() ) {
                log.info("Unable to delete upgrade jar " + upgradeJar );
            }
        }

        return result;
    }
    
    /**
     * Reads the optional "jvmargs" entry from the upgrade jar and parses it with Arguments.read;
     * without that entry the list is empty, and the jar is closed whether or not reading succeeds.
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
        } finally {
            upgradeJar.close();
        }
        return result;
    }
    
    private void watcherFileExists(Monitor monitor, File file) {
        // Each marker file is deleted before acting so the watcher does not report the same
        // request again. For a restart, the flag is set before shutdownWorker so it is already
        // true when run reads it after the worker exits.
        if (file.equals(SHUTDOWN_FILE)) {
            if (log.isDebugEnabled()) {
                log.debug("Shutdown file detected; initiating shutdown");
            }
            SHUTDOWN_FILE.delete();
            monitor.shutdownWorker();
        } else if (file.equals(RESTART_FILE)) {
            if (log.isDebugEnabled()) {
                log.debug("Restart file detected; initiating restart");
            }
            RESTART_FILE.delete();
            restartRequested = true;
            monitor.shutdownWorker();
        }
    }
}
