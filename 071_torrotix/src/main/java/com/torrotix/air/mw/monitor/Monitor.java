package com.torrotix.air.mw.monitor;

import com.torrotix.air.mw.common.MonitorPort;
import com.torrotix.air.mw.common.ShutdownReason;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * A class for launching and controlling worker processes.
 */
public class Monitor implements MonitorPort {
    private static final Logger log = Logger.getLogger(Monitor.class);
    
    private final File workerDirectory;
    private final List<String> workerCommand;
    private final long maxShutdownDelay;
    private final OutputStream outputSink;
    private WorkerProcess process;
    private Thread shutdownTimer;
    private Socket workerSocket;

    /**
     * Creates a monitor.
     * @param workerCommand the worker process command.
     * @param workerDirectory the worker process working directory.
     * @param outputSink where the process output and error is to go.
     * @param maxShutdownDelay the maximum time, in milliseconds, to wait for a
     * worker process shutdown before terminating.
     */
    public Monitor(
            List<String> workerCommand,
            File workerDirectory,
            OutputStream outputSink,
            long maxShutdownDelay) {
        if (workerCommand == null) {
            throw new NullPointerException("workerCommand");
        }
        if (workerDirectory == null) {
            throw new NullPointerException("workingDirectory");
        }
        if (outputSink == null) {
            throw new NullPointerException("outputSink");
        }
        // The delay must be positive, in milliseconds.
        if (maxShutdownDelay <= 0) {
            throw new IllegalArgumentException();
        }
        // A copy is kept so that inserting the port option never changes the caller's list.
        this.workerCommand = new ArrayList<String>(workerCommand);
        this.workerDirectory = workerDirectory;
        this.outputSink = outputSink;
        this.maxShutdownDelay = maxShutdownDelay;
    }

    /**
     * Starts the worker process.
     * @throws IllegalStateException if a worker process has already been
     * started.
     * @throws IOException for I/O errors.
     */
    public synchronized void startWorker() throws IOException {
        if (process != null) {
            throw new IllegalStateException();
        }
        // A null host name resolves to the loopback address.
        InetAddress loopback = InetAddress.getByName(null);


        int workerPort = 0;
        int port = 0;
        
        // If the property is unset or not an integer, the port stays 0, which means a random port.
        String portString = System.getProperty("agent.worker.port");
        if (portString != null) {
            try {
                workerPort = Integer.parseInt(portString);
            }
            catch (NumberFormatException e) {
                workerPort = 0;
                System.out.println("Port string was not a valid integer! Using 0.");
            }
        }

        while (true) {
            try {
                // Binding to loopback keeps the socket local to this host. Port 0 picks a free
                // ephemeral port, and backlog 0 leaves the queue length to the implementation.
                final ServerSocket ss = new ServerSocket(workerPort,0,loopback);
                try {
                    port = ss.getLocalPort();
                    String portOption =
                        "-Dcom.torrotix.air.mw.common.Monitor.port=" + port;
                    // The port option goes in at index 1, right after the first command element.
                    // An empty command makes this throw IndexOutOfBoundsException.
                    workerCommand.add(1, portOption);
                    process = new WorkerProcess(workerCommand, workerDirectory);
                    if (log.isDebugEnabled()) {
                        log.debug("Worker process started");
                    }
                    // Cleared so a later shutdownWorker call starts a fresh timer for this
                    // process.
                    shutdownTimer = null;
                    Pump.asynchronous(process, outputSink);
                    // Closes the listening socket if the worker exits, so accept cannot wait forever.
                    final WorkerProcess started = process;
                    Thread watcher = new Thread() {
                        public void run() {
                            try {
                                started.await(0);
                                ss.close();
                            }
                            catch (InterruptedException e) {
                                // connected; nothing to do
                            }
                            catch (IOException e) {
                                // ignore
                            }
                        }
                    };
                    watcher.setDaemon(true);
                    watcher.start();
                    // This blocks until the worker connects. The finally block then closes the
                    // listening socket, so only one connection is ever accepted.
                    try {
                        workerSocket = ss.accept();
                    }
                    catch (SocketException e) {
                        if (process.isRunning()) {
                            throw e;
                        }
                        // The worker exited without connecting; waitForWorkerShutdown reports
                        // its exit reason.
                        return;
                    }
                    watcher.interrupt();
                    if (log.isDebugEnabled()) {
                        log.debug("Worker connected to monitor");
                    }
                } finally {
                    ss.close();
                }
                break;
            }
            catch (BindException e) {
                // only a randomly chosen port is retried
                if (workerPort != 0) {
                    throw e;
                }
                // Wait 100 ms before retrying a failed random bind.
                try {
                    Thread.sleep(100);
                }
                catch (InterruptedException x) {
                    throw new IOException("bind loop interrupted", x);
                }
                if (log.isDebugEnabled()) {
                    log.debug("Bind to random port failed; retrying");
                }
            }
        }
    }

    /**
     * Initiates worker process shutdown. The shutdown isn't complete until
     * {@link #waitForWorkerShutdown()} and friends return, and it isn't
     * guaranteed that worker process will actually shut down for a long time
     * (or at all...) after that.
     * @throws IllegalStateException if the worker process has not been
     * started.
     */
    public void shutdownWorker() {
        this.checkAndGetWorkerProcess();
        this.shutdown();
    }
    
    /**
     * Requests that the worker process be forcibly terminated.
     */
    public void terminateWorker() {
        // Throws IllegalStateException if no worker has been started.
        if (this.isWorkerAlive()) {
            // Read the field once into a local, because another thread may replace it between the
            // null check and the interrupt.
            Thread shutdownTimer = this.shutdownTimer;
            if (shutdownTimer != null) {
                shutdownTimer.interrupt();
            }
            this.terminate();
        }
    }
    
    /**
     * Waits indefinitely for the worker process to terminate.
     * @return the worker process's reason for shutdown.
     * @throws IllegalStateException if the worker process has not been
     * started.
     */
    public ShutdownReason waitForWorkerShutdown() throws InterruptedException {
        // 0 means wait with no time limit.
        return this.waitForWorkerShutdown(0);
    }

    /**
     * Waits a limited amount of time for the worker process to terminate.
     * @param millis the maximum time to wait in milliseconds, or <code>0</code>
     * to wait indefinitely.
     * @return the worker process's reason for shutdown.
     * @throws IllegalStateException if the worker process has not been
     * started.
     */
    public ShutdownReason waitForWorkerShutdown(long millis)
    throws InterruptedException {
        WorkerProcess process = this.checkAndGetWorkerProcess();
        process.await(millis);
        return process.getShutdownReason();
    }
    
    /**
     * Tests whether the worker process is currently running.
     * @return <code>true</code> if the worker process is running, 
     * <code>false</code> otherwise.
     */
    public boolean isWorkerAlive() {
        WorkerProcess process = this.checkAndGetWorkerProcess();
        return process.isRunning();
    }
    
    /**
     * Obtains the reason for the worker process's termination.
     * @return the worker process's reason for termination.
     * @throws IllegalStateException if the worker process has not been
     * started.
     */
    public ShutdownReason getShutdownReason() {
        WorkerProcess process = this.checkAndGetWorkerProcess();
        return process.getShutdownReason();
    }
    
    /**
     * Synchronized so callers on other threads see the process set by startWorker.
     */
    private synchronized WorkerProcess checkAndGetWorkerProcess() {
        WorkerProcess p = process;
        if (p == null) {
            throw new IllegalStateException();
        }
        return p;
    }

    /**
     * Request that the worker shutdown via closing the socket
     * from the agent's end.
     */
    private void shutdown() {
        this.signalShutdown();
        this.startShutdownTimer();
    }
    
    private void terminate() {
        // Signal first so the worker sees the closed socket before the process is destroyed.
        this.signalShutdown();
        process.destroy();
    }
    
    private synchronized void startShutdownTimer() {
        // At most one timer runs, so repeated shutdown requests do not start extra threads.
        if (shutdownTimer == null) {
            shutdownTimer = new Thread() {
                public void run() {
                    Monitor.this.waitForShutdown();
                }
            };
            shutdownTimer.start();
        }
    }
        
    private synchronized void signalShutdown() {
        // The socket is null until a worker has connected. Closing it is the shutdown signal to
        // the worker.
        if (workerSocket != null) {
            try {
                workerSocket.close();
            }
            catch (Exception e) {
                // ignore
            }
        }
    }
    
    private void waitForShutdown() {
        try {
            boolean normalShutdown = process.await(maxShutdownDelay);
            if (!normalShutdown) {
                terminate();
            }
        }
        catch (InterruptedException swallow) {
            // Restore the interrupt flag and exit. terminateWorker interrupts the timer before it
            // destroys the process itself.
            Thread.currentThread().interrupt();
        }
    }
}
