package com.torrotix.shell;

import com.torrotix.commons.util.environment.Environment;
import com.torrotix.commons.util.unix.Unix;
import com.torrotix.shell.impersonation.ImpersonationToken;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Runs one command as a child process: in a working directory, with the global {@link Environment} plus
 * added variables, and on Unix optionally as another user (through sudo, or su when the agent runs as root).
 */
public class Shell {

    private static final Logger log = Logger.getLogger(Shell.class);

    private final List<String> command;
    private final Map<String, String> environment = new LinkedHashMap<String, String>();
    private ImpersonationToken impersonationToken;
    private File workingDirectory;
    private Process process;

    public Shell(List<String> command) {
        this.command = new ArrayList<String>(command);
    }

    public void setImpersonationToken(ImpersonationToken impersonationToken) {
        this.impersonationToken = impersonationToken;
    }

    public void setWorkingDirectory(File workingDirectory) {
        this.workingDirectory = workingDirectory;
    }

    public void addEnvironmentVariable(String name, String value) {
        environment.put(name, value);
    }

    /** The command line that {@link #execute()} runs, with the sudo or su prefix when impersonating. */
    public CommandLine getCommandLine() throws IOException {
        ImpersonationToken token = impersonationToken;
        if (token == null || token.getUser() == null || token.getUser().trim().isEmpty()) {
            return new CommandLine(command);
        }
        Unix unix = new Unix();
        if (!unix.isUnix()) {
            throw new IOException("Running a command as another user is supported on Unix only");
        }
        List<String> result = new ArrayList<String>();
        if (token.isUseSudo()) {
            // -E keeps the step's environment, -n fails rather than asking for a password
            result.add(unix.sudoPath());
            result.add("-n");
            result.add("-E");
            result.add("-u");
            result.add(token.getUser());
            if (token.getGroup() != null && !token.getGroup().trim().isEmpty()) {
                result.add("-g");
                result.add(token.getGroup());
            }
            result.add("--");
            result.addAll(command);
        }
        else {
            // su without "-" keeps the environment; the command goes to sh -c
            StringBuilder line = new StringBuilder();
            for (String arg : command) {
                line.append(line.length() == 0 ? "" : " ").append(Unix.escapeSh(arg));
            }
            result.add(unix.suPath());
            result.add(token.getUser());
            result.add("-c");
            result.add(line.toString());
        }
        return new CommandLine(result);
    }

    /** Starts the process; {@link #getProcess()} then gives it. */
    public void execute() throws IOException {
        ProcessBuilder builder = new ProcessBuilder(getCommandLine().toStringArray());
        Environment.getGlobalInstance().copyTo(builder.environment());
        builder.environment().putAll(environment);
        if (workingDirectory != null) {
            builder.directory(workingDirectory);
        }
        process = builder.start();
        if (log.isDebugEnabled()) {
            log.debug("Started " + command.get(0));
        }
    }

    public Process getProcess() {
        return process;
    }

    /** Kills the process and the processes it started. */
    public void killProcess() {
        Process p = process;
        if (p != null) {
            p.descendants().forEach(ProcessHandle::destroyForcibly);
            p.destroyForcibly();
        }
    }

    /**
     * A command and its arguments.
     */
    public static class CommandLine {

        private final List<String> args;

        CommandLine(List<String> args) {
            this.args = args;
        }

        public String[] toStringArray() {
            return args.toArray(new String[0]);
        }
    }
}
