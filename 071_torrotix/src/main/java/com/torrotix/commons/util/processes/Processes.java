/*
 * Runs child processes and drains, redirects or collects their stdout and stderr on background
 * threads from an ExecutorService obtained through a supplier. Each background job is a named
 * callable passed through submit, which logs its name. The job takes ownership of the input stream
 * and closes it itself, while the submitting method closes it if submission throws.
 * executeAndDiscardOutput combines these: stdout is discarded on a pool thread while the calling
 * thread reads stderr, and it then waits for the output job and the exit code. The default
 * constructor uses a shared pool created on first use, either a cached pool or a non-pooling
 * executor chosen by a system property.
 */
package com.torrotix.commons.util.processes;

import com.torrotix.commons.util.Check;
import com.torrotix.commons.util.IO;
import com.torrotix.commons.util.concurrent.AbstractNamedCallable;
import com.torrotix.commons.util.concurrent.NamedCallable;
import com.torrotix.commons.util.concurrent.NamedThreadFactory;
import com.torrotix.commons.util.concurrent.NonPoolingExecutorService;
import com.torrotix.commons.util.concurrent.WaitFuture;
import com.torrotix.commons.util.concurrent.noop.NoopFuture;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Supplier;

import org.apache.log4j.Logger;

public class Processes {
    
    private final static Logger log = Logger.getLogger(Processes.class);
    /**
     * Read with Boolean.getBoolean, so only a system property equal to "true", ignoring case,
     * disables pooling, and it is read only when the shared pool is first created.
     */
    final static String DISABLE_SHARED_POOL_KEY
            = "com.torrotix.commons.util.processes.Processes.disableSharedPool";
    /**
     * A supplier, so that the shared pool is looked up only when a job is submitted, not when the
     * instance is built.
     */
    private final Supplier<ExecutorService> pool;
    
    /**
     * Holder class: its static block runs on the first read of sharedPool, so the pool and the
     * property lookup are deferred until then and happen at most once.
     */
    private static final class SharedPoolInitializer {

        static ExecutorService sharedPool;
        static {
            NamedThreadFactory namedThreadFactory = new NamedThreadFactory(
                    "Processes.sharedPool",
                    NamedThreadFactory.ThreadMode.DAEMON);
            if (Boolean.getBoolean(DISABLE_SHARED_POOL_KEY)) {
                if (log.isDebugEnabled()) {
                    log.debug("Creating non-pooling shared thread \"pool\"");
                }
                sharedPool = new NonPoolingExecutorService(namedThreadFactory);
            } else {
                if (log.isDebugEnabled()) {
                    log.debug("Creating shared thread pool");
                }
                // A cached pool creates threads on demand and reuses idle ones, so concurrent
                // stream jobs do not queue behind each other.
                sharedPool = Executors.newCachedThreadPool(namedThreadFactory);
            }
        }
    }

    /**
     * No-arg constructor.
     * Backed by a shared thread pool for background data processing.
     * This shared pool will be a cached pool, unless configuration
     * disables the pooling.
     *
     * @see #DISABLE_SHARED_POOL_KEY
     */
    public Processes() {
        // The lambda defers touching SharedPoolInitializer, so constructing Processes does not
        // create the pool.
        this(() -> SharedPoolInitializer.sharedPool);
    }

    /**
     * Main constructor.
     *
     * @param pool the thread pool to use for background data processing
     */
    public Processes(ExecutorService pool) {
        this(() -> pool);
        // Needed on top of the private constructor's check, because that check only sees the
        // non-null lambda wrapping pool; it runs after this() because Java requires the delegating
        // call first.
        Check.nonNull(pool, "pool");
    }

    /**
     * Main constructor, extended for lazy argument acquisition.
     *
     * @param pool the thread pool to use for background data processing
     */
    private Processes(Supplier<ExecutorService> pool) {
        Check.nonNull(pool, "pool");
        this.pool = pool;
    }
    
    /**
     * Synchronous.
     */
    public void executeAndDiscardOutput(ProcessBuilder builder) throws IOException {
        // Used only for logging; an empty command list throws IndexOutOfBoundsException before the
        // process starts.
        final String cmd = builder.command().get(0);
        if (log.isDebugEnabled()) {
            log.debug("Executing command " + cmd);
        }
        Process proc = builder.start();
        // Stays true until the child's exit code is known, so any earlier failure or interrupt
        // destroys the process in the finally block.
        boolean fatal = true;
        try {
            // Stdout is drained on a pool thread while this thread reads stderr through
            // getErrorString, so both pipes are read at the same time.
            WaitFuture waitForOutput = discardOutput(proc);
            final String error = getErrorString(proc).trim();
            try {
                try {
                    waitForOutput.await();
                } catch (ExecutionException t) {
                    // A failure of the background drain surfaces as an IOException, with the
                    // original as its cause.
                    throw (IOException) new IOException("Error reading output").initCause(t);
                }
                final int exitCode = proc.waitFor();
                // Cleared after waitFor returns, so a non-zero exit below throws without
                // destroying a process that has already finished.
                fatal = false;
                if (log.isDebugEnabled()) {
                    log.debug("Command " + cmd + " completed with exit code " + exitCode);
                }
                if (exitCode != 0) {
                    // For example, exit code 2 with stderr "  disk full\n" throws
                    // ProcessException(2, "disk full"), using the text trimmed above.
                    throw new ProcessException(exitCode, error);
                }
            } catch (InterruptedException t) {
                // Converted so that the method declares only IOException; the original is kept as
                // the cause.
                throw (InterruptedIOException) new InterruptedIOException(t.getMessage()).initCause(t);
            }
        } finally {
            if (fatal) {
                try {
                    // Any Throwable from destroy is dropped, so the exception that set off the
                    // cleanup is the one that propagates.
                    proc.destroy();
                } catch (Throwable ignore) {}
            }
        }
    }
    
    public WaitFuture discardOutput(final Process process) {
        return discard(process.getInputStream(), "discard-output");
    }

    public WaitFuture discardError(Process process) {
        return discard(process.getErrorStream(), "discard-error");
    }

    public WaitFuture redirectOutput(final Process process, final OutputStream out) {
        return redirect(process.getInputStream(), out, "redirect-output");
    }

    public WaitFuture redirectError(final Process process, final OutputStream out) {
        return redirect(process.getErrorStream(), out, "redirect-error");
    }

    /**
     * Read all of the standard process output.
     *
     * @param process the process to read from
     * @throws IOException
     */
    public String getOutputString(final Process process) throws IOException {
        return getOutputString(process, null);
    }

    /**
     * Read all of the standard process output.
     *
     * @param process the process to read from
     * @throws IOException
     */
    public String getOutputString(final Process process, final Charset charset) throws IOException {
        // Reads on the calling thread rather than in a pool job.
        return IO.readText(IO.reader(process.getInputStream(), charset));
    }

    /**
     * Read all of the error process output.
     *
     * @param process the process to read from
     * @throws IOException
     */
    public String getErrorString(final Process process) throws IOException {
        return getErrorString(process, null);
    }

    /**
     * Read all of the error process output.
     *
     * @param process the process to read from
     * @throws IOException
     */
    public String getErrorString(final Process process, final Charset charset) throws IOException {
        return IO.readText(IO.reader(process.getErrorStream(), charset));
    }

    /**
     * Asynchronous.
     */
    public Future<String> getOutputStringFuture(Process process) {
        return getOutputStringFuture(process, null);
    }

    /**
     * Asynchronous.
     */
    public Future<String> getOutputStringFuture(final Process process, final Charset charset) {
        // The stream is fetched on the caller's thread, while the reading happens in a pool job.
        final InputStream in = process.getInputStream();
        return getStringFuture(in, charset, "get-output-string");
    }

    /**
     * Asynchronous.
     */
    public Future<String> getErrorStringFuture(Process process) {
        return getErrorStringFuture(process, null);
    }

    /**
     * Asynchronous.
     */
    public Future<String> getErrorStringFuture(final Process process, final Charset charset) {
        final InputStream in = process.getErrorStream();
        return getStringFuture(in, charset, "get-error-string");
    }

    /**
     * Asynchronous.
     */
    private WaitFuture discard(final InputStream in, final String name) {
        // True until the job is submitted; if submit throws, for example because the pool rejects
        // the task, the finally block closes the stream here, since no job will.
        boolean fatal = true;
        try {
            WaitFuture result = new WaitFuture(submit(new AbstractNamedCallable<Void>(name) {
                @Override
                public Void call() throws IOException {
                    try {
                        try {
                            // Copies to the IO.NULL sink, consuming the data only so that the
                            // child can keep writing.
                            IO.copy(in, IO.NULL);
                        } finally {
                            IO.closeNoThrow(in);
                        }
                        return null;
                    } finally {
                        if (log.isDebugEnabled()) {
                            log.debug("Job " + getName() + " completed");
                        }
                    }
                }
            }));
            fatal = false;
            return result;
        } finally {
            if (fatal) {
                IO.closeNoThrow(in);
            }
        }
    }

    /**
     * Asynchronous the data piping.
     */
    private WaitFuture redirect(
            final InputStream in,
            final OutputStream out,
            final String name) {
        // A null stream gives a future wrapping NoopFuture.empty() instead of submitting a job.
        if (in == null) {
            return new WaitFuture(NoopFuture.empty());
        }
        boolean fatal = true;
        try {
            WaitFuture result = new WaitFuture(submit(new AbstractNamedCallable<Void>(name) {
                @Override
                public Void call() throws IOException {
                    final Thread thread = Thread.currentThread();
                    final String threadName = thread.getName();
                    try {
                        // The pool thread carries the job name only while copying; the finally
                        // block restores the old name so a reused thread does not keep it.
                        thread.setName(threadName + ": " + getName());
                        try {
                            IO.copy(in, out);
                        } finally {
                            // Only the input is closed; the output stream stays open and remains
                            // the caller's to close.
                            IO.closeNoThrow(in);
                        }
                        return null;
                    } finally {
                        try {
                            if (log.isDebugEnabled()) {
                                log.debug("Job " + getName() + " completed");
                            }
                        } finally {
                            thread.setName(threadName);
                        }
                    }
                }
            }));
            fatal = false;
            return result;
        } finally {
            if (fatal) {
                IO.closeNoThrow(in);
            }
        }
    }
    
    /**
     * Asynchronous the data reading.
     */
    private Future<String> getStringFuture(
            final InputStream in,
            final Charset charset,
            final String name) {
        // Same ownership rule as discard: the stream is closed here only when submission fails.
        boolean fatal = true;
        try {
            Future<String> result = submit(new AbstractNamedCallable<String>(name) {
                @Override
                public String call() throws IOException {
                    try {
                        return IO.readText(IO.reader(in, charset));
                    } finally {
                        if (log.isDebugEnabled()) {
                            log.debug("Job " + getName() + " completed");
                        }
                    }
                }
            });
            fatal = false;
            return result;
        } finally {
            if (fatal) {
                IO.closeNoThrow(in);
            }
        }
    }
    
    private <T> Future<T> submit(final Callable<T> callable) {
        if (log.isDebugEnabled()) {
            if (callable instanceof NamedCallable) {
                final NamedCallable<T> namedCallable = (NamedCallable<T>) callable;
                log.debug("Submitting job " + namedCallable.getName() + " to thread pool");
            } else {
                log.debug("Submitting job to thread pool");
            }
        }
        // pool.get() is called on each submission, so with the no-arg constructor the first job
        // submitted here is what creates the shared pool.
        return pool.get().submit(callable);
    }
}
