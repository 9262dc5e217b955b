/*
 * Command-line entry point that runs one plugin step locally. run parses the options, checks the
 * required ones, and picks a storage directory: the --pluginCache directory, or a new temporary
 * directory. It then copies any --pluginZip into that directory, builds a FetcherLocal over it,
 * and calls AutomationPluginRuntime.executeCommand with the files named on the command line.
 */
package com.torrotix.air.plugin_command.cli;

import com.torrotix.air.plugin_command.runtime.AutomationPluginRuntime;
import com.torrotix.air.plugin_command.runtime.Fetcher;
import com.torrotix.air.plugin_command.runtime.FetcherLocal;
import com.torrotix.air.plugin_command.runtime.StepExecutionInfo;
import com.torrotix.air.plugin_command.xml.AutomationPluginRuntimeMarshallEngine;
import com.torrotix.commons.util.IO;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.UUID;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;

public class PluginCommandRuntimeCli {
    /**
     * The raw arguments are kept until run parses them against options.
     */
    private String[] args;

    public static void main(String[] args) throws Exception {
        PluginCommandRuntimeCli cli = new PluginCommandRuntimeCli(args);
        cli.run();
    }

    /**
     * Options are registered in the constructor, which run depends on.
     */
    private transient Options options = new Options();

    public PluginCommandRuntimeCli(String[] args) {
        options.addOption(
                "p", "pluginId", true, "The full id of the plugin to execute.");
        options.addOption(
                "v", "pluginVersion", true, "The version of the plugin to execute.");
        options.addOption(
                "s", "stepname", true, "The name of the step to execute.");
        options.addOption(
                "ip", "inputPropFile", true, "The location of the input property file.");
        options.addOption(
                "ep", "envPropFile", true, "The location of the environment property file.");
        options.addOption(
                "op", "outputPropFile", true, "The location of the ouptput property file.");
        options.addOption(
                "w", "workingDirectory", true, "The location of the working directory.");
        options.addOption(
                "ol", "outputLogFile", true, "The location of the output log file.");
        options.addOption(
                "el", "errorLogFile", true, "The location of the error log file.");

        options.addOption(
                "h", "help", false, "Display the help message.");

        options.addOption(
                "c", "pluginCache", true, "The plugin cache directory.");
        options.addOption(
                "z", "pluginZip", true, "The plugin zip file.");

        this.args = args;
    }

    public void run() throws Exception {
        CommandLineParser parser = new PosixParser();
        CommandLine line;
        try {
            line = parser.parse(options, args);
            // Help is handled before the required-option checks, so "-h" works on its own and
            // exits with status 0.
            if (line.hasOption("h")) {
                printHelpAndExit(options, 0);
            }
        }
        catch (ParseException e) {
            // A parse error, such as an unknown option, is rethrown unchecked rather than reported
            // with the help text.
            throw new RuntimeException(e.getMessage(), e);
        }

        // Each check can end the JVM, so only the first missing option in this order is reported.
        checkRequiredOption(line, "p");
        checkRequiredOption(line, "v");
        checkRequiredOption(line, "s");
        checkRequiredOption(line, "ip");
        checkRequiredOption(line, "ep");
        checkRequiredOption(line, "op");
        checkRequiredOption(line, "w");
        checkRequiredOption(line, "ol");
        checkRequiredOption(line, "el");

        // The version string is used here only to name the copied zip; it is parsed to a long
        // later.
        String version = line.getOptionValue('v');

        // no c or z? error
        if (!line.hasOption("z") && !line.hasOption("c")) {
            System.out.println("Either a plugin cache directory or plugin zip file must be specified!");
            printHelpAndExit(options, 1);
        }

        String pluginId = line.getOptionValue("p");
        File storageDir;
        // When both options are given, the cache directory wins and the zip is still copied into
        // it.
        if (line.hasOption("c")) {
            storageDir = new File(line.getOptionValue("c"));
        }
        else {
            // ok, we have a zip, so throw together a temp directory for the Fetcher
            try {
                // createTempFile reserves a unique name as a plain file.
                storageDir = File.createTempFile("pluginCacheDir-", "dir");
            }
            catch (IOException e) {
                throw new RuntimeException("Cannot create temp pluginCacheDir. " +
                        "Please specify a pluginCache on the commandline!", e);
            }
            // Deleting the file frees its unique name so mkdirs below can create a directory in
            // its place.
            storageDir.delete();
        }
        // This also creates a cache directory that does not exist yet; the boolean result is
        // ignored.
        storageDir.mkdirs();

        if (line.hasOption("z")) {
            File zipFile = new File(line.getOptionValue("z"));
            // A zip path that is not a readable file is skipped without any message.
            if (zipFile.isFile() && zipFile.canRead()) {
                // Example: id "com.example.plugin" and version "3" give
                // "com.example.plugin_3.zip".
                String resultName = pluginId + "_" + version + ".zip";
                File newLocation = new File(storageDir, resultName);

                System.out.println("Copying file : " + zipFile.getAbsolutePath() +
                        " to : " + newLocation.getAbsolutePath());
                IO.copy(zipFile, newLocation);
            }
        }

        Fetcher fetcher = new FetcherLocal(storageDir);
        AutomationPluginRuntimeMarshallEngine xmlEngine =
                AutomationPluginRuntimeMarshallEngine.getInstance();
        AutomationPluginRuntime runtime;
        try {
            runtime = new AutomationPluginRuntime(fetcher, xmlEngine);
        }
        catch (IOException e) {
            throw new RuntimeException("Cannot create PluginCommandRuntime!", e);
        }

        // A non-numeric version throws NumberFormatException here, after any zip has already been
        // copied.
        Long pluginVersion = Long.parseLong(line.getOptionValue("v"));
        String stepName = line.getOptionValue("s");
        File inputPropFile = new File(line.getOptionValue("ip"));
        File envPropFile = new File(line.getOptionValue("ep"));
        File outputPropFile = new File(line.getOptionValue("op"));
        File workingDirectory = new File(line.getOptionValue("w"));
        File outputLogFile = new File(line.getOptionValue("ol"));
        File errorLogFile = new File(line.getOptionValue("el"));

        // Each run gets a fresh random UUID for its StepExecutionInfo, plus an empty set and a
        // null argument.
        runtime.executeCommand(pluginId, pluginVersion, stepName,
                inputPropFile, envPropFile, outputPropFile, workingDirectory,
                outputLogFile, errorLogFile, new HashSet(), null, new StepExecutionInfo(UUID.randomUUID()));
    }

    private void checkRequiredOption(CommandLine line, String option) {
        if (!line.hasOption(option)) {
            // getOption looks the option up by its short name so the message can show the long
            // form.
            System.out.println("Option '--" + options.getOption(option).getLongOpt() +
                    "' is required!");
            System.out.println();
            printHelpAndExit(options, 1);
        }
    }

    private void printHelpAndExit(Options options, int exitCode) {
        HelpFormatter formatter = new HelpFormatter();
        formatter.printHelp("PluginCommandRuntimeCli", options);
        // The JVM ends here, so callers of this method never continue past it.
        System.exit(exitCode);
    }
}
