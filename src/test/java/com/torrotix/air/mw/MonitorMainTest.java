/*
 * Runs MonitorMain in a separate JVM whose working directory is a temp directory, with an argument
 * file that has the monitor launch TestWorker through WorkerImplLauncher. The worker and the test
 * talk through marker files in that directory: the worker writes running, and the test writes
 * restart twice and then shutdown. The test then checks the exit code and the monitor's log.
 */
package com.torrotix.air.mw;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrotix.air.mw.worker.Worker;
import com.torrotix.air.mw.worker.WorkerImplLauncher;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MonitorMainTest {

    /** Asks for a restart on its first start, then runs until the monitor stops it. */
    public static class TestWorker implements Worker {
        /**
         * Arguments are ignored.
         */
        public void setArguments(List<String> arguments) {
        }

        public void run() {
            try {
                if (new File("restarted").createNewFile()) {
                    WorkerImplLauncher.getInstance().restart();
                }
                new File("running").createNewFile();
            }
            catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    @Test
    void monitorRestartsWorkerAndStopsItOnShutdownFile(@TempDir Path dir) throws Exception {
        String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        String cp = System.getProperty("java.class.path");
        // The classpath file holds the absolute test-classes path and is passed to the launcher by
        // name.
        Files.write(dir.resolve("classpath"), Paths.get("target/test-classes").toAbsolutePath().toString().getBytes());
        // One argument per line: JVM options, the launcher class, the classpath file, 5000 and the
        // worker class name.
        Files.write(dir.resolve("worker-args.conf"), String.join("\n", "-cp", cp,
                "com.torrotix.air.mw.worker.WorkerImplLauncher", dir.resolve("classpath").toString(), "5000",
                TestWorker.class.getName()).getBytes());
        Path log = dir.resolve("monitor.log");
        // The system property sets the monitor's log file. The process output goes to a file so
        // the child never blocks on a full pipe.
        Process monitor = new ProcessBuilder(java, "-cp", cp, "-DucdMonitorLogFilePath=" + log,
                "com.torrotix.air.mw.monitor.MonitorMain", dir.toString(), "worker-args.conf", "5000")
                .directory(dir.toFile()).redirectErrorStream(true).redirectOutput(dir.resolve("out").toFile()).start();
        try {
            // Each pass waits up to 300 × 100 ms = 30 s for running. The first wait covers the
            // worker's own restart, and the loop stops after two restart files have been handled.
            for (int restarts = 0; ; restarts++) {
                for (int i = 0; i < 300 && !Files.exists(dir.resolve("running")); i++) {
                    Thread.sleep(100);
                }
                assertTrue(Files.exists(dir.resolve("running")), "worker started after " + restarts + " restart files");
                if (restarts == 2) {
                    break;
                }
                // restarts asked for by the restart file, even soon after a start, are not premature exits
                Files.delete(dir.resolve("running"));
                Files.createFile(dir.resolve("restart"));
            }
            Files.createFile(dir.resolve("shutdown"));
            assertTrue(monitor.waitFor(30, TimeUnit.SECONDS));
        }
        finally {
            // destroyForcibly in finally keeps a failing test from leaving the monitor running. It
            // is harmless after a normal exit.
            monitor.destroyForcibly();
        }
        assertEquals(0, monitor.exitValue());
        String text = new String(Files.readAllBytes(log));
        assertTrue(text.contains("\"message\":\"Worker requested restart\""), text);
        assertTrue(text.contains("Worker responded to shutdown request"), text);
        assertTrue(text.contains("MonitorMain Monitor Version: 1.0"), text);
        // The real path is compared because the monitor logs its working directory with any
        // symbolic links resolved.
        assertTrue(text.contains("Working Directory: " + dir.toRealPath()), text);
    }
}
