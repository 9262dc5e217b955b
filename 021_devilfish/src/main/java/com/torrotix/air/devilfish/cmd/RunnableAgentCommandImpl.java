/*
 * Turns one AgentCommandMessage into a configured plugin runner and runs it. run checks the
 * required message fields, prepares the temp and working directories, and copies the input and
 * environment properties. It then builds the runner with file paths under tempDir and, on success,
 * copies the runner's output properties into outputProps. Callers read the result after run
 * through getOutputProps or getOutputPropsMap, and both read that same Properties object. Any
 * Exception raised in these steps is caught inside run, so the result always arrives as
 * properties.
 */
package com.torrotix.air.devilfish.cmd;

import com.torrotix.air.devilfish.agentcomm.proto.http.AgentCommandMessage;
import com.torrotix.air.plugin_command.runtime.AutomationPluginRunnable;
import com.torrotix.air.plugin_command.runtime.AutomationPluginRuntime;
import com.torrotix.air.plugin_command.runtime.StepExecutionInfo;
import com.torrotix.commons.util.IO;

import java.io.File;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Runs a plugin step through the plugin runtime. The step's output, log and property files go in
 * the temp directory; a failure is answered in the output properties ("Exception") with its stack
 * trace in log.txt, so it reaches the server like any other result.
 */
public class RunnableAgentCommandImpl implements RunnableAgentCommand {
    private static final Logger log = Logger.getLogger(RunnableAgentCommandImpl.class);

    private final AgentCommandMessage cmd;
    private final StepExecutionInfo info;
    private final File tempDir;
    private final AutomationPluginRuntime runtime;
    /**
     * Filled only by run. A second call to run adds to the same object instead of starting empty.
     */
    private final Properties outputProps = new Properties();

    public RunnableAgentCommandImpl(AgentCommandMessage cmd, StepExecutionInfo info, File tempDir,
            AutomationPluginRuntime runtime) {
        this.cmd = cmd;
        this.info = info;
        this.tempDir = tempDir;
        this.runtime = runtime;
    }

    @Override
    public void run() throws Exception {
        // Declared before the try so the catch writes to the same file the runner was given as its
        // error log.
        File errFile = new File(tempDir, "log.txt");
        try {
            // Both checks come before any directory is touched, so a message missing plugin_ver or
            // work_dir_name leaves the file system unchanged.
            if (cmd.getPluginVer() == null) {
                throw new IllegalArgumentException("Plugin version must be set as 'plugin_ver'.");
            }
            if (cmd.getWorkDirName() == null) {
                throw new IllegalArgumentException("Working directory must be set as 'work_dir_name'.");
            }
            // a name reserved with File.createTempFile becomes the step's private directory
            if (tempDir.isFile()) {
                tempDir.delete();
            }
            IO.mkdirs(tempDir);
            File workingDir = new File(cmd.getWorkDirName());
            log.info("Working Directory : " + workingDir.getAbsolutePath());
            // The mkdirs result is ignored, so an existing directory is fine. A relative
            // work_dir_name resolves against the JVM's current directory, as the absolute path in
            // the log line shows.
            workingDir.mkdirs();

            // Copies the message's maps into new Properties objects, so an absent map becomes an
            // empty set rather than null.
            Properties inputProps = new Properties();
            if (cmd.getProps() != null) {
                inputProps.putAll(cmd.getProps());
            }
            Properties envProps = new Properties();
            if (cmd.getEnvProps() != null) {
                envProps.putAll(cmd.getEnvProps());
            }
            // Put after the copy so it overrides any same-named entry from the message. A null id
            // becomes the string "null".
            envProps.put("UD_DIALOGUE_ID", String.valueOf(cmd.getId()));

            // Long.valueOf turns a plugin_ver of "12" into 12L. A non-numeric value throws
            // NumberFormatException, which the catch reports as the Exception property. A null set
            // of secure values is replaced by an empty set.
            AutomationPluginRunnable runner = runtime.getPluginRunner()
                .withPluginId(cmd.getPluginId())
                .withPluginVersion(Long.valueOf(cmd.getPluginVer()))
                .withPluginHash(cmd.getPluginHash())
                .withCommandName(cmd.getStepName())
                .withInputPropFile(new File(tempDir, "input.props"))
                .withEnvPropFile(new File(tempDir, "env.props"))
                .withOutputPropFile(new File(tempDir, "output.props"))
                .withWorkingDirectory(workingDir)
                .withOutputLog(new File(tempDir, "stdOut.txt"))
                .withErrorLogFile(errFile)
                .withInputProperties(inputProps)
                .withEnvironmentProperties(envProps)
                .withSecureValues(cmd.getSecureValues() == null ? new HashSet<String>() : cmd.getSecureValues())
                .withPropertyNamesToKeepEnvVarsIn(cmd.getPropNamesToKeepEnvVarsIn())
                .withImpersonationToken(cmd.getImpersonationToken())
                .withStepExecutionInfo(info)
                .withPostProcessingScript(cmd.getPostProcBody())
                .withDisablePropertyFileEncryption(cmd.isDisablePropertyFileEncryption());
            runner.run();
            // Reached only when runner.run returns normally. If it throws, no runner output is
            // kept and only the Exception entry is reported.
            outputProps.putAll(runner.getOutputProperties());
        }
        catch (Exception e) {
            log.error("Exception attempting to run Plugin", e);
            // String.valueOf turns a null exception message into "null", because Properties, being
            // a Hashtable, rejects null values.
            outputProps.put("Exception", String.valueOf(e.getMessage()));
            try {
                // The parent directory is created again because the failure may have come before
                // tempDir existed, for example when plugin_ver is missing.
                errFile.getAbsoluteFile().getParentFile().mkdirs();
                // PrintWriter(File) truncates the file, so the stack trace replaces anything the
                // runner had already written to log.txt.
                PrintWriter out = new PrintWriter(errFile);
                try {
                    e.printStackTrace(out);
                }
                finally {
                    IO.close(out);
                }
            }
            catch (Exception ex) {
                // A failure while writing the trace is only logged, and outputProps still keeps
                // its Exception entry.
                log.error("Error writing plugin runtime exception to log file", ex);
            }
        }
    }

    @Override
    public Properties getOutputProps() {
        return outputProps;
    }

    @Override
    public Map<String, String> getOutputPropsMap() {
        Map<String, String> map = new HashMap<String, String>();
        // stringPropertyNames keeps only entries whose key and value are both Strings, so any
        // other entry is dropped. Each call builds a new map, and changing it does not touch
        // outputProps.
        for (String name : outputProps.stringPropertyNames()) {
            map.put(name, outputProps.getProperty(name));
        }
        return map;
    }
}
