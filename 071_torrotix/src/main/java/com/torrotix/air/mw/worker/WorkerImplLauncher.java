/*
 * Boots a worker process and supervises its lifetime. main reads a class-path config file, a
 * shutdown delay and a worker class name from the command line. It then builds a
 * LauncherClassLoader, creates the worker reflectively, connects to a monitor on loopback and runs
 * the worker on its own thread, keeping the JVM alive after the worker returns. Every orderly exit
 * goes through System.exit with a ShutdownReason code, and the JVM hook then runs the registered
 * ShutdownHooks in reverse order. A daemon thread reads the monitor socket: end of stream requests
 * shutdown, while an error halts at once.
 */
package com.torrotix.air.mw.worker;

import com.torrotix.air.mw.common.MonitorPort;
import com.torrotix.air.mw.common.ShutdownReason;
import com.torrotix.launcher.ClassPathConfig;
import com.torrotix.launcher.LauncherClassLoader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.atomic.AtomicBoolean;

public final class WorkerImplLauncher implements MonitorPort {

    /**
     * 30 times 10^9 nanoseconds; connectToMonitor stops retrying once this much time has passed
     * since its first attempt.
     */
    private static final long CONNECT_TIME_LIMIT_NANOS = 30 * 1000000000L; // 30 seconds

    /**
     * Null until main assigns it just before execute.
     */
    private static WorkerImplLauncher instance;

    public static final WorkerImplLauncher getInstance() {
        // The worker's constructor and setArguments run before main assigns the instance, so
        // calling this from them throws.
        if (instance == null) {
            throw new NullPointerException("Launcher does not exist!");
        }
        return instance;
    }

    /**
     * Boolean.getBoolean is true only when the system property equals "true", ignoring case.
     */
    private static final boolean DEBUG
            = Boolean.getBoolean("com.torrotix.air.mw.common.WorkerLauncher.debug");

    /**
     * All output here locks this stream, so multi-line messages from different threads do not
     * interleave.
     */
    private static final PrintStream err = System.err;

    public static void main(String[] args) {
        if (args.length < 3) {
            terminate("Too few arguments");
            throw new AssertionError();
        }

        // Parse arguments

        String classPathConfigPath = args[0];
        // A NumberFormatException here is not caught, so it leaves main directly instead of going
        // through terminate.
        long shutdownDelay = Long.parseLong(args[1]);
        String className = args[2];

        // A view of the arguments after the first three; for example, five arguments give the last
        // two, and exactly three give an empty list.
        List<String> arguments = Arrays.asList(args).subList(3, args.length);

        // 1. Create the ClassLoader for the worker

        ClassLoader classLoader = newClassLoader(classPathConfigPath);

        // 2. Use the ClassLoader create the Worker instance

        Worker worker = newWorker(className, classLoader);
        // The worker gets its arguments before the monitor connection or the launcher instance
        // exists.
        worker.setArguments(arguments);

        // 3. Connect to the Monitor

        Socket monitorSocket = connectToMonitor();

        // 4. Create the launcher and execute

        WorkerImplLauncher process =
                new WorkerImplLauncher(worker, classLoader, shutdownDelay, monitorSocket);
        // Assigned before execute starts the main thread, so worker code on that thread can call
        // getInstance.
        instance = process; // save a static reference for getInstance()
        process.execute();
    }

    private static ClassLoader newClassLoader(String classPathConfigPath) {
        File classPathConfig = new File(classPathConfigPath);
        ClassPathConfig config;
        try {
            // Failure to read the config ends the process with the fatal error code.
            config = new ClassPathConfig(classPathConfig);
        }
        catch (IOException e) {
            terminate("Unable to initialize class loader: ", e);
            throw new AssertionError(); // this code cannot be reached
        }
        return new LauncherClassLoader(config);
    }

    private static Worker newWorker(String className, ClassLoader classLoader) {
        try {
            // Load the class
            Class<?> workerClass = classLoader.loadClass(className);

            // Assert that it's the right type
            if (!Worker.class.isAssignableFrom(workerClass)) {
                // The type is checked before instantiation, so a class of the wrong type never has
                // its constructor run.
                terminate("Worker class (" + className + ") is not an instance of Worker");
                throw new AssertionError(); // this code cannot be reached
            }

            // Create the worker using the default constructor
            Worker result = (Worker) workerClass.getDeclaredConstructor().newInstance();
            return result;
        }
        catch (ClassNotFoundException e) {
            // Each reflective failure gets its own message and then exits with FATAL_ERROR.
            terminate("Worker class (" + className + ") could not be loaded: ",
                    e);
            throw new AssertionError(); // this code cannot be reached
        }
        catch (InstantiationException e) {
            terminate("Worker class (" + className
                    + ") could not be instantiated: ", e);
            throw new AssertionError(); // this code cannot be reached
        }
        catch (InvocationTargetException e) {
            terminate("Worker class (" + className
                    + ") constructor threw exception: ", e);
            throw new AssertionError(); // this code cannot be reached
        }
        catch (NoSuchMethodException e) {
            terminate("Worker class (" + className
                    + ") has no default constructor: ", e);
            throw new AssertionError(); // this code cannot be reached
        }
        catch (IllegalAccessException e) {
            terminate("Worker class (" + className
                    + ") default constructor inaccessible: ", e);
            throw new AssertionError(); // this code cannot be reached
        }
    }

    private static Socket connectToMonitor() {

         try {
            // Integer.getInteger falls back to 0 when the property is missing or not an integer,
            // and the range check rejects 0.
            int port = Integer.getInteger("com.torrotix.air.mw.common.Monitor.port", 0);
            if (port > 0 && port <= 65535) {
                // getByName(null) yields the loopback address.
                InetAddress loopback = InetAddress.getByName(null);

                long start = System.nanoTime();
                while (true) {
                    try {
                        // Only SocketException is retried; other IOExceptions go straight to the
                        // outer catch.
                        return new Socket(loopback, port);
                    }
                    catch (SocketException e) {
                        long now = System.nanoTime();
                        // Attempts repeat about once a second, and the first failure seen after 30
                        // seconds is rethrown to the outer catch and so to terminate.
                        if (now - start >= CONNECT_TIME_LIMIT_NANOS) {
                            throw e;
                        }

                        synchronized(err) {
                            err.println("WARN: Connection to monitor failed: "
                                    + e.getMessage());
                            err.println("Retrying in 1 second...");
                        }

                        try {
                            // An interrupt only shortens the pause; the retry loop continues.
                            Thread.sleep(1000); // retry in 1 second
                        }
                        catch (InterruptedException e2) {
                            // ignore
                        }
                    }
                }
            }
            else {
                // Thrown into the enclosing catch so an invalid port ends the same way as a failed
                // connection.
                throw new IOException("Invalid port: " + port);
            }
        }
        catch (IOException e) {
            terminate("Connection to monitor failed: ", e);
            throw new AssertionError(); // this code cannot be reached
        }
    }

    private static void terminate(String msg) {
        terminate(msg, null);
    }

    /**
     * With an exception, its message follows msg on the same line, then its stack trace; without
     * one, no newline is printed. Either way the process then exits.
     */
    private static void terminate(String msg, Exception e) {
        synchronized(err) {
            err.print("ERROR: ");
            err.print(msg);
            if (e != null) {
                err.print(e.getMessage());
                err.println();
                e.printStackTrace(err);
            }
        }

        terminate();
    }

    private static void terminate() {
        // System.exit runs JVM shutdown hooks, including the one the constructor registers once an
        // instance exists.
        System.exit(ShutdownReason.FATAL_ERROR.getCode());
    }

    /**
     * onShutdown also locks this list explicitly, because iteration is not covered by the
     * wrapper's per-call locking.
     */
    private final List<ShutdownHook> shutdownHandlers
            = Collections.synchronizedList(new LinkedList<ShutdownHook>());

    /**
     * Set once, by the first executeShutdown or by onShutdown, and never cleared.
     */
    private final AtomicBoolean shutdownInProgress = new AtomicBoolean();

    private final long shutdownDelay;

    private final Thread shutdownListenerThread;

    private final Thread mainThread;

    private final Socket monitorSocket;

    /**
     * Stays as the default when the JVM exits without executeShutdown choosing a reason, for
     * example on a signal or a direct System.exit.
     */
    private ShutdownReason shutdownReason = ShutdownReason.ABNORMAL_SHUTDOWN;

    private WorkerImplLauncher(Worker worker,
            ClassLoader classLoader,
            long shutdownDelay,
            Socket monitorSocket) {
        if (worker == null) {
            throw new NullPointerException("worker");
        }

        if (classLoader == null) {
            throw new NullPointerException("classLoader");
        }

        if (monitorSocket == null) {
            throw new NullPointerException("monitorSocket");
        }

        this.shutdownDelay = shutdownDelay;
        this.monitorSocket = monitorSocket;

        ThreadGroup threadGroup = new WorkerThreadGroup();

        // Register the shutdown listener (JVM shutdown hook)

        Runtime runtime = Runtime.getRuntime();
        // Registered here, so the hooks run on any JVM exit after construction.
        runtime.addShutdownHook(new Thread(threadGroup, "WorkerShutdownHook") {
            public void run() {
                debug("Shutdown callback starting");
                onShutdown();
                debug("Shutdown callback complete");
            }
        });

        // Create the shutdown socket listener thread

        this.shutdownListenerThread = new Thread(threadGroup, "WorkerShutdownListener") {
            public void run() {
                listenForShutdownRequest();
            }
        };

        // As a daemon, this thread alone does not keep the JVM running.
        this.shutdownListenerThread.setDaemon(true);

        // Create the main thread

        this.mainThread = new Thread(threadGroup, worker, "WorkerMain");
        // Code on the worker thread sees the launcher class loader as its context loader.
        this.mainThread.setContextClassLoader(classLoader);
    }

    public void addShutdownHook(ShutdownHook hook) {
        if (hook == null) {
            throw new NullPointerException("hook");
        }

        // Hooks added after shutdown has begun are silently dropped.
        if (!isShutdownInProgress()) {
            this.shutdownHandlers.add(hook);
        }
    }

    public void removeShutdownHook(ShutdownHook hook) {
        if (hook == null) {
            throw new NullPointerException("hook");
        }

        // The wrapper locks the list itself, so removal during onShutdown blocks until all hooks
        // have run.
        this.shutdownHandlers.remove(hook);
    }

    public void shutdown() {
        executeShutdown(ShutdownReason.WORKER_INITIATED_SHUTDOWN);
    }

    public void upgrade() {
        executeShutdown(ShutdownReason.WORKER_INITIATED_UPGRADE);
    }

    public void restart() {
        executeShutdown(ShutdownReason.WORKER_INITIATED_RESTART);
    }

    public void fatalError() {
        executeShutdown(ShutdownReason.FATAL_ERROR);
        // halt is reached only when a shutdown was already in progress, because otherwise
        // System.exit does not return; it then cuts the remaining hooks short.
        Runtime.getRuntime().halt(ShutdownReason.FATAL_ERROR.getCode());
    }

    private boolean isShutdownInProgress() {
        return shutdownInProgress.get();
    }

    private boolean getAndSetShutdownInProgress() {
        return shutdownInProgress.getAndSet(true);
    }

    /**
     * Runs on the JVM's main thread and never returns.
     */
    private void execute() {
        this.shutdownListenerThread.start();

        debug("Starting main thread");
        this.mainThread.start();

        try {
            // join returns when the worker's run returns; the process stays up afterwards.
            this.mainThread.join();
        }
        catch (InterruptedException e) {
            // ignore
        }

        debug("Main thread completed");

        // Stay alive until the monitor tells us to exit or something
        // bad happens.  This allows server/listener threads, etc
        // that may be running in the Worker to continue to do work.

        while (true) {
            try {
                // Nothing ever notifies this object; interruptions are ignored
                synchronized(this) {
                    wait();
                }
            }
            catch (InterruptedException e) {
                // ignore
            }
        }
    }

    private void executeShutdown(ShutdownReason reason) {

        // getAndSet lets only the first caller record a reason and exit; later calls return
        // without effect.
        boolean continueShutdown = !getAndSetShutdownInProgress();
        if (continueShutdown) {
            // Stored before System.exit so the shutdown hook thread reads this reason in
            // onShutdown.
            this.shutdownReason = reason;
            debug("Exiting with reason " + reason + " (code " + reason.getCode() + ")");
            System.exit(reason.getCode());
        }
    }

    private void onShutdown() {
        // Marks shutdown as started even when the exit did not come through executeShutdown, so
        // later shutdown calls and a monitor end of stream are ignored.
        getAndSetShutdownInProgress(); // ensure it's set
        // The timer gets the configured delay and the chosen reason and is started before any hook
        // runs.
        WorkerShutdownTimer shutdownTimer = new WorkerShutdownTimer(
                this.shutdownDelay, this.shutdownReason);
        shutdownTimer.start();

        synchronized(this.shutdownHandlers) {
            debug("Executing shutdown hooks with reason " + this.shutdownReason);
            // Iterating from the end makes the last-registered hook run first.
            ListIterator<ShutdownHook> i = this.shutdownHandlers.listIterator(
                    this.shutdownHandlers.size());
            while (i.hasPrevious()) {
                ShutdownHook hook = i.previous();
                try {
                    debug("Worker shutdown hook starting");
                    hook.shutdown(this.shutdownReason);
                    debug("Worker shutdown hook complete");
                }
                catch (Throwable t) {
                    // A failing hook is printed and the remaining hooks still run.
                    t.printStackTrace();
                }
            }
        }
    }

    private void listenForShutdownRequest() {
        // -1 marks a clean end of stream and -2 any error; only -1 leads to an orderly shutdown.
        int b = 0;
        try {
            InputStream in = this.monitorSocket.getInputStream();
            // Whatever bytes the monitor sends are discarded; only the end of the stream matters.
            while (b >= 0) {
                // Consume bytes from monitor stream until there are no more and we exit
                b = in.read();
            }
        }
        catch (Throwable t) {
            // Monitor connection failure
            b = -2; // consider it an abnormal exit code
            debug(t);
        }

        // The monitor requests shutdown by closing its side of the connection cleanly.
        if (b == -1) {
            if (!isShutdownInProgress()) {
                // Monitor has requested that we shutdown
                debug("Monitor requested shutdown; beginning shutdown");
                executeShutdown(ShutdownReason.MONITOR_INITIATED_SHUTDOWN);
            }
            else {
                // A shutdown has already been initiated
                debug("Monitor requested shutdown; shutdown already in progress, ignoring");
            }
        }
        else {
            // Abnormal exit
            debug("Monitor disconnected with exception; halting");
            // halt skips the JVM shutdown hooks, so the registered ShutdownHooks do not run.
            Runtime.getRuntime().halt(ShutdownReason.WORKER_FORCED_SHUTDOWN.getCode());
        }
    }

    private void debug(String message) {
        // Nothing is printed unless the debug system property was set at class load.
        if (DEBUG) {
            synchronized(err) {
                err.print("WORKER DEBUG: ");
                err.println(message);
            }
        }
    }

    private void debug(Throwable t) {
        if (DEBUG) {
            synchronized(err) {
                err.print("WORKER DEBUG: ");
                t.printStackTrace(err);
            }
        }
    }

}
