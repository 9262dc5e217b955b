package com.torrotix.commons.util.unix;

import com.torrotix.commons.util.Check;
import com.torrotix.commons.util.environment.Environment;
import com.torrotix.commons.util.processes.ProcessException;
import com.torrotix.commons.util.processes.Processes;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.apache.log4j.Logger;

/**
 * {@code Command} is a template for creating a task command.
 *
 * @param <T> the type of object processed from the output of the command
 */
abstract class Command<T> {
    /** log4j Logger. */
    private static final Logger log = Logger.getLogger(Command.class);

    /**
     * STREAM passes the live stdout to processOutput(InputStream), STRING reads all of stdout
     * first and passes it to processOutput(String), and DISCARD drains stdout and leaves the
     * result null. A subclass must override the processOutput matching its mode.
     */
    public static enum OutputMode {
        STREAM,
        STRING,
        DISCARD,
    }

    /**
     * The mode of handling command output.
     */
    private final OutputMode outputMode;

    /**
     * The processes manager.
     */
    private final Processes processes;

    /**
     * The environment.
     */
    private final Environment environment;

    /**
     * Single-param constructor.
     *
     * @param outputMode  the mode of handling command output
     */
    protected Command(OutputMode outputMode) {
        this(outputMode,
            new Processes(),
            Environment.getGlobalInstance());
    }

    /**
     * Two-param constructor.
     *
     * @param outputMode  the mode of handling command output
     * @param processes the process manager
     */
    @Deprecated
    protected Command(OutputMode outputMode, Processes processes) {
        this(outputMode,
            processes,
            Environment.getGlobalInstance());
    }

    /**
     * Three-param constructor.
     *
     * @param outputMode  the mode of handling command output
     * @param processes the process manager
     * @param environment the environment
     */
    protected Command(
            OutputMode outputMode,
            Processes processes,
            Environment environment) {
        // Nulls are rejected here, so execute() can rely on all three fields.
        this.outputMode = Check.nonNull(outputMode, "outputMode");
        this.processes = Check.nonNull(processes, "processes");
        this.environment = Check.nonNull(environment, "environment");
    }

    /**
     * Builds the command.
     *
     * @param  command  the command list to add to
     * @throws IOException  if unable to build the command
     */
    protected abstract void buildCommand(
            List<String> command) throws IOException;

    /**
     * Processes the output string for the command when output mode is
     * {@link OutputMode#STRING}.
     *
     * @param  output  the output string of the command
     * @throws IOException  if unable to process the output
     * @throws InterruptedException  If interrupted while waiting.
     */
    protected T processOutput(
            String output) throws IOException, InterruptedException {
        // Reached only if a STRING-mode subclass forgot to override this.
        throw new UnsupportedOperationException();
    }

    /**
     * Processes the output stream for the command when output mode is
     * {@link OutputMode#STREAM}.
     *
     * @param  output  the output stream of the command
     * @throws IOException  if unable to process the output
     * @throws InterruptedException  If interrupted while waiting.
     */
    protected T processOutput(
            InputStream output) throws IOException, InterruptedException {
        // Reached only if a STREAM-mode subclass forgot to override this.
        throw new UnsupportedOperationException();
    }

    /**
     * Executes the command.
     *
     * @return  the processed output of the command
     * @throws IOException  if unable to execute the command
     */
    final T execute() throws IOException {
        T result = null;

        // start the process
        Process p = initProcess();

        // Stdin is closed at once, so a child that reads input sees end of file instead of waiting
        // forever.
        try {
            // nothing to write
            p.getOutputStream().close();

            Charset systemEncoding = getCharEncoding();

            if (log.isDebugEnabled()) {
                log.debug("Reading error stream as charset "
                        + systemEncoding.displayName());
            }

            // get the stderr reader
            Future<String> errorFuture = getErrorStringFuture(p, systemEncoding);

            // The stderr future is obtained before stdout is consumed, and the exit code is waited
            // for only after stdout is read. This keeps a full pipe from stalling the child while
            // this thread blocks elsewhere.
            try {
                // read data
                switch (outputMode) {
                    case STREAM:
                        result = processOutput(p.getInputStream());
                        break;

                    case STRING:
                        result = processOutput(
                            getOutputString(p, systemEncoding));
                        break;

                    case DISCARD:
                        processes.discardOutput(p);
                        break;

                    // Unreachable unless a new OutputMode constant is added without a case here.
                    default:
                        throw new AssertionError();
                }

                // wait and check the exit code
                handleProcessExitCode(p, errorFuture);
            }
            catch (InterruptedException e) {
                // Interruption is rethrown as InterruptedIOException with the original as its
                // cause, so execute() only has to declare IOException.
                throw (InterruptedIOException) new InterruptedIOException(
                    e.getMessage()).initCause(e);
            }
        }
        finally {
            // Runs on success and on every exception, so no child process outlives this call.
            p.destroy();
        }

        // Always null in DISCARD mode.
        return result;
    }

    protected Future<String> getErrorStringFuture(Process p, Charset systemEncoding) {
        return processes.getErrorStringFuture(p, systemEncoding);
    }

    protected String getOutputString(Process p, Charset systemEncoding)
            throws IOException {
        return processes.getOutputString(p, systemEncoding);
    }

    /**
     * Starts and returns the process for this task.
     *
     * @return  the new process
     * @throws IOException  if unable to start the process
     */
    protected Process initProcess() throws IOException {
        List<String> command = new ArrayList<String>();

        // add command arguments to list
        buildCommand(command);

        ProcessBuilder processBuilder = new ProcessBuilder(command);

        // The environment is copied before LC_ALL is set, so LC_ALL=C overrides any inherited
        // locale and keeps output such as ls dates in one parseable format.
        environment.copyTo(processBuilder.environment());

        // Always use the "C" locale when executing processes on UNIX systems.
        processBuilder.environment().put("LC_ALL", "C");

        if (log.isDebugEnabled()) {
            log.debug("Executing " + command);
        }

        return processBuilder.start();
    }

    /**
     * Returns the character encoding used for UNIX process I/O streams.
     * @return the character encoding
     */
    protected Charset getCharEncoding() {
        // An unknown charset name in this property makes Charset.forName throw an unchecked
        // exception, not an IOException.
        String encoding = System.getProperty(
            "system.default.encoding", StandardCharsets.UTF_8.name());
        return Charset.forName(encoding);
    }

    /**
     * Handles the exit code of the process.
     *
     * @param  p  the process
     * @param  errorFuture  the stderr reader future
     * @throws ProcessException  if the process returned a non-zero exit code
     * @throws InterruptedException  If interrupted while waiting.
     */
    protected void handleProcessExitCode(
            Process p,
            Future<String> errorFuture)
            throws ProcessException, InterruptedException {
        // Blocks until the child exits. Stderr is only read for a non-zero exit, and its text is
        // trimmed into the ProcessException. If reading stderr itself failed, that failure becomes
        // the cause.
        int exitCode = p.waitFor();
        if (exitCode != 0) {
            try {
                String error = errorFuture.get().trim();
                throw new ProcessException(exitCode, error);
            }
            catch (ExecutionException e) {
                throw new ProcessException(exitCode, e);
            }
        }
    }
}
