package com.torrotix.air.mw.monitor;

import com.torrotix.air.mw.common.ShutdownReason;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * A worker process.
 */
public class WorkerProcess {
    /**
     * The process.
     */
    private final Process process;
    
    /**
     * The process waiting thread.
     */
    private final Thread waitThread;
    
    /**
     * The shutdown reason.
     */
    private ShutdownReason reason;
    
    /**
     * Starts the process and a daemon thread that waits for it to exit.
     * @param commandLine the command and its arguments
     * @param workingDirectory the working directory of the process
     * @throws IOException if the process could not be started
     */
    public WorkerProcess(List<String> commandLine, File workingDirectory) throws IOException {
        if (commandLine == null) {
            throw new NullPointerException("commandLine");
        } else if (commandLine.isEmpty()) {
            throw new IllegalArgumentException("commandLine");
        }
        
        /*
         * Build the process.
         */
        ProcessBuilder builder = new ProcessBuilder();
        builder.command().addAll(commandLine);
        builder.directory(workingDirectory);
        builder.redirectErrorStream(true);
        
        this.process = builder.start();
        
        this.waitThread = new Thread("ProcessWaiter") {
            @Override
            public void run() {
                while (true) {
                    try {
                        WorkerProcess.this.process.waitFor();
                        break;
                    }
                    catch (InterruptedException e) {
                        // shutdown; keep waiting until the process has actually exited
                    }
                }
                int returnCode = WorkerProcess.this.process.exitValue();
                
                ShutdownReason reason = ShutdownReason.forCode(returnCode);
                WorkerProcess.this.setShutdownReason(reason);
            }
        };
        // As a daemon, the waiter never keeps the JVM alive.
        this.waitThread.setDaemon(true);
        this.waitThread.start();
    }
    
    /**
     * @return True if the process is running; False otherwise.
     */
    public boolean isRunning() {
        // Even after destroy interrupts the waiter, this reports true until the process has
        // actually exited.
        return this.waitThread.isAlive();
    }
    
    /**
     * Waits for a shutdown of the process.
     * @param timeout the timeout
     * @return True if the process shutdown before the timeout; false otherwise.
     * @throws InterruptedException if interrupted while waiting
     */
    public boolean await(long timeout) throws InterruptedException {
        // The timeout is in milliseconds, and zero means wait with no limit.
        this.waitThread.join(timeout);
        return !this.waitThread.isAlive();
    }
    
    /**
     * Destroy the process.
     */
    public synchronized void destroy() {
        // Setting the reason before killing keeps MONITOR_FORCED_SHUTDOWN, because the waiter
        // thread's later exit-code reason is then ignored.
        setShutdownReason(ShutdownReason.MONITOR_FORCED_SHUTDOWN);
        this.process.destroy();
        this.waitThread.interrupt();
    }
    
    /**
     * 
     * @return The process input stream.
     */
    public InputStream getInputStream() {
        return this.process.getInputStream();
    }
    
    /**
     * 
     * @return The process output stream.
     */
    public OutputStream getOutputStream() {
        return this.process.getOutputStream();
    }
    
    /**
     * 
     * @return The process error stream.
     */
    public InputStream getErrorStream() {
        // Because stderr is merged into stdout, this stream is always at end of input; read the
        // output through getInputStream.
        return this.process.getErrorStream();
    }
    
    /**
     * 
     * @return The shutdown reason.
     */
    public synchronized ShutdownReason getShutdownReason() {
        ShutdownReason result = this.reason;
        
        if (result == null) {
            // Null means no exit has been seen yet.
            result = ShutdownReason.RUNNING;
        }
        
        return result;
    }
    
    /**
     * Sets the shutdown reason if none has been set yet.
     * @param reason The shutdown reason.
     */
    private synchronized void setShutdownReason(ShutdownReason reason) {
        // The first reason set wins and later calls are ignored, so a forced shutdown is never
        // replaced by an exit code.
        if (this.reason == null) {
            this.reason = reason;
        }
    }
}
