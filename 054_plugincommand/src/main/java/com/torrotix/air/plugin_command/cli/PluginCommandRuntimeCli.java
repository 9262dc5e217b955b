/*
 * Runs one step of an automation plugin from the command line. run() parses the options with
 * Apache Commons CLI and exits through the help text when any required option is missing. It then
 * prepares a plugin storage directory (the given cache or a fresh temp directory), copies an
 * optional plugin zip into it, and builds an AutomationPluginRuntime over a local fetcher. It
 * loads the input and environment property files, configures the runner fluently and runs it. The
 * runner's output properties are kept for getOutputProperties(), which returns null until run()
 * has completed.
 */
package com.torrotix.air.plugin_command.cli;

import com.torrotix.air.plugin_command.runtime.AutomationPluginRunnable;
import com.torrotix.air.plugin_command.runtime.AutomationPluginRuntime;
import com.torrotix.air.plugin_command.runtime.Fetcher;
import com.torrotix.air.plugin_command.runtime.FetcherLocal;
import com.torrotix.air.plugin_command.runtime.StepExecutionInfo;
import com.torrotix.air.plugin_command.xml.AutomationPluginRuntimeMarshallEngine;
import com.torrotix.commons.util.IO;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Properties;
import java.util.UUID;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;

public class PluginCommandRuntimeCli {
    
    /**
     * Kept as given by the constructor and parsed only when run() is called.
     */
    private String[] args;
    
    public static void main(String[] args) throws Exception {
        PluginCommandRuntimeCli cli = new PluginCommandRuntimeCli(args);
        cli.run();
    }
    
    
    
    /**
     * Filled in the constructor and shared by parsing, the help text and the long-name lookup in
     * checkRequiredOption.
     */
    private transient Options options = new Options();
    private Properties outputProperties = null;
    
    /**
     * Only registers the options, so malformed or missing arguments surface in run(), not here.
     */
    public PluginCommandRuntimeCli(String[] args) {
        
        this.options.addOption("p", "pluginId", true, "The full id of the plugin to execute.");
        this.options.addOption("v", "pluginVersion", true, "The version of the plugin to execute.");
        this.options.addOption("s", "stepname", true, "The name of the step to execute.");
        this.options.addOption("ip", "inputPropFile", true, "The location of the input property file.");
        this.options.addOption("ep", "envPropFile", true, "The location of the environment property file.");
        this.options.addOption("op", "outputPropFile", true, "The location of the ouptput property file.");
        this.options.addOption("w", "workingDirectory", true, "The location of the working directory.");
        this.options.addOption("ol", "outputLogFile", true, "The location of the output log file.");
        this.options.addOption("el", "errorLogFile", true, "The location of the error log file.");
        this.options.addOption("h", "help", false, "Display the help message.");
        this.options.addOption("c", "pluginCache", true, "The plugin cache directory.");
        this.options.addOption("z", "pluginZip", true, "The plugin zip file.");
        
        this.args = args;
    }
    
    public void run() throws Exception {
        CommandLineParser parser = new PosixParser();
        CommandLine line;
        try {
            line = parser.parse(this.options, this.args);
            // Help is checked before the required options, so "-h" alone prints usage and exits
            // with status 0.
            if (line.hasOption("h")) {
                printHelpAndExit(this.options, 0);
            }
        }
        catch (ParseException e) {
            // Unknown or malformed options become an unchecked exception instead of printing the
            // help text.
            throw new RuntimeException(e.getMessage(), e);
        }
        
        // Checked in this order, so only the first missing option is reported before the process
        // exits with status 1.
        checkRequiredOption(line, "p");
        checkRequiredOption(line, "v");
        checkRequiredOption(line, "s");
        checkRequiredOption(line, "ip");
        checkRequiredOption(line, "ep");
        checkRequiredOption(line, "op");
        checkRequiredOption(line, "w");
        checkRequiredOption(line, "ol");
        checkRequiredOption(line, "el");
        
        String version = line.getOptionValue('v');
        
        // At least one of the two is needed; when both are given, the zip is copied into the given
        // cache directory.
        if (!line.hasOption("z") && !line.hasOption("c")) {
            System.out.println("Either a plugin cache directory or plugin zip file must be specified!");
            printHelpAndExit(this.options, 1);
        }
        String pluginId = line.getOptionValue("p");
        File storageDir = null;
        if (line.hasOption("c")) {
            storageDir = new File(line.getOptionValue("c"));
        }
        else {
            // reserve a unique temp name, then replace the file with a directory below
            try {
                storageDir = File.createTempFile("pluginCacheDir-", "dir");
            } catch (IOException e) {
                throw new RuntimeException("Cannot create temp pluginCacheDir. Please specify a pluginCache on the commandline!", e);
            }
            // createTempFile left an empty file such as "pluginCacheDir-123dir", which mkdirs
            // below could not turn into a directory while it exists.
            storageDir.delete();
        }
        // Creates the directory and any missing parents; an existing cache directory is left
        // untouched.
        storageDir.mkdirs();
        
        if (line.hasOption("z")) {
            File zipFile = new File(line.getOptionValue("z"));
            // A missing or unreadable zip is skipped without any message, and the runtime then
            // sees only what the directory already holds.
            if (zipFile.isFile() && zipFile.canRead()) {
                // For example, "-p foo -v 3" names the copy "foo_3.zip" inside the storage
                // directory.
                String resultName = pluginId + "_" + version + ".zip";
                File newLocation = new File(storageDir, resultName);
                System.out.println("Copying file : " + zipFile.getAbsolutePath() + " to : " + newLocation.getAbsolutePath());
                IO.copy(zipFile, newLocation);
            }
        }
        
        Fetcher fetcher = new FetcherLocal(storageDir);
        AutomationPluginRuntimeMarshallEngine xmlEngine = AutomationPluginRuntimeMarshallEngine.getInstance();
        
        AutomationPluginRuntime runtime = null;
        try {
            runtime = new AutomationPluginRuntime(fetcher, xmlEngine);
        }
        catch (IOException e) {
            throw new RuntimeException("Cannot create PluginCommandRuntime!", e);
        }
        
        // The same "v" value is parsed as a number here, so "-v abc" throws NumberFormatException
        // after any zip copy has already been made.
        Long pluginVersion = Long.parseLong(line.getOptionValue("v"));
        String stepName = line.getOptionValue("s");
        File inputPropFile = new File(line.getOptionValue("ip"));
        File envPropFile = new File(line.getOptionValue("ep"));
        File outputPropFile = new File(line.getOptionValue("op"));
        File workingDirectory = new File(line.getOptionValue("w"));
        File outputLogFile = new File(line.getOptionValue("ol"));
        File errorLogFile = new File(line.getOptionValue("el"));
        
        // Both files must exist and be readable, otherwise the IOException from loadProperties
        // propagates out of run().
        Properties inputProps = loadProperties(inputPropFile);
        Properties envProps = loadProperties(envPropFile);
        
        AutomationPluginRunnable runner = runtime.getPluginRunner();
        // Each with-call's result is assigned back, so this works whether the runner is changed in
        // place or a new one is returned. No secure values or env-var names are passed, the token
        // and script are null, and every invocation gets a new random execution id.
        runner = runner.withPluginId(pluginId)
            .withInputProperties(inputProps)
            .withEnvironmentProperties(envProps)
            .withInputPropFile(inputPropFile)
            .withEnvPropFile(envPropFile)
            .withPluginVersion(pluginVersion)
            .withCommandName(stepName)
            .withOutputPropFile(outputPropFile)
            .withWorkingDirectory(workingDirectory)
            .withOutputLog(outputLogFile)
            .withErrorLogFile(errorLogFile)
            .withSecureValues(new HashSet<String>())
            .withPropertyNamesToKeepEnvVarsIn(new HashSet<String>())
            .withImpersonationToken(null)
            .withStepExecutionInfo(new StepExecutionInfo(UUID.randomUUID()))
            .withPostProcessingScript(null);
            
        runner.run();
        // Reached only when the runner returns normally; if it throws, the output properties stay
        // null.
        this.outputProperties = runner.getOutputProperties();
    }
    
    public Properties getOutputProperties() {
        return this.outputProperties;
    }
    
    /**
     * Properties.load on a byte stream reads ISO-8859-1 text, and the finally block closes the
     * stream even when loading fails.
     */
    private Properties loadProperties(File file) throws IOException {
        Properties result = new Properties();
        
        InputStream is = new FileInputStream(file);
        try {
            result.load(is);
        }
        finally {
            IO.close(is);
        }
        
        return result;
    }
    
    private void checkRequiredOption(CommandLine line, String option) {
        if (!line.hasOption(option)) {
            // Prints the long name, so a missing "p" is reported as "Option '--pluginId' is
            // required!".
            System.out.println("Option '--" + this.options.getOption(option).getLongOpt() + "' is required!");
            System.out.println();
            printHelpAndExit(options, 1);
        }
    }
    
    /**
     * Never returns, because System.exit ends the JVM; callers depend on this to stop after a
     * failed check.
     */
    private void printHelpAndExit(Options options, int exitCode) {
        HelpFormatter formatter = new HelpFormatter();
        formatter.printHelp("PluginCommandRuntimeCli", options);
        System.exit(exitCode);
    }
}
