/*
 * Decides whether a Java home can run the agent upgrade by launching its java executable on
 * GetJavaFeatureVersion and requiring a feature version of at least 11. Each validate call creates
 * a single-use Validator. It checks that bin/java (bin/java.exe on Windows) exists and is
 * executable, then starts it with a 64 MB heap on the classpath entry holding the check class. It
 * reads the merged output, waits for exit and turns the result into a Result. The process is
 * destroyed in a finally block, and IO and interrupt failures become invalid Results with a
 * reason, while a check class that cannot be located as a file raises a RuntimeException.
 */
package com.torrotix.air.agent.upgrade;

import com.torrotix.commons.detection.GetJavaFeatureVersion;
import com.torrotix.commons.util.IO;
import com.torrotix.commons.util.processes.Processes;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.CodeSource;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class JavaHomeValidator {
    
    static final int MIN_VERSION = 11;
    
    private final ProcessFactory processFactory;
    private final OSHelper osHelper;
    private final Processes processes;
    
    /**
     * Immutable outcome in which valid is true exactly when the reason is null; the constructor
     * enforces this pairing.
     */
    public static final class Result {
        static final Result VALID = new Result(true, null);
        
        static final Result invalid(String invalidReason) {
            return new Result(false, invalidReason);
        }
        
        private final boolean valid;
        private final String invalidReason;
        
        Result(boolean valid, String invalidReason) {
            this.valid = valid;
            this.invalidReason = invalidReason;
            
            if (valid) {
                if (invalidReason != null) {
                    throw new IllegalArgumentException();
                }
            }
            else {
                Objects.requireNonNull(invalidReason);
            }
        }
        
        public boolean isValid() {
            return this.valid;
        }
        
        /**
         * Asking a valid result for its reason throws, so callers must check isValid first.
         */
        public String getInvalidReason() {
            if (isValid()) {
                throw new IllegalStateException();
            }
            return this.invalidReason;
        }
        
        @Override
        public String toString() {
            if (isValid()) {
                return "VALID";
            }
            else {
                return String.format("INVALID[%s]", getInvalidReason());
            }
        }
    }
    
    /**
     * Merging stderr into stdout lets errors such as UnsupportedClassVersionError appear in the
     * single output string that the failure analysis reads.
     */
    static class ProcessFactory {
        Process create(Path exe, String... args) throws IOException {
            List<String> command = new ArrayList<>();
            command.add(exe.toString());
            Collections.addAll(command, args);
            ProcessBuilder bldr = new ProcessBuilder(command);
            bldr.redirectErrorStream(true);
            return bldr.start();
        }
    }
    
    public JavaHomeValidator() {
        this(new ProcessFactory(), new OSHelper(), new Processes());
    }
    
    JavaHomeValidator(ProcessFactory processFactory, OSHelper osHelper, Processes processes) {
        this.processFactory = Objects.requireNonNull(processFactory);
        this.osHelper = Objects.requireNonNull(osHelper);
        this.processes = Objects.requireNonNull(processes);
    }
    
    public boolean isValid(Path javaHome) {
        return validate(javaHome).isValid();
    }

    public Result validate(Path javaHome) {
        return new Validator(javaHome).validate();
    }
    
    /**
     * Holds per-call state (process, resolved exe, exit code), so a new instance is made for each
     * validation.
     */
    private class Validator {
        
        private final Path javaHome;
        private Process process;
        private Path exe;
        private int exitCode;
        
        Validator(Path javaHome) {
            this.javaHome = Objects.requireNonNull(javaHome);
        }
        
        Result validate() {
            if (!isJavaExeFound()) {
                return Result.invalid(String.format("Java executable not found: path=[%s].", getJavaExe()));
            }
            
            try {
                createProcess();
                // Output is collected before waitFor so the child is not left blocked writing to a
                // full pipe while this thread waits on it.
                String output = getProcessOutput();
                exitCode = getProcessExitCode();
                if (exitCode != 0) {
                    return analyzeProcessOutputOnFailure(output);
                }
                return analyzeProcessOutputOnSuccess(output);
            }
            catch (InterruptedException e) {
                // Restores the interrupt flag that InterruptedException cleared, so callers higher
                // up can still see the interruption.
                Thread.currentThread().interrupt();
                return Result.invalid("Thread interrupted.");
            }
            catch (IOException e) {
                // Example: an IOException with message " Cannot run program " gives "IO exception:
                // IOException: Cannot run program", while a null or blank message gives "IO
                // exception: IOException".
                String msg = e.getMessage();
                if (msg == null) {
                    msg = "";
                }
                else if (!(msg = msg.trim()).isEmpty()) {
                    msg = ": " + msg;
                }
                return Result.invalid(String.format("IO exception: %s%s", e.getClass().getSimpleName(), msg));
            }
            finally {
                // Runs on every path, including success, and tolerates a process that was never
                // created because createProcess threw.
                destroyProcess();
            }
        }
        
        //may throw IOException
        private void createProcess() throws IOException {
            // A small fixed heap keeps the probe JVM cheap to start.
            this.process = processFactory.create(getJavaExe(), 
                    "-Xmx64m",
                    "-Xms64m",
                    "-classpath", getTestClassPath().toString(),
                    GetJavaFeatureVersion.class.getName());
        }
        
        private String getProcessOutput() throws IOException {
            return processes.getOutputString(process, IO.nativeCharset());
        }
        
        private int getProcessExitCode() throws InterruptedException {
            return process.waitFor();
        }
        
        private void destroyProcess() {
            Process p = this.process;
            this.process = null;
            if (p != null) {
                p.destroyForcibly();
            }
        }
        
        
        private boolean isJavaExeFound() {
            Path exe = getJavaExe();
            return Files.isRegularFile(exe) && Files.isExecutable(exe);
        }
        
        private Path getJavaExe() {
            // Resolved once and cached, so the existence check and the launch use the same path;
            // for example /opt/jdk becomes /opt/jdk/bin/java, or C:\jdk\bin\java.exe on Windows.
            if (this.exe == null) {
                this.exe = javaHome.resolve("bin").resolve("java" + getExtension()).toAbsolutePath().normalize();
            }
            
            return this.exe;
        }
        
        private String getExtension() {
            if (osHelper.isWindows()) {
                return ".exe";
            }
            return "";
        }
        
        private Result analyzeProcessOutputOnFailure(String out) {
            //look for any "bad version" indication
            if (out.contains("UnsupportedClassVersionError")) {
                return Result.invalid(String.format("Java %s or greater required: JVM too old to run version check.", MIN_VERSION));
            }
            
            String firstLine = getFirstLine(out);
            // readLine returns null for empty output, which is mapped to an empty error so the
            // exit-code message is used instead.
            String error = firstLine == null ? "" : firstLine.trim();
            if (error.isEmpty()) {
                return Result.invalid(String.format("Unknown error retrieving java version: code=%d", exitCode));
            }
            else {
                return Result.invalid(String.format("Error retrieving java version. error=[%s]", error));
            }
        }
        
        private String getFirstLine(String s) {
            try (StringReader sr = new StringReader(s);
                    BufferedReader rd = new BufferedReader(sr)) {
                return rd.readLine();
            }
            catch (IOException e) {
                throw new RuntimeException("error reading first line", e);
            }
        }
        
        private Result analyzeProcessOutputOnSuccess(String out) {
            int version = parseJavaFeatureVersion(out);
            if (version >= MIN_VERSION) {
                return Result.VALID;
            }
            else {
                return Result.invalid(String.format("Java %d or greater required: version=%d", MIN_VERSION, version));
            }
        }
        
        private int parseJavaFeatureVersion(String v) {
            try {
                // Example: output "17.0.2\n" is trimmed and parsed to feature 17, which is valid.
                // Output that Runtime.Version cannot parse returns -1, which always falls below
                // MIN_VERSION and is reported as "version=-1".
                return Runtime.Version.parse(v.trim()).feature();
            }
            catch (RuntimeException e) {
                return -1;
            }
        }
        
        //locates the class path entry containing the version check class
        private Path getTestClassPath() {
            // Only a "file:" code source location, a jar or a directory, can be used as the
            // child's classpath; any other location throws.
            CodeSource cs = GetJavaFeatureVersion.class.getProtectionDomain().getCodeSource();
            URL url = cs.getLocation();
            if (url != null && "file".equals(url.getProtocol())) {
                try {
                    return Path.of(url.toURI()).toAbsolutePath().normalize();
                }
                catch (RuntimeException | URISyntaxException e) {
                    throw new RuntimeException(String.format("cannot convert URL to path: url=[%s]", url), e);
                }
            }
            else {
                throw new RuntimeException("cannot locate test class");
            }
        }
    }
}
