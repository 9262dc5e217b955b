/*
 * Runs external commands through a Shell, optionally impersonating a user, with extra environment
 * variables and optional stdin properties, and waits until the process ends while its output and
 * error streams are copied to streams the caller supplies. A process-wide instance is kept in a
 * static field, can be replaced with setInstance, and is the one the chmod helpers use. Each
 * running Shell is recorded in a shared map keyed by its StepExecutionInfo so that abort can find
 * and kill it. On Unix, permission changes are made by running chmod through the same path.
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
    
    private static final Logger logger = Logger.getLogger(ShellHelper.class);

    /**
     * Created eagerly with no decode charset, so output is copied as raw bytes unless setInstance
     * installs another instance; setInstance(null) makes every later getInstance call throw.
     */
    private static ShellHelper instance = new ShellHelper(null);
    
    public static synchronized void setInstance(ShellHelper sh) {
        instance = sh;
    }

    public static synchronized ShellHelper getInstance() {
        if (instance == null) {
            throw new IllegalStateException("ShellHelper not initalized.");
        }
        return instance;
    }

    private final String os;
    
    private final String arch;

    private final Charset decode;
    
    private final Map<StepExecutionInfo, Shell> procMap =
            new HashMap<StepExecutionInfo, Shell>();

    /**
     * The first matching test picks os: "Mac OS X" lowercases to "mac os x", which contains "mac"
     * but ends in "x", so it falls through to the Unix check, while a name like "mac os" becomes
     * "os9". A null decode means no transcoding of process output.
     */
    public ShellHelper(Charset decode) {
        final String osName = System.getProperty("os.name").toLowerCase(Locale.US);
        if (osName.contains("windows")) {
            os = "windows";
        }
        else if (osName.contains("vms")) {
            os = "vms";
        }
        else if (osName.contains("mac") && !osName.endsWith("x")) {
            os = "os9";
        }
        else if (new Unix().isUnix()) {
            os = "unix";
        }
        else {
            os = "unknown";
        }
        arch = Utils.getArch();
        this.decode = decode;
    }

    public String getOs() {
        return os;
    }

    /**
     * The entry is removed before the kill, so a second abort, or the cleanup in
     * executeShellAndWait, finds nothing; kill failures are logged and not rethrown.
     */
    public void abort(StepExecutionInfo info) {
        synchronized (procMap) {
            Shell proc = procMap.remove(info);
            if (proc != null) {
                try {
                    proc.killProcess();
                } catch (Exception e) {
                    logger.error("Exception trying to kill process", e);
                }
            }
        }
    }
    
    public Process executeShellAndWait(
            OutputStream outputStream, OutputStream errorStream, Properties environmentProperties,
            List<String> command, File workingDirectory, ImpersonationToken impToken,
            StepExecutionInfo info, Properties stdInProps)
            throws Exception {
        Shell shell = new Shell(command);
        if (impToken != null) {
            logger.debug("Using user : " + impToken.getUser());
            logger.debug("Using group : " + impToken.getGroup());
            logger.debug("Using sudo : " + impToken.isUseSudo());
            shell.setImpersonationToken(impToken);
        }
        logger.debug("Setting working directory to: "
                + workingDirectory.getPath());
        shell.setWorkingDirectory(workingDirectory);

        // Keys and values are cast to String, so a non-String entry throws ClassCastException
        // before the command starts.
        for (Map.Entry<Object, Object> entry : environmentProperties.entrySet()) {
            String key = (String) entry.getKey();
            String value = (String) entry.getValue();
            shell.addEnvironmentVariable(key, value);
        }

        if (logger.isDebugEnabled()) {
            logger.debug("verify.server.identity set to: " 
                + System.getProperty("verify.server.identity"));
        }
        // The system property is passed to the child unchanged as UC_TLS_VERIFY_CERTS; when it is
        // unset the variable is not added at all.
        String verifyServerIdentityString = System.getProperty("verify.server.identity");
        if (verifyServerIdentityString != null) {
            shell.addEnvironmentVariable("UC_TLS_VERIFY_CERTS", 
                verifyServerIdentityString);
        }
        
        // On Windows, when the DLL path property is unset, it is set to
        // ../native/<arch>/WinAPI.dll resolved against the current directory, and it stays set for
        // later calls; if that file is missing the call fails with IOException before any process
        // starts.
        if (os.contains("windows")&&
                (System.getProperty("com.torrotix.winapi.WinAPI.dllPath") == null)) {
            final File libraryPath = new File(
                    ".." + File.separator + "native" + File.separator + arch
                    + File.separator + "WinAPI.dll").getAbsoluteFile();
            if (!libraryPath.isFile()) {
                throw new IOException(
                        "Could not find native architecture libraries at '"
                        + libraryPath + "'.");
            }
            System.setProperty(
                    "com.torrotix.winapi.WinAPI.dllPath",
                    libraryPath.getAbsolutePath());
        }
    
        Process externalProc = null;
        // The aborted check, the start and the registration in procMap happen while holding the
        // step's monitor; if the step is already aborted nothing runs and externalProc stays null.
        synchronized (info) {
            if (!info.isAborted()) {
                logger.debug("Executing command: "
                        + Arrays.toString(shell.getCommandLine().toStringArray()));
                shell.execute();
                externalProc = shell.getProcess();
                synchronized (procMap) {
                    procMap.put(info, shell);
                }
            }
        }
        if (externalProc != null) {
            Processes procUtils = new Processes();
            
            OutputStream output = outputStream;
            OutputStream error = errorStream;
            // With a decode charset, the child's bytes are converted from that charset to UTF-8;
            // these wrappers are closed in the finally block only in this case, since otherwise
            // output and error are the caller's own streams.
            if (decode != null) {
                output = IO.transcode(decode, IO.utf8(), IO.noClose(outputStream));
                error = IO.transcode(decode, IO.utf8(), IO.noClose(errorStream));
            }
            
            try {
            WaitFuture outputFuture =
                procUtils.redirectOutput(externalProc, output);
            WaitFuture errorFuture =
                procUtils.redirectError(externalProc, error);
            
            // Stdin is written as a Properties file only when there are entries, and is closed in
            // every case so a child that reads stdin sees end of input instead of waiting.
            OutputStream procStdIn = externalProc.getOutputStream();
            if ((stdInProps != null) && (stdInProps.size() > 0)) {
                stdInProps.store(procStdIn, "");
            }
            procStdIn.close();
            
            // Redirection starts before stdin is written and before waitFor, so the child is not
            // stalled on a full output pipe; both copies are awaited so all output has arrived
            // before returning.
            outputFuture.get();
            errorFuture.get();
            
            externalProc.waitFor();
            } catch (Exception e) {
                // remove the step from the procMap and kill the process
                abort(info);
                // On any failure the process is killed and the original exception propagates; the
                // finally block then finds the entry already gone.
                throw e;
            } finally {
                synchronized (procMap) {
                    procMap.remove(info);
                }
                if (decode != null) {
                    output.close();
                    error.close();
                }
            }
        }
        // Null when the step was aborted before start; otherwise the finished Process, whose exit
        // value the caller must inspect, since a nonzero exit does not throw here.
        return externalProc;
    }

    /**
     * Permission "rx" becomes "chmod -R a+rx <absolute path>"; the os test uses the shared
     * instance, not this one, nothing runs off Unix, output is discarded and failures are only
     * logged.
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

            try {
                ShellHelper.getInstance()
                    .executeShellAndWait(outputLogStream, errorLogStream,
                    resolvedEnvProps, chmodCommand, workingDirectory, null,
                    new StepExecutionInfo(UUID.randomUUID()), null);
            }
            catch(Exception e) {
                logger.error("Failed to chmod plugin directory!", e);
            }
        }
    }
    
    /**
     * Unlike chmodDirectory, permission goes to chmod as given, so "755" becomes "chmod 755
     * <path>" with no -R or a+; each call uses a fresh random step id, so it never shares a
     * procMap key.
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

            try {
                ShellHelper.getInstance()
                    .executeShellAndWait(outputLogStream, errorLogStream,
                    resolvedEnvProps, chmodCommand, workingDirectory, null,
                    new StepExecutionInfo(UUID.randomUUID()), null);
            }
            catch(Exception e) {
                logger.error("Failed to chmod file!", e);
            }
        }
    }

}
