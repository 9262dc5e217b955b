package com.torrotix.air.plugin_command.runtime;

import com.torrotix.commons.util.Check;
import com.torrotix.commons.xml.marshall.MarshallingEngine;
import com.torrotix.shell.impersonation.ImpersonationToken;

import java.io.File;
import java.io.IOException;
import java.util.Set;

/**
 * Executes plugin commands using the cache manager, which looks up
 * plugins through the provided fetcher.
 */
public class AutomationPluginRuntime {
    /*==================
     * Fields
     *================*/
    private final CacheManager cacheManager;
    private final MarshallingEngine marshallingEngine;
    private final PluginJavaOpts opts;
    private final FileFactory fileFactory;

    /**
     * Read each time a runner is built, so changing it affects only later commands.
     */
    private boolean displayDetailsInOutput = false;
    
    /*==================
     * Methods
     *================*/
    
    /**
     * Creates a new runtime. It will use the provided fetcher to download
     * any steps that are needed.
     * 
     * @param fetcher downloads steps
     * @param javaOptsFile a PluginJavaOpts object, if any. May be null.
     * @throws IOException on failure to set up the runtime
     */
    public AutomationPluginRuntime(Fetcher fetcher,
            MarshallingEngine marshallingEngine,
            PluginJavaOpts javaOptsFile, FileFactory fileFactory) 
        throws IOException {
        // Only these two are checked. Java opts and the file factory are passed on as given and
        // may be null.
        Check.nonNull(fetcher, "fetcher");
        Check.nonNull(marshallingEngine, "marshalling engine");
        
        // Building the cache manager creates the plugin base directory if needed and scans it.
        this.cacheManager = new CacheManager(fetcher);
        this.opts = javaOptsFile;
        this.marshallingEngine = marshallingEngine;
        this.fileFactory = fileFactory;
    }
    
    public AutomationPluginRuntime(Fetcher fetcher,
            MarshallingEngine marshallingEngine,
            PluginJavaOpts javaOptsFile) 
            throws IOException {
        // Uses a default FileFactory.
        this(fetcher, marshallingEngine, javaOptsFile, new FileFactory());
    }
    
    public AutomationPluginRuntime(Fetcher fetcher,
            MarshallingEngine marshallingEngine) 
        throws IOException {
        // No plugin Java options.
        this(fetcher, marshallingEngine, null);
    }
    
    public void abortCommand(StepExecutionInfo executionInfo) {
        // Uses none of this runtime's state. The abort depends only on executionInfo.
        ShellHelper shellHelper = ShellHelper.getInstance();
        shellHelper.abort(executionInfo);
    }
    
    /**
     * executes a plugin command.
     * @param pluginId the ID of the plugin to run
     * @param pluginVersion the version of the plugin to run
     * @param commandName the name of the command to run
     * @param inputPropFile the properties file of input data for the plugin
     * @param envPropFile the environment properties file
     * @param outputPropFile the output properties file generated from the plugin
     * @param workingDirectory the directory in which to invoke the plugin command process
     * @param outputLogFile the command's stdout log file
     * @param errorLogFile the command's stderr log file
     * @param secureValues the secrets to mask in the output logs   
     * @param impToken the impersonation token
     * @param executionInfo the step execution info
     * @param postProcessingScript the post processing script
     * @throws Exception
     */
     @Deprecated
     public void executeCommand(String pluginId,
                                Long pluginVersion,
                                String commandName,
                                File inputPropFile,
                                File envPropFile,
                                File outputPropFile,
                                File workingDirectory,
                                File outputLogFile,
                                File errorLogFile,
                                Set<String> secureValues,
                                ImpersonationToken impToken,
                                StepExecutionInfo executionInfo,
                                String postProcessingScript) throws Exception {
        // Same as the full overload with no property names to keep environment variables in.
        this.executeCommand(pluginId, pluginVersion, commandName, inputPropFile, 
                envPropFile, outputPropFile, workingDirectory, outputLogFile, 
                errorLogFile, secureValues, null, impToken, executionInfo, postProcessingScript);
    }
    
    /**
     * executes a plugin command.
     * @param pluginId the ID of the plugin to run
     * @param pluginVersion the version of the plugin to run
     * @param commandName the name of the command to run
     * @param inputPropFile the properties file of input data for the plugin
     * @param envPropFile the environment properties file
     * @param outputPropFile the output properties file generated from the plugin
     * @param workingDirectory the directory in which to invoke the plugin command process
     * @param outputLogFile the command's stdout log file
     * @param errorLogFile the command's stderr log file
     * @param secureValues the secrets to mask in the output logs   
     * @param propertyNamesToKeepEnvVarsIn the property names to keep environment variables in
     * @param impToken the impersonation token
     * @param executionInfo the step execution info
     * @param postProcessingScript the post processing script
     * @throws Exception
     */
    @Deprecated
    public void executeCommand(String pluginId,
            Long pluginVersion,
            String commandName,
            File inputPropFile,
            File envPropFile,
            File outputPropFile,
            File workingDirectory,
            File outputLogFile,
            File errorLogFile,
            Set<String> secureValues,
            Set<String> propertyNamesToKeepEnvVarsIn,
            ImpersonationToken impToken,
            StepExecutionInfo executionInfo,
            String postProcessingScript) throws Exception {

    // Each command gets a fresh runner, so displayDetailsInOutput is read at this moment.
    AutomationPluginRunnable runner = getPluginRunner();
    runner = runner
        .withPluginId(pluginId)
        .withPluginVersion(pluginVersion)
        .withCommandName(commandName)
        .withInputPropFile(inputPropFile)
        .withEnvPropFile(envPropFile)
        .withOutputPropFile(outputPropFile)
        .withWorkingDirectory(workingDirectory)
        .withOutputLog(outputLogFile)
        .withErrorLogFile(errorLogFile)
        .withSecureValues(secureValues)
        .withPropertyNamesToKeepEnvVarsIn(propertyNamesToKeepEnvVarsIn)
        .withImpersonationToken(impToken)
        .withStepExecutionInfo(executionInfo)
        .withPostProcessingScript(postProcessingScript);

        // Runs on the calling thread and returns only when the command's run completes.
        runner.run();
    }
    
    /**
     * Creates a runner for the plugin configured with the provided values.
     * @return the AutomationPluginRunnable
     */
    public AutomationPluginRunnable getPluginRunner() {
        // Every runner shares the one cache manager, so cached plugin entries are reused across
        // commands.
        return new AutomationPluginRunnable(cacheManager, marshallingEngine, 
                opts, displayDetailsInOutput, fileFactory);
    }
    
    public boolean isDisplayDetailsInOutput() {
        return displayDetailsInOutput;
    }

    public void setDisplayDetailsInOutput(boolean displayDetailsInOutput) {
        this.displayDetailsInOutput = displayDetailsInOutput;
    }
}
