/*
 * Checks three things: the mapping from exit codes to shutdown reasons, how argument files are
 * split into lines, how the monitor treats a worker that exits without ever connecting, and how a
 * worker process behaves when it ignores the terminate signal after destroy.
 */
package com.torrotix.air.mw.monitor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrotix.air.mw.common.ShutdownReason;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class MonitorRulesTest {

    @Test
    void exitCodesAndArgumentFilesAreRead() throws Exception {
        // Every reason except RUNNING and UNKNOWN maps back to itself from its own code.
        for (ShutdownReason r : ShutdownReason.values()) {
            if (r != ShutdownReason.RUNNING && r != ShutdownReason.UNKNOWN) {
                assertEquals(r, ShutdownReason.forCode(r.getCode()));
            }
        }
        assertEquals(ShutdownReason.FATAL_ERROR, ShutdownReason.forCode(1));
        // 128 + 15 is the shell's exit status for a process ended by signal 15, SIGTERM.
        assertEquals(ShutdownReason.ABNORMAL_SHUTDOWN_SIGNAL, ShutdownReason.forCode(128 + 15));
        assertEquals(ShutdownReason.UNKNOWN, ShutdownReason.forCode(0));
        // Code 0 and RUNNING's code both map to UNKNOWN.
        assertEquals(ShutdownReason.UNKNOWN, ShutdownReason.forCode(ShutdownReason.RUNNING.getCode()));

        // Lines are read as UTF-8. Outer whitespace and CR are trimmed, blank and tab-only lines
        // are dropped, and inner spaces and non-ASCII characters are kept.
        String text = "  -Xmx64m \r\n\n\t\n-Dname=a b ü\ncom.Main";
        assertEquals(Arrays.asList("-Xmx64m", "-Dname=a b ü", "com.Main"),
                Arguments.read(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8))));
    }

    /** A worker that exits without connecting ends startWorker; its exit is reported as for any worker. */
    @Test
    void workerExitingBeforeItConnectsIsReported() throws Exception {
        String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        // java -version exits on its own and never connects. Its output goes to an in-memory
        // stream the test ignores.
        Monitor monitor = new Monitor(Arrays.asList(java, "-version"), new File("."), new ByteArrayOutputStream(), 5000);
        // The preemptive timeout fails the test if startWorker waits for a connection that never
        // comes.
        assertTimeoutPreemptively(Duration.ofSeconds(30), monitor::startWorker);
        assertEquals(ShutdownReason.UNKNOWN, monitor.waitForWorkerShutdown());
    }

    /** After destroy, the worker counts as running until it has really exited. */
    @Test
    void destroyedWorkerRunsUntilItExits() throws Exception {
        // The shell ignores TERM, prints ready, then sleeps two seconds.
        WorkerProcess process = new WorkerProcess(
                Arrays.asList("sh", "-c", "trap '' TERM; echo ready; sleep 2"), new File("."));
        // Reading one byte waits for ready, so the trap is in place before destroy is sent.
        process.getInputStream().read();
        process.destroy();
        // The ignored TERM leaves the shell alive, so a 500 ms wait returns false and the process
        // still counts as running.
        assertFalse(process.await(500));
        assertTrue(process.isRunning());
        // await(0) succeeds once the process has gone, and the reason is recorded as a shutdown
        // forced by the monitor.
        assertTrue(process.await(0));
        assertEquals(ShutdownReason.MONITOR_FORCED_SHUTDOWN, process.getShutdownReason());
    }
}

