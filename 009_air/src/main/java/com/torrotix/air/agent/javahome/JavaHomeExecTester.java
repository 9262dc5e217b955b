/*
 * Checks a Java home by launching the agent executable with "_testjvm", a fresh random secret and
 * the verify id, and passing the home in the TESTJVM_JAVA_HOME environment variable. A Pump on the
 * supplied executor copies the child's stderr into the log line by line. Meanwhile the calling
 * thread reads stdout up to 64 KiB, waits up to 30 seconds for the child to exit, and requires
 * exit code 0 and an "OK[secret]" line. test returns interruption, I/O errors and failed checks as
 * a result holding a BadJavaHomeException, and assertValid rethrows that exception.
 */
package com.torrotix.air.agent.javahome;

import com.torrotix.air.agent.comm.test.WebSocketConfigTestVerifyIdLookup;
import com.torrotix.commons.util.StringUtil;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ProcessBuilder.Redirect;
import java.nio.ByteBuffer;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.log4j.Logger;

/**
 * Tests the Java home by launching a child agent process.
 */
public class JavaHomeExecTester implements JavaHomeTester {
    private static final Logger staticLog = Logger.getLogger(JavaHomeExecTester.class);
    /**
     * The 30-second limit applies only after stdout has been read to the end, so the time spent
     * reading output is not counted.
     */
    private static final long MAX_TESTJVM_PROCESS_WAIT_MILLIS = 30_000L;
    /**
     * 65536 bytes; stdout longer than this fails the test instead of being cut short.
     */
    static final int MAX_TESTJVM_PROCESS_OUTPUT_BYTES = 65536;
    /**
     * After this many stderr lines the pump stops reading, and any remaining stderr is not read.
     */
    private static final int MAX_LOG_LINES = 1000;
    /**
     * Milliseconds test waits for copyToLog to begin before giving up with a RuntimeException.
     */
    private static final int MAX_PUMP_START_WAIT = 10_000;
    /**
     * Milliseconds close waits for the pump to finish; a timeout is only logged.
     */
    private static final int MAX_PUMP_END_WAIT = 500;
    private final ProcessBuilderFactory processBuilderFactory;
    private final PumpFactory pumpFactory;
    private final Logger log;
    private final WebSocketConfigTestVerifyIdLookup verifyIdLookup;
    private final Executor executor;
    private final Path agentExecutableFile;
    
    /**
     * Creates a UTF-8 decoder that replaces malformed and unmappable input
     * instead of throwing an exception.
     */
    private static CharsetDecoder createDecoder() {
        // Each call builds a new decoder because CharsetDecoder holds state and is not
        // thread-safe, and both the pump thread and the test thread decode output.
        CharsetDecoder decoder = StandardCharsets.UTF_8.newDecoder();
        decoder.onMalformedInput(CodingErrorAction.REPLACE);
        decoder.onUnmappableCharacter(CodingErrorAction.REPLACE);
        return decoder;
    }

    /**
     * Factories used as seams so tests can supply their own ProcessBuilder and Pump.
     */
    static class ProcessBuilderFactory {
        ProcessBuilder create() {
            return new ProcessBuilder();
        }
    }
    
    static class PumpFactory {
        Pump create(InputStream in, Logger log) {
            return new Pump(in, log);
        }
    }
    
    public JavaHomeExecTester(Executor executor, Path agentExecutableFile) {
        this(new ProcessBuilderFactory(), new PumpFactory(), staticLog, new WebSocketConfigTestVerifyIdLookup(), executor, agentExecutableFile);
    }
    
    JavaHomeExecTester(ProcessBuilderFactory processBuilderFactory, PumpFactory pumpFactory, Logger log, WebSocketConfigTestVerifyIdLookup verifyIdLookup, Executor executor, Path agentExecutableFile) {
        this.processBuilderFactory = Objects.requireNonNull(processBuilderFactory);
        this.pumpFactory = Objects.requireNonNull(pumpFactory);
        this.log = Objects.requireNonNull(log);
        this.verifyIdLookup = Objects.requireNonNull(verifyIdLookup);
        this.executor = Objects.requireNonNull(executor);
        this.agentExecutableFile = Objects.requireNonNull(agentExecutableFile);
    }
    
    @Override
    public boolean isValid(Path javaHome) {
        // Discards the failure details; use test or assertValid to get them.
        return test(javaHome).isValid();
    }

    @Override
    public void assertValid(Path javaHome) throws BadJavaHomeException {
        JavaHomeTestResult result = test(javaHome);
        if (!result.isValid()) {
            throw result.getFailure();
        }
    }

    @Override
    public JavaHomeExecTestResult test(Path javaHome) {
        try {
            // A new secret on every run means output from any other run cannot match the expected
            // line.
            String testJvmSecret = UUID.randomUUID().toString();
            ProcessBuilder pb = processBuilderFactory.create();
            pb.command().add(agentExecutableFile.toString());
            pb.command().add("_testjvm");
            pb.command().add(testJvmSecret);
            // A missing verify id is passed as an empty argument, so the argument count and
            // positions stay fixed.
            pb.command().add(verifyIdLookup.getVerifyId().orElse(""));
            pb.environment().put("TESTJVM_JAVA_HOME", javaHome.toString());
            pb.redirectError(Redirect.PIPE);
            pb.redirectOutput(Redirect.PIPE);
            pb.redirectInput(Redirect.PIPE);
            Process process = pb.start();
            try {
                // Closing the pump closes stderr and waits briefly for the copy thread; this
                // happens before destroyForcibly in the finally block.
                try (Pump pump = pumpFactory.create(process.getErrorStream(), log)) {
                    // Closing the child's stdin gives it end of input at once if it reads from it.
                    process.getOutputStream().close();
                    executor.execute(pump.task());
                    // Blocks for up to 10 seconds until copyToLog is running. The RuntimeException
                    // thrown on timeout is not one of the caught types, so it propagates out of
                    // test.
                    pump.awaitStart();
                    // stdout is read before waitFor, and stderr is drained at the same time, so
                    // the child cannot block on a full pipe while this thread waits for it to
                    // exit.
                    byte[] output = readLimitedBytes(process.getInputStream(), MAX_TESTJVM_PROCESS_OUTPUT_BYTES);
                    if (output == null) {
                        throw new BadJavaHomeException(String.format("java home test failed: too much output: javahome={%s} limit=%d", javaHome, MAX_TESTJVM_PROCESS_OUTPUT_BYTES));
                    }
                    if (!process.waitFor(MAX_TESTJVM_PROCESS_WAIT_MILLIS, TimeUnit.MILLISECONDS)) {
                        throw new BadJavaHomeException(String.format("java home test failed: timed out: javahome={%s} timeout=%d", javaHome, MAX_TESTJVM_PROCESS_WAIT_MILLIS));
                    }
                    int exitCode = process.exitValue();
                    if (exitCode != 0) {
                        throw new BadJavaHomeException(String.format("java home test failed: non-zero exit code: javahome={%s} exitcode=%d", javaHome, exitCode));
                    }
                    String outputString = safelyDecodeOutput(output);
                    // The match needs a line feed right after the bracket and may appear anywhere
                    // in the output; with secret "abc" the text "log\nOK[abc]\n" passes but
                    // "OK[abc]" at end of output does not.
                    boolean ok = outputString.contains("OK[" + testJvmSecret + "]\n");
                    if (!ok) {
                        throw new BadJavaHomeException(String.format("java home test failed: output incorrect: javahome={%s}", javaHome));
                    }
                    return new JavaHomeExecTestResult(outputString);
                }
            }
            finally {
                // Runs on success too, and ends a child that timed out or wrote too much.
                process.destroyForcibly();
            }
        }
        catch (InterruptedException e) {
            // Restores the interrupt flag that the InterruptedException cleared, so callers can
            // still see the interruption.
            Thread.currentThread().interrupt();
            return new JavaHomeExecTestResult(new BadJavaHomeException(String.format("java home test failed: thread interruption: javahome={%s}", javaHome)));
        }
        catch (BadJavaHomeException e) {
            return new JavaHomeExecTestResult(e);
        }
        catch (IOException e) {
            // Covers failures of pb.start, such as a missing executable, as well as read errors.
            return new JavaHomeExecTestResult(new BadJavaHomeException(
                    String.format("java home test failed: exception thrown: javahome={%s} msg={%s}", javaHome, e.getMessage()),
                    e));
        }
    }

    /**
     * Reads and collects the bytes from {@code in} not exceeding the maximum
     * count {@code limit}. If there are more than {@code limit} bytes in {@code
     * in} then null is returned. It is up to the caller to close {@code in}.
     * @param in the input stream. This method does not close it
     * @param limit the maximum number of bytes to collect
     * @return the bytes in {@code in} or null if the maximum count {@code
     *     limit} was exceeded
     * @throws IOException if an IO error occurs
     */
    private byte[] readLimitedBytes(InputStream in, int limit) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[512];
        // length never exceeds the remaining limit. With limit 65536 and a 512-byte buffer, at
        // least 128 reads are needed; once the remaining limit reaches 0 the loop stops without
        // reading further.
        int length = Math.min(buffer.length, limit);
        int read;
        while (limit > 0 && (read = in.read(buffer, 0, length)) != -1) {
            out.write(buffer, 0, read);
            limit -= read;
            length = Math.min(buffer.length, limit);
        }
        byte[] array = out.toByteArray();
        // Logging happens before the overflow probe, so output is logged even when it is then
        // rejected.
        if (log.isDebugEnabled()) {
            log.debug(String.format("Exec test child process output: output=[%s]",
                    StringUtil.escapeJava(safelyDecodeOutput(array))));
        }
        // A one-byte probe tells exactly-limit output, which is at end of stream, apart from
        // longer output. The probe blocks until the child writes more or closes stdout.
        if (in.read() != -1) {
            return null; // too much data
        }
        return array;
    }

    private String safelyDecodeOutput(byte[] array) throws IOException {
        CharsetDecoder decoder = createDecoder();
        // With REPLACE set, bad byte sequences become replacement characters instead of raising a
        // coding exception.
        return decoder.decode(ByteBuffer.wrap(array)).toString();
    }
    
    /**
     * Drains a stream into the log on an executor thread. The started latch tells the launching
     * thread that copying has begun, and closing marks errors that happen while close is running.
     */
    static class Pump implements AutoCloseable {
        private final InputStream in;
        private final Logger log;
        private final FutureTask<?> task;
        private final CountDownLatch started;
        private volatile boolean closing;
        
        Pump(InputStream in, Logger log) {
            this.in = Objects.requireNonNull(in);
            this.log = Objects.requireNonNull(log);
            // Wrapping copyToLog in a FutureTask lets awaitEnd wait with a timeout and see
            // exceptions it throws.
            this.task = new FutureTask<>((Runnable) this::copyToLog, null); 
            this.started = new CountDownLatch(1);
        }
        
        FutureTask<?> task() {
            return task;
        }
        
        void copyToLog() {
            // Counted down before any read, so awaitStart returns even if the first readLine
            // blocks.
            started.countDown();
            // Both resources close in, so the stream is closed once copying stops, including after
            // the line limit.
            try (InputStream __ = in;
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in, createDecoder()))) {
                int lineCount = 0;
                String line;
                // The count is checked before readLine, so at most 1000 lines are consumed. A
                // stream with exactly 1000 lines still logs the exceeded message.
                while (lineCount < MAX_LOG_LINES && (line = reader.readLine()) != null) {
                    ++lineCount;
                    log.info("Child log: " + line);
                }
                if (lineCount >= MAX_LOG_LINES) {
                    log.info("Child log exceeded maximum length");
                }
            }
            catch (IOException e) {
                // An IOException seen after close set the flag is logged at debug level only.
                if (closing) {
                    log.debug("Error while closing", e);
                }
                else {
                    log.error("Error while consuming child log", e);
                }
            }
        }

        void awaitStart() throws InterruptedException {
            if (!started.await(MAX_PUMP_START_WAIT, TimeUnit.MILLISECONDS)) {
                throw new RuntimeException("pump failed to start in time");
            }
        }
        
        /**
         * A timeout is not an error here: closing the stream or forcibly destroying the child
         * later ends the copy.
         */
        void awaitEnd() throws InterruptedException {
            try {
                task.get(MAX_PUMP_END_WAIT, TimeUnit.MILLISECONDS);
            }
            catch (ExecutionException e) {
                throw new RuntimeException("pump thread failed", e);
            }
            catch (TimeoutException e) {
                // if the stream is good then we should receive EOF
                // otherwise we forcibly destroy the process on the way out
                // and that will signal EOF
                log.debug("Future timeout", e);
            }
        }

        boolean isStarted() throws InterruptedException {
            // A zero timeout makes this a non-blocking check of whether copyToLog has begun.
            return started.await(0L, TimeUnit.MILLISECONDS);
        }


        @Override
        public void close() throws InterruptedException, IOException {
            try (InputStream __ = in) {
                // The flag is set before waiting. The stream closes only after the block, so the
                // pump gets up to 500 ms to reach end of stream on its own. If the pump never
                // started, there is no wait, and a later run would fail on the closed stream and
                // log at debug level.
                closing = true;
                if (isStarted()) {
                    awaitEnd(); 
                }
            }
        }
    }
}
