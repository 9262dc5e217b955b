/*
 * Runs one plugin step described by an agent command message through the runner the plugin runtime
 * supplies, and keeps the properties the step produces. The constructor stores the message, step
 * info, temp directory and runtime. run() checks the message's required fields and creates the
 * working directory. It then prepares the temp directory with input, environment, output and log
 * file paths, configures and runs the runner, and takes over the runner's output properties.
 * Exceptions raised while preparing or running the step are caught: the message goes into the
 * output properties under "Exception" and the stack trace into the temp log file. The getters
 * return string copies, so they reflect a run only after run() returns.
 */
package com.torrotix.air.agent.cmd.external;

import com.torrotix.air.devilfish.agentcomm.proto.http.AgentCommandMessage;
import com.torrotix.air.plugin_command.runtime.AutomationPluginRunnable;
import com.torrotix.air.plugin_command.runtime.AutomationPluginRuntime;
import com.torrotix.air.plugin_command.runtime.ShellHelper;
import com.torrotix.air.plugin_command.runtime.StepExecutionInfo;
import com.torrotix.commons.util.IO;
import com.torrotix.shell.impersonation.ImpersonationToken;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class ExternalCommandImpl
        implements ExternalCommand {
    private static final Logger log = Logger.getLogger(ExternalCommandImpl.class);

    // internal data.
    private AgentCommandMessage cmd;
    private StepExecutionInfo info;
    private File tempDir;
    private AutomationPluginRuntime runtime;
    /**
     * Holds the step's output. It starts as the constructor's properties, is replaced by the
     * runner's properties after a successful run, and gets an "Exception" entry after a caught
     * failure.
     */
    private Properties outputProps;

    /**
     * Constructor.
     */
    public ExternalCommandImpl(
            AgentCommandMessage cmd,
            StepExecutionInfo info,
            File tempDir,
            AutomationPluginRuntime runtime) {
        // Starts with an empty output set, so a failed run still has a Properties to record its
        // "Exception" entry in.
        this(cmd, info, tempDir, runtime, new Properties());
    }

    /**
     * Lets a caller supply the properties that hold output until the runner replaces them; a null
     * for any of the other four arguments throws NullPointerException here.
     */
    public ExternalCommandImpl(
            AgentCommandMessage cmd,
            StepExecutionInfo info,
            File tempDir,
            AutomationPluginRuntime runtime,
            Properties outProps) {
        Objects.requireNonNull(cmd);
        Objects.requireNonNull(info);
        Objects.requireNonNull(tempDir);
        Objects.requireNonNull(runtime);
        this.cmd = cmd;
        this.info = info;
        this.tempDir = tempDir;
        this.runtime = runtime;
        this.outputProps = outProps;
    }

    @Override
    public Properties getOutputProps() {
        // Copies each entry through String.valueOf, so callers get a snapshot that neither a later
        // run nor their own edits affect; a non-String key or value becomes its toString form.
        Properties returnProps = new Properties();
        for (Map.Entry<Object, Object> e : outputProps.entrySet()) {
            returnProps.setProperty(String.valueOf(e.getKey()), String.valueOf(e.getValue()));
        }
        return returnProps;
    }

    @Override
    public Map<String, String> getOutputPropsMap() {
        // Same string copy as getOutputProps, but returned as a HashMap.
        Map<String, String> map = new HashMap<>();
        for (Map.Entry<Object, Object> e : outputProps.entrySet()) {
            map.put(String.valueOf(e.getKey()), String.valueOf(e.getValue()));
        }
        return map;
    }

    /**
     * Spawn process to run Plugin.
     */
    @Override
    public void run() {
        // Variables to keep track of temporary files outside the try/catch so they can easily
        // be deleted after the command completes
        File tempErrFile = null;
        File tempInputPropsFile = null;
        File tempOutputPropsFile = null;
        File tempEnvPropsFile = null;

        // Validation failures throw before the temp file paths are assigned, so the catch then
        // records only the "Exception" entry and writes no log file, and the cleanup below deletes
        // nothing.
        try {
            log.info("Starting plugin step process: cmd=" + cmd.getId());

            String pluginId = cmd.getPluginId();
            if (StringUtils.isEmpty(pluginId)) {
                throw new IllegalArgumentException("Plugin id must be set");
            }

            String pluginVerStr = cmd.getPluginVer();
            if (StringUtils.isEmpty(pluginVerStr)) {
                throw new IllegalArgumentException("Plugin version must be set");
            }

            // Long.parseLong throws NumberFormatException for a non-numeric version such as "1.2";
            // the catch below records it like the validation errors.
            long pluginVer = Long.parseLong(pluginVerStr);

            String commandName = cmd.getStepName();
            if (StringUtils.isEmpty(commandName)) {
                throw new IllegalArgumentException("Command name must be set");
            }

            String workDirName = cmd.getWorkDirName();
            if (StringUtils.isEmpty(workDirName)) {
                throw new IllegalArgumentException("Working directory must be set");
            }

            File workingDir = new File(workDirName);

            // Post-processing
            String postProcBody = cmd.getPostProcBody();
            if (log.isTraceEnabled()) {
                log.trace("Got Post Process Body:");
                log.trace(postProcBody);
            }

            // Execute the plugin.
            ImpersonationToken impTok = cmd.getImpersonationToken();
            if (log.isDebugEnabled()) {
                if (impTok != null) {
                    log.debug("Impersonating as : " + impTok.getUser());
                    log.debug("UseSudo : " + impTok.isUseSudo());
                }
            }

            String pluginHash = cmd.getPluginHash();
            // The placeholder is used only in the log line; the runner still gets the raw,
            // possibly null, hash.
            String pluginHashDisplay = "<unknown-hash>";
            if (pluginHash != null) {
                pluginHashDisplay = pluginHash;
            }

            log.info(String.format("Plugin step info: cmd=%s plugin={%s:%s:%s} command={%s} dir={%s}",
                    cmd.getId(),
                    pluginId,
                    pluginVerStr,
                    pluginHashDisplay,
                    commandName,
                    workingDir.getAbsolutePath()));

            // When the message carries an impersonation token, a failure here is swallowed and the
            // step goes on even if the directory could not be made.
            createWorkingDirectory(workingDir);

            Map<String, String> pluginProps = cmd.getProps();
            Map<String, String> envProps = cmd.getEnvProps();
            Set<String> secureValues = cmd.getSecureValues();
            // A null secure-value set becomes empty, so neither the trace count nor the runner
            // sees null.
            if (secureValues == null) {
                secureValues = new HashSet<String>();
            }

            if (log.isTraceEnabled()) {
                log.trace("Received SECURE VALUES: " + secureValues.size() + " entries.");
            }

            Set<String> propertyNamesToKeepEnvVarsIn = cmd.getPropNamesToKeepEnvVarsIn();
            if (propertyNamesToKeepEnvVarsIn == null) {
                propertyNamesToKeepEnvVarsIn = new HashSet<String>();
            }

            log.debug("PluginRuntimeServer.handleMessage() executing plugin step");

            // set up the temp dir
            tempDir.delete();
            tempDir.mkdirs();

            // Only stdOut.txt and log.txt outlive the step; the three .props files are deleted
            // after the try.
            File tempOutFile = new File(tempDir, "stdOut.txt");
            tempErrFile = new File(tempDir, "log.txt");
            tempInputPropsFile = new File(tempDir, "input.props");
            tempOutputPropsFile = new File(tempDir, "output.props");
            tempEnvPropsFile = new File(tempDir, "env.props");

            // Make the temp folder readable and writable.
            ShellHelper.getInstance().chmodDirectory(tempDir, "wr");

            // Convert props objects to Properties
            Properties tempInputProps = new Properties();
            // Properties.putAll throws NullPointerException for a null map or a null key or value,
            // and the catch records that as the "Exception" entry.
            tempInputProps.putAll(pluginProps);

            Properties tempEnvProps = new Properties();
            tempEnvProps.putAll(envProps);

            // Placed after putAll, so the command id overrides any UD_DIALOGUE_ID already in the
            // message's env props.
            tempEnvProps.put("UD_DIALOGUE_ID", cmd.getId().toString());

            AutomationPluginRunnable runner = runtime.getPluginRunner();
            // Each with* call returns the runner, so the whole configuration is one chain, and it
            // is complete before run() is called.
            runner
                    .withPluginId(pluginId)
                    .withPluginVersion(pluginVer)
                    .withCommandName(commandName)
                    .withInputProperties(tempInputProps)
                    .withEnvironmentProperties(tempEnvProps)
                    .withInputPropFile(tempInputPropsFile)
                    .withEnvPropFile(tempEnvPropsFile)
                    .withOutputPropFile(tempOutputPropsFile)
                    .withWorkingDirectory(workingDir)
                    .withOutputLog(tempOutFile)
                    .withErrorLogFile(tempErrFile)
                    .withSecureValues(secureValues)
                    .withPropertyNamesToKeepEnvVarsIn(propertyNamesToKeepEnvVarsIn)
                    .withImpersonationToken(impTok)
                    .withStepExecutionInfo(info)
                    .withPostProcessingScript(postProcBody)
                    .withPluginHash(cmd.getPluginHash())
                    .rewriteOutputPropertiesAfterPostProcessingScript(false)
                    .withDisablePropertyFileEncryption(cmd.isDisablePropertyFileEncryption());

            runner.run();
            // Reached only when run() returns normally. It replaces the constructor's properties,
            // so the getters then report only the runner's output.
            outputProps = runner.getOutputProperties();
            log.debug("PluginRuntimeServer.handleMessage() executed plugin step");
        }
        catch (Exception e) {
            log.error("Exception attempting to run Plugin", e);

            String msg = e.getMessage();
            if (msg == null) {
                msg = "no message";
            }
            // A null exception message becomes "no message" because Properties rejects null
            // values; the entry goes into whichever properties outputProps holds at that moment.
            outputProps.put("Exception", msg);

            try {
                if (tempErrFile != null) {
                    // Recreates the parent directory before writing, because the earlier mkdirs
                    // ignores its result.
                    File parent = tempErrFile.getAbsoluteFile().getParentFile();
                    if (parent != null) {
                        parent.mkdirs();
                    }

                    // PrintWriter truncates log.txt, so the stack trace replaces whatever the
                    // runner wrote there.
                    PrintWriter out = new PrintWriter(tempErrFile);
                    try {
                        e.printStackTrace(out);
                    }
                    finally {
                        IO.close(out);
                    }
                }
            }
            catch (Exception ex) {
                // A failure while writing the trace is only logged, so run() still finishes and
                // the cleanup still happens.
                log.error("Error writing plugin runtime exception to log file", ex);
            }
        }
        finally {
            log.info("Plugin step process complete: cmd=" + cmd.getId());
        }

        // Remove the temporary files
        //  - Input Props
        //  - Output Props
        //  - Environment Props
        if (tempOutputPropsFile != null) {
            // Cleanup runs after the try, so it happens both after success and after a caught
            // failure; the temp directory itself is kept.
            tempOutputPropsFile.delete();
        }
        if (tempInputPropsFile != null) {
            tempInputPropsFile.delete();
        }
        if (tempEnvPropsFile != null) {
            tempEnvPropsFile.delete();
        }
    }

    /**
     * Creates the working directory and its parents through IO.mkdirs; an IOException propagates
     * only when the message has no impersonation token, and is otherwise swallowed.
     */
    public void createWorkingDirectory(File workingDir)
            throws IOException {
        try {
            IO.mkdirs(workingDir);
        } catch (IOException e) {
            // If no impersonation token, rethrow
            if (cmd.getImpersonationToken() == null) {
                throw e;
            }
        }
    }
}
