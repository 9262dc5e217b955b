package com.torrotix.air.plugin_command.runtime;

import com.torrotix.air.plugin_command.Utils;
import com.torrotix.commons.util.concurrent.WaitFuture;
import com.torrotix.commons.util.processes.Processes;
import com.torrotix.commons.util.unix.Unix;
import com.torrotix.shell.Shell;
import com.torrotix.shell.impersonation.ImpersonationToken;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 *  Singleton helper for running external processes through a Shell.
 */
public class ShellHelper {
    
    private static final Logger logger = Logger.getLogger(ShellHelper.class);
    
    private static ShellHelper instance = new ShellHelper();
    public static ShellHelper getInstance() {
        return instance;
    }
    
    private Map<StepExecutionInfo, Shell> procMap; 
    private String os;
    private String arch;
    
    
    private ShellHelper() {
        procMap = new HashMap<StepExecutionInfo, Shell>();

        // --------------------------------------------------------

        String osName = System.getProperty("os.name").toLowerCase(Locale.US);
        if (osName.contains("windows")) {
            os = "windows";
        }
        else if (osName.contains("vms")) {
            os = "vms";
        }
        else if (osName.contains("mac") && (!osName.endsWith("x"))) {
            os = "os9";
        }
        else if (new Unix().isUnix()) {
            os = "unix";
        }
        else {
            os = "unknown";
        }

        // --------------------------------------------------------
        
        // normalized architecture
        arch = Utils.getArch();
    }
    
    
    
    // Public ===============================================================
    
    /**
     * Return the normalized Operating System name.
     * @return the normalized Operating System name.
     */
    public String getOs() {
        return os;
    }
    
    
    
    /**
     * Kill the running process registered for the given step, if any.
     * 
     * @param info The execution information to identify the Shell.
     */
    public void abort(StepExecutionInfo info) {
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
     * Executes an external process.
     * @param outputStream The stream that will receive the process's output.
     * @param errorStream The stream that will receive the process's error output.
     * @param environmentProperties Properties to set as environment variables in the shell.
     */
    public Process executeShellAndWait(OutputStream outputStream, OutputStream errorStream, 
            Properties environmentProperties, List<String> command, 
            File workingDirectory, ImpersonationToken impToken, 
            StepExecutionInfo info)
            throws Exception {
        // Build the shell for the command.
        Shell shell = new Shell(command);
        
        logger.debug("Setting working directory to: " + workingDirectory.getPath());
        shell.setWorkingDirectory(workingDirectory);
        
        if (impToken != null) {
            logger.debug("Using user : " + impToken.getUser());
            logger.debug("Using group : " + impToken.getGroup());
            logger.debug("Using sudo : " + impToken.isUseSudo());
            shell.setImpersonationToken(impToken);

        }
        
        // Bring over the selected environment props.
        logger.debug("Setting these environment properties on the Shell: " + environmentProperties.keySet());
        for (Map.Entry<Object, Object> entry : environmentProperties.entrySet()) {
            String key = (String) entry.getKey();
            String value = (String) entry.getValue();
            shell.addEnvironmentVariable(key, value);
        }
        
        if (os.contains("windows")) {
            boolean setPath = false;
            if (System.getProperty("com.torrotix.winapi.WinAPI.dllPath") == null) {
                setPath = true;
            }
            if (setPath) {
                // Set the path for the native library.
                File libraryPath = new File(".." + File.separator + "native" 
                        + File.separator + arch + File.separator 
                        + "WinAPI.dll").getAbsoluteFile();
                
                if (libraryPath.isFile()) {
                    System.setProperty("com.torrotix.winapi.WinAPI.dllPath", libraryPath.getAbsolutePath());
                }
                else {
                    throw new IOException("Could not find native architecture libraries at '" + libraryPath + "'.");
                }
            }
        }
        
        // launch the process
        Process externalProc = null;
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

        //---------------------------------------------------------------------
        // Begin waiting for the process to finish.
        
        if (externalProc != null) {
            
            // redirect the output streams from the sub-process
            Processes procUtils = new Processes();
            WaitFuture outputFuture = procUtils.redirectOutput(externalProc, outputStream);
            WaitFuture errorFuture = procUtils.redirectError(externalProc, errorStream);
            boolean finished = false;
            try {
                outputFuture.get();
                errorFuture.get();
                externalProc.waitFor();
                finished = true;
            }
            finally {
                if (finished) {
                    // remove the step from the procMap
                    synchronized (procMap) {
                        procMap.remove(info);
                    }
                }
                else {
                    // remove the step from the procMap and kill the process
                    abort(info);
                }
            }
        }
        
        return externalProc;
        
    }
    
    
    
    /**
     * Make the supplied directory accessible to all users of the system.
     * This request is ignored on non-unix systems.
     * @param dir The directory to act on.
     * @param permission The access permission letter: "r", "w", or "x".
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
            
            //-----------------------------------------------------------------------
            // Execute the chmod.
            
            Properties resolvedEnvProps = new Properties();
            File workingDirectory = new File(".");
            
            // Failures are only logged.
            try {
                ShellHelper.getInstance().executeShellAndWait(
                    outputLogStream, errorLogStream,
                    resolvedEnvProps, 
                    chmodCommand, 
                    workingDirectory, null, new StepExecutionInfo(UUID.randomUUID()));
            }
            catch (Exception e) {
                logger.error("Failed to chmod plugin directory!", e);
            }
        }
    }
}
