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
    private final static Logger logger = Logger.
            getLogger(com.torrotix.air.plugin_command.runtime.ShellHelper.class);
    
    private static ShellHelper instance = new ShellHelper(null);

    /**
     * Sets the instance
     * @param sh the instance to use
     */
    public synchronized static void setInstance(ShellHelper sh) {
        instance = sh;
    }
    
    /**
     * @return the current instance.
     */
    public synchronized static ShellHelper getInstance() {
        if (instance == null) {
            throw new IllegalStateException("ShellHelper not initalized.");
        }
        return instance;
    }
    
    /** the os currently running */
    private final String os;
    
    /** the hardware arch currently running */
    private final String arch;
    
    /** the charset to use when decoding to a string */
    private final Charset decode;
    
    /** procMap tracks the shells of the steps currently being executed. */
    private final Map <StepExecutionInfo, Shell> procMap = new HashMap<StepExecutionInfo, Shell>();
    
    /** whether to suppress warnings about illegal reflective access*/
    private volatile boolean suppressIllegalReflectiveAccessWarnings;
    
    public ShellHelper(Charset decode) {
        String osName = System.getProperty("os.name").toLowerCase(Locale.US);
        
        if (osName.contains("windows")) {
            os = "windows";
        }
        else if (osName.contains("vms")) {
            os = "vms";
        }
        else if (osName.contains("mac") && !osName.endsWith("x")) {
            // classic Mac OS; Mac OS X names end in "x"
            os = "os9";
        }
        else {
            Unix unix = new Unix();
            
            if (unix.isUnix()) {
                os = "unix";
            }
            else {
                os = "unknown";
            }
        }
        
        this.arch = Utils.getArch();
        
        this.decode = decode;
    }
    
    public void setSuppressIllegalReflectiveAccessWarnings(boolean suppressIllegalReflectiveAccessWarnings) {
        this.suppressIllegalReflectiveAccessWarnings = suppressIllegalReflectiveAccessWarnings;
    }
    
    /**
     * Gets the OS of the current system
     * @return the os being used
     */
    public String getOs() {
        return os;
    }
    
    /**
     * Aborts the execution of a step. 
     * @param info information about the step that should be aborted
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
     * Executes a list of commands, redirects their output, and waits until completion
     * to return.
     * @param outputStream the stream to write the output of the step to
     * @param errorStream the stream to write the error of the step to
     * @param environmentProperties the environment properties to set
     * @param command the command to execute
     * @param workingDirectory the working directory of the step
     * @param impToken the impersonation token to use
     * @param info information about the step being executed
     * @param stdInProps properties to write to the process's standard input
     * @return the finished process or null if the step was aborted before it started
     * @throws Exception if something goes wrong
     */
    public Process executeShellAndWait(
            OutputStream outputStream, OutputStream errorStream, 
            Properties environmentProperties, List<String> command,             
            File workingDirectory, ImpersonationToken impToken, 
            StepExecutionInfo info, Properties stdInProps) throws Exception {
        
        Shell shell = new Shell(command);
        
        if (impToken != null) {
            logger.debug("Using user : " + impToken.getUser());
            logger.debug("Using group : " + impToken.getGroup());
            logger.debug("Using sudo : " + impToken.isUseSudo());
            shell.setImpersonationToken(impToken);
        }
        
        logger.debug("Setting working directory to: " + workingDirectory.getPath());
        
        shell.setWorkingDirectory(workingDirectory);
        
        // add the resolved properties as environment variables
        for (Map.Entry<Object, Object> entry : environmentProperties.entrySet()) {
            String key = (String) entry.getKey();
            String value = (String) entry.getValue();
            shell.addEnvironmentVariable(key, value);
        }
        
        if (logger.isDebugEnabled()) {
            String sysPropVal = System.getProperty("verify.server.identity");
            logger.debug("verify.server.identity set to: " + sysPropVal);
        }
        String verifyServerIdentityString = System.getProperty("verify.server.identity");
        if (verifyServerIdentityString != null) {
            // this is where the agent tells the shell of its server verification stance
            shell.addEnvironmentVariable("UC_TLS_VERIFY_CERTS", verifyServerIdentityString);
        }
        
        // set up compiled native library
        if (os.contains("windows")) {
            if (System.getProperty("com.torrotix.winapi.WinAPI.dllPath") == null) {
                File libraryPath = new File(
                        ".." + File.separator + "native" + File.separator + arch 
                        + File.separator + "WinAPI.dll").getAbsoluteFile();
                
                if (libraryPath.isFile()) {
                    System.setProperty("com.torrotix.winapi.WinAPI.dllPath", libraryPath.getAbsolutePath());
                }
                else {
                    throw new IOException("Could not find native architecture libraries at '" + libraryPath + "'.");
                }
            }
        }
        
        Process externalProc = null;
        
        // We do this because there is a possible race condition here where
        // the agent might be killing this process after it is started but before there
        // was the ability to record the process under procMap. Since the synchronized
        // block is on info we know the abort can't happen before or after this.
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

        if (externalProc != null) {
            if (suppressIllegalReflectiveAccessWarnings) {
                errorStream = new IllegalReflectiveAccessWarningFilterOutputStream(errorStream);
                outputStream = new IllegalReflectiveAccessWarningFilterOutputStream(outputStream);
            }
            
            OutputStream output = outputStream;
            OutputStream error = errorStream;
            if (decode != null) {
                output = IO.transcode(decode, IO.utf8(), outputStream);
                error = IO.transcode(decode, IO.utf8(), errorStream);
            }
            
            Processes procUtils = new Processes();
            WaitFuture outputFuture = procUtils.redirectOutput(externalProc, output);
            WaitFuture errorFuture = procUtils.redirectError(externalProc, error);
            
            // feed stdInProps into the process
            OutputStream procStdIn = externalProc.getOutputStream();
            try {
                if (stdInProps != null && stdInProps.size() > 0) {
                    stdInProps.store(procStdIn, "");
                }
                procStdIn.close();
                
                
                // wait for streams to finish writing 
                outputFuture.get();
                errorFuture.get();
                
                // wait for the process to complete
                externalProc.waitFor();
            }
            catch (Exception e) {
                // remove the step from the procMap and kill the process
                abort(info);
                throw e;
            }
            finally {
                IO.close(procStdIn);
                synchronized (procMap) {
                    procMap.remove(info);
                }
            }
        }
                
        return externalProc;
    }
    
    /* 
     * Function takes a directory File and gives everyone the given
     * permission on the directory and all the files inside it
     * @param dir the directory
     */
    public void chmodDirectory(File dir, String permission) {
        chmodDirectory(dir, permission, new Properties());
    }
    
    /**
     * Gives everyone the input permission on the input directory, recursively
     * @param dir the directory
     * @param permission the desired permission
     */
    public void chmodDirectory(File dir, String permission, Properties resolvedEnvProps) {
        if (("unix").equals(getInstance().getOs())) {
            List<String> chmodCommand = new LinkedList<String>();
            chmodCommand.add("chmod");
            chmodCommand.add("-R");
            chmodCommand.add("a+"+permission);
            chmodCommand.add(dir.getAbsolutePath());
            
            OutputStream outputLogStream = new ByteArrayOutputStream();
            OutputStream errorLogStream = new ByteArrayOutputStream();
            File workingDirectory = new File(".");

            try {
                getInstance().executeShellAndWait(outputLogStream, errorLogStream, 
                        resolvedEnvProps, chmodCommand, workingDirectory, null, 
                        new StepExecutionInfo(UUID.randomUUID()), null);
            }
            catch (Exception e) {
                logger.error("Failed to chmod plugin directory!", e);
            }
            finally {
                IO.close(outputLogStream);
                IO.close(errorLogStream);
            }
        }
    }
    
    public void chmodFile(File dir, String permission) {
        chmodFile(dir, permission, new Properties());
    }
    
    /**
     * Permission sets the input file to the input permission
     * @param dir the file
     * @param permission the desired permission
     */
    public void chmodFile(File dir, String permission, Properties resolvedEnvProps) {
        if (("unix").equals(getInstance().getOs())) {
            List<String> chmodCommand = new LinkedList<String>();
            chmodCommand.add("chmod");
            chmodCommand.add(permission);
            chmodCommand.add(dir.getAbsolutePath());
            
            OutputStream outputLogStream = new ByteArrayOutputStream();
            OutputStream errorLogStream = new ByteArrayOutputStream();
            File workingDirectory = new File(".");

            try {
                getInstance().executeShellAndWait(outputLogStream, errorLogStream, 
                        resolvedEnvProps, chmodCommand, workingDirectory, null, 
                        new StepExecutionInfo(UUID.randomUUID()), null);
            }
            catch (Exception e) {
                logger.error("Failed to chmod file!", e);
            }
            finally {
                IO.close(outputLogStream);
                IO.close(errorLogStream);
            }
        }
    }
}
