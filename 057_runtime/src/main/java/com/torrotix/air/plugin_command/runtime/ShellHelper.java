/*
 * Runs external commands through Shell and waits for them while piping their standard output and
 * error into caller streams. When a charset is supplied, that output is re-encoded from it to
 * UTF-8. Each running shell is registered in procMap under its StepExecutionInfo so that abort()
 * from another thread can kill it, and the entry is removed when the run ends. The OS is detected
 * once at construction. The chmod helpers run only when the shared instance reports "unix", and
 * they go through that shared instance from getInstance().
 */
package com.torrotix.air.plugin_command.runtime;

import com.torrotix.air.plugin_command.Utils;
import com.torrotix.commons.util.IO;
import com.torrotix.commons.util.concurrent.WaitFuture;
import com.torrotix.commons.util.processes.Processes;
import com.torrotix.commons.util.unix.Unix;
import com.torrotix.shell.Shell;
import com.torrotix.shell.impersonation.ImpersonationToken;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import org.apache.log4j.Logger;

public class ShellHelper {
    /**
     * Logger.
     */
    private static final Logger logger = Logger.getLogger(ShellHelper.class);
    
    /**
     * The default instance has a null charset, so process output passes through untranscoded until
     * setInstance replaces it.
     */
    private static ShellHelper instance = new ShellHelper(null);
    
    
    // --------------------------------------------------------------------------
    // getter/setter methods.
    // --------------------------------------------------------------------------
    public static synchronized void setInstance(ShellHelper sh) {
        instance = sh;
    }
    
    
    public static synchronized ShellHelper getInstance() {
        // The field starts non-null, so this is reached only after setInstance(null).
        if (instance == null) {
            throw new IllegalStateException("ShellHelper not initalized.");
        }
        return instance;
    }
    
    // OS of the local Agent client.
    private final String os;
    
    // Local client architecture.
    private final String arch;
    
    /**
     * The charset the child process writes in. When it is non-null, stdout and stderr are
     * converted to UTF-8; when it is null, the bytes are copied as they are.
     */
    private final Charset decode;
    
//------------------------------------------------------------------------------
// ShellHelper
//------------------------------------------------------------------------------
    private final Map<StepExecutionInfo, Shell> procMap =
        new HashMap<StepExecutionInfo, Shell>();

    public ShellHelper(Charset decode) {
        
        // Looking at OS.
        String osName = System.getProperty("os.name").toLowerCase(Locale.US);
        // The order of the checks decides the result. For example, "Mac OS X" lowercases to "mac
        // os x", which ends in "x", so it skips "os9" and falls through to the Unix check.
        if (osName.contains("windows")) {
            os = "windows";
        }
        else if (osName.contains("vms")) {
            os = "vms";
        }
        else if (osName.contains("mac") && !osName.endsWith("x")) {
            os = "os9";
        }
        else if (new Unix().isUnix()){
            os = "unix";
        }
        else {
            os = "unknown";
        }
        
        this.arch = Utils.getArch();
        this.decode = decode;
    }
    
    /**
     * @return The OS of the local environment.
     */
    public String getOs() {
        return os;
    }
    
    /**
     * Aborts the step execution, if possible, during shell execution.  
     * 
     * @param info The step execution info identifying the step to be aborted. 
     */
    public void abort(StepExecutionInfo info) {
        // Removing the entry under the lock means each registered shell is killed at most once. An
        // info that was never registered, or has already finished, is a no-op.
        synchronized (procMap) {
            Shell proc = procMap.remove(info);
            
            if (proc != null) {
                try {
                    proc.killProcess();
                }
                catch (Exception e) {
                    logger.error("Exception trying to kill process", e);
                }
            }
        }
    }

    /**
     * This utility executes a shell process, waits for it to finish and then provides the logs
     * and process object if the caller wants to process it for errors.
     *
     * @param environmentProperties Environment variables to set on the process.
     * @param command The command line to execute.
     * @return The finished process, or null if the step was already aborted.
     */
    public Process executeShellAndWait (OutputStream outputStream, OutputStream errorStream,
            Properties environmentProperties, List<String> command,
            File workingDirectory, ImpersonationToken impToken,
            StepExecutionInfo info) throws Exception {

        // Create the shell so we can set the working directory and environment variables.
        Shell shell = new Shell(command);

        // workingDirectory must be non-null, since it is dereferenced here.
        logger.debug("Setting working directory to: " + workingDirectory.getPath());
        shell.setWorkingDirectory(workingDirectory);

        if (impToken != null) {
            logger.debug("Using user : " + impToken.getUser());
            logger.debug("Using group : " + impToken.getGroup());
            logger.debug("Using sudo : " + impToken.isUseSudo());
            shell.setImpersonationToken(impToken);
        }

        logger.debug("Setting these environment properties on the Shell: " + environmentProperties);
        // environmentProperties must be non-null, and every key and value must be a String; any
        // other type throws ClassCastException before the process starts.
        for (Map.Entry<Object, Object> entry : environmentProperties.entrySet()) {
            String key = (String) entry.getKey();
            String value = (String) entry.getValue();

            shell.addEnvironmentVariable(key, value);
        }

        // The system property is JVM-wide, so the DLL lookup runs only until one call sets it. The
        // path is resolved against the current working directory as ../native/<arch>/WinAPI.dll,
        // and a missing file aborts the call before anything executes.
        if (os.contains("windows")
                && System.getProperty("com.torrotix.winapi.WinAPI.dllPath") == null) {
            File libraryPath =
                new File("../native", arch + "/WinAPI.dll")
                    .getAbsoluteFile();
            if (!libraryPath.isFile()) {
                throw new IOException("Could not find native architecture libraries at '"
                    + libraryPath + "'.");
            }

            System.setProperty("com.torrotix.winapi.WinAPI.dllPath", libraryPath.getAbsolutePath());
        }

        // Execute the external process.
        Process externalProc = null;
        // The aborted check and the start of the process happen under the lock on info. An info
        // already marked aborted never starts a process, and a started one is registered in
        // procMap before the lock is released.
        synchronized (info) {
            if (!info.isAborted()) {
                logger.debug("Executing command: " + Arrays.toString(shell.getCommandLine().toStringArray()));
                shell.execute();
                externalProc = shell.getProcess();
                
                synchronized (procMap) {
                    procMap.put(info, shell);
                }
            }
        }
        
        // A null process means the step was aborted before it started; the caller's streams are
        // left untouched and null is returned.
        if (externalProc != null) {
            // Close the standard input of the external process always since we will 
            // never provide any input for the external process.
            externalProc.getOutputStream().close();
            
            Processes procUtils = new Processes();
            
            OutputStream output = outputStream;
            OutputStream error = errorStream;
            
            if (decode != null) {
                output = IO.transcode(decode, IO.utf8(), IO.noClose(outputStream));
                error = IO.transcode(decode, IO.utf8(), IO.noClose(errorStream));
            }
            
            try {
                WaitFuture outputFuture = procUtils.redirectOutput(externalProc, output);
                WaitFuture errorFuture = procUtils.redirectError(externalProc, error);
                
                // Both pipes are drained by concurrent redirects before waitFor, and both finish
                // before the exit status is awaited.
                outputFuture.get();
                errorFuture.get();
                
                if (decode != null) {
                    output.close();
                    error.close();
                }
                
                // Wait for Shell process to terminate to capture return value.
                externalProc.waitFor();
            }
            catch (Exception e) {
                // Any failure while copying or waiting kills the process and rethrows the original
                // exception; a failure to kill is only logged.
                try {
                    shell.killProcess();
                }
                catch (Exception ke) {
                    logger.error("Exception trying to kill process", ke);
                }
                throw e;
            }
            finally {
                // The entry is removed on success or failure, so a later abort for the same info
                // finds nothing.
                synchronized (procMap) {
                    procMap.remove(info);
                }
            }
        }

        return externalProc;
    }

    /**
     * Adds the permission for all users, recursively. For example, permission "x" runs "chmod -R
     * a+x <absolute path>". Output is captured in buffers and discarded, the exit status is not
     * checked, and exceptions are logged rather than thrown.
     */
    public void chmodDirectory(File dir, String permission) {
        if ("unix".equals(ShellHelper.getInstance().getOs())) {
            List<String> chmodCommand = new LinkedList<String>();
            chmodCommand.add("chmod");
            chmodCommand.add("-R");
            chmodCommand.add("a+" + permission);
            chmodCommand.add(dir.getAbsolutePath());

            OutputStream outputLogStream = new ByteArrayOutputStream();
            OutputStream errorLogStream = new ByteArrayOutputStream();
            Properties resolvedEnvProps = new Properties();
            File workingDirectory = new File(".");

            // Execute a chmod of the plugin location.
            try {
                // The StepExecutionInfo is created here and not kept, so abort() cannot be aimed
                // at this run.
                ShellHelper.getInstance().executeShellAndWait(outputLogStream, errorLogStream, resolvedEnvProps, chmodCommand,
                                           workingDirectory, null,
                                           new StepExecutionInfo(UUID.randomUUID()));

            }
            catch (Exception e) {
                logger.error("Failed to chmod plugin directory!", e);
            }
        }
    }

    /**
     * The permission is passed verbatim with no -R and no "a+" prefix, so "755" runs "chmod 755
     * <absolute path>". As with chmodDirectory, failures are only logged.
     */
    public void chmodFile(File dir, String permission) {
        if ("unix".equals(ShellHelper.getInstance().getOs())) {
            List<String> chmodCommand = new LinkedList<String>();
            chmodCommand.add("chmod");
            chmodCommand.add(permission);
            chmodCommand.add(dir.getAbsolutePath());

            OutputStream outputLogStream = new ByteArrayOutputStream();
            OutputStream errorLogStream = new ByteArrayOutputStream();
            Properties resolvedEnvProps = new Properties();
            File workingDirectory = new File(".");

            // Execute a chmod of the file.
            try {
                ShellHelper.getInstance().executeShellAndWait(outputLogStream, errorLogStream, resolvedEnvProps, chmodCommand,
                                           workingDirectory, null,
                                           new StepExecutionInfo(UUID.randomUUID()));

            }
            catch (Exception e) {
                logger.error("Failed to chmod file!", e);
            }
        }
    }
}
