/*
 * Runs external z/OS UNIX commands from a working directory, either extracting a pax archive or
 * running a script. Both go through one shared launcher that merges error output into standard
 * output, echoes every line to the console and then waits for the exit code. Each public entry
 * point raises a RuntimeException on a positive exit code. Before a script runs, the owner is
 * given execute permission if the file lacks it, so the launch can succeed.
 */
package com.ibm.team.enterprise.deployment.toolkit.manifest;

import com.ibm.jzos.ZUtil;
import com.ibm.urbancode.zos.common.util.Console;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

public class ProcessExecutor {

    /**
     * The archive is extracted into workDir itself because the builder's directory is set there;
     * pax -r reads the archive, -v lists each member and -f names the archive by its canonical
     * path.
     */
    public static void extractUsingPaxCommand(String workDir, String zipFileName) throws IOException, InterruptedException {
        Console.printActionTitle("Extracting Files from " + zipFileName + " :");

        File zipFile = new File(workDir + File.separator + zipFileName);
        String paxCommand[] = {
                "pax",
                "-r",
                "-vf",
                zipFile.getCanonicalPath()
        };
        File directory = new File(workDir);
        ProcessBuilder processBuilder = new ProcessBuilder(paxCommand).directory(directory);
        int paxCommandReturnCode = ProcessExecutor.runProcess(processBuilder);
        // A positive exit code aborts the caller with the canonical archive path in the message;
        // zero returns normally.
        if (paxCommandReturnCode > 0) {
            throw new RuntimeException(" [Error] Extract failed for " + zipFile.getCanonicalPath() +
                    " with exit code " + paxCommandReturnCode);
        }
    }
    
    /**
     * Resolves the script inside workDir and runs it with workDir as the current directory, so
     * workDir /u/w and script run.sh launch /u/w/run.sh from /u/w.
     */
    public static void executeScript(String workDir, String scriptFileName) throws Exception {
        File directory = new File(workDir);
        File scriptFile = new File(workDir + File.separator + scriptFileName);
        ProcessBuilder processBuilder = getProcessBuilder(directory, scriptFile);
        int scriptReturnCode = runProcess(processBuilder);
        if (scriptReturnCode > 0) {
            throw new RuntimeException(" [Error] Script " + scriptFile.getCanonicalPath() +
                    " failed with exit code " + scriptReturnCode);
        }
    }

    /**
     * The command holds only the script's canonical path and no shell, so the file itself must be
     * executable before start is called.
     */
    private static ProcessBuilder getProcessBuilder(File directory, File scriptFile) throws IOException {
        if (!scriptFile.canExecute()) {
            setExecutablePermission(scriptFile);
        }

        ProcessBuilder processBuilder = new ProcessBuilder(scriptFile.getCanonicalPath());
        processBuilder.directory(directory);
        return processBuilder;
    }

    private static void setExecutablePermission(File scriptFile) throws IOException {
        // Sets the execute bit for the owner only; a false return is raised as an error before any
        // launch is tried.
        if (!scriptFile.setExecutable(true, true)) {
            throw new RuntimeException(" [Error] Failed to set execute permissions for file " +
                    scriptFile.getCanonicalPath());
        }
    }

    /**
     * Output is read to its end before waiting, so waitFor is reached only once the child has
     * closed its streams. Errors go to the same stream, so a child writing much to both never blocks.
     */
    private static int runProcess(ProcessBuilder processBuilder) throws IOException, InterruptedException {
        Process process = processBuilder.redirectErrorStream(true).start();
        printProcessStreams(process);
        return process.waitFor();
    }

    private static void printProcessStreams(Process process) throws IOException {
        // Child output is decoded in the platform encoding (IBM-1047 on z/OS).
        try (BufferedReader stdInput = new BufferedReader(new InputStreamReader(process.getInputStream(), ZUtil.getDefaultPlatformEncoding()))) {
            printStream(stdInput);
        }

        // Because runProcess merges errors into standard output, this reader meets end of stream
        // at once and prints nothing.
        try (BufferedReader stdError = new BufferedReader(new InputStreamReader(process.getErrorStream(), ZUtil.getDefaultPlatformEncoding()))) {
            printStream(stdError);
        }
    }

    private static void printStream(BufferedReader streamBufferedReader) throws IOException {
        String line;
        // Lines are passed one at a time, so Console applies its indent to each line.
        while ((line = streamBufferedReader.readLine()) != null) {
            Console.printProcessOutput(line);
        }
    }

}
