/*
 * Runs one named command from a versioned plugin as an external process and turns the plugin's
 * output into a properties file. The full executeCommand does the work, and the two shorter
 * overloads only supply defaults. It checks its arguments and reads the input and environment
 * properties files. It then fetches and locks the plugin's cache entry, loads plugin.xml, and
 * builds a chain of property scopes (input, then environment, then the process environment). That
 * chain resolves the command line, the environment and the input file before the process starts
 * through ShellHelper. After the process, a post-processing script fills in output properties,
 * which are written back to the output file along with a check for a 'Status' property. Any
 * failure writes a stack trace to the error log and releases the cache lock before the exception
 * is rethrown.
 */
package com.torrotix.air.plugin_command.runtime;

import com.torrotix.air.plugin_command.Arg;
import com.torrotix.air.plugin_command.AutomationPlugin;
import com.torrotix.air.plugin_command.Command;
import com.torrotix.air.plugin_command.CommandLine;
import com.torrotix.air.plugin_command.postprocess.PostProcessRuntime;
import com.torrotix.air.plugin_command.properties.PluginCommandProperty;
import com.torrotix.air.plugin_command.properties.PropertyResolver;
import com.torrotix.air.plugin_command.properties.PropertyValueMissingException;
import com.torrotix.air.plugin_command.properties.PropertyValueScope;
import com.torrotix.air.plugin_command.properties.RequiredPropertyValidator;
import com.torrotix.air.plugin_command.redaction.RedactingPrintStream;
import com.torrotix.air.plugin_command.validation.PluginCommandValidator;
import com.torrotix.commons.util.Check;
import com.torrotix.commons.util.IO;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.commons.util.WildcardToRegex;
import com.torrotix.commons.util.windows.CmdUtil;
import com.torrotix.commons.xml.marshall.MarshallingContext;
import com.torrotix.commons.xml.marshall.MarshallingEngine;
import com.torrotix.shell.impersonation.ImpersonationToken;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;

public class AutomationPluginRuntime {

    /**
     * Shared by every instance; only debug, trace and error messages from executeCommand and
     * loadPlugin go here.
     */
    private static final Logger logger = Logger.getLogger(AutomationPluginRuntime.class);

    // Plugin Command argument names
    final static String INPUT_PROPS_ARG = "PLUGIN_INPUT_PROPS";
    /**
     * Both names are added to the command property scope with the absolute paths of the input and
     * output properties files. Command-line arguments and property values can then refer to them
     * during resolution.
     */
    final static String OUTPUT_PROPS_ARG = "PLUGIN_OUTPUT_PROPS";

    /**
     * Wraps the fetcher given to the constructor; executeCommand gets plugin home directories and
     * locks from it, and preprocessCommandLineForOsSpecifics compares executables against its base
     * directory.
     */
    private final CacheManager cacheManager;
    private final MarshallingEngine marshallingEngine;
    /**
     * May be null, as with the two-argument constructor; when null, executeCommand leaves any
     * JAVA_OPTS environment property as it found it.
     */
    private final PluginJavaOpts opts;
    /**
     * When true, executeCommand writes a banner with plugin identity, command line, working
     * directory and resolved properties into the redacted output log before starting the process.
     */
    private boolean displayDetailsInOutput = false;

    /**
     * Both fetcher and marshalling engine must be non-null, while javaOptsFile may be null. The
     * fetcher is not kept directly but handed to a new CacheManager.
     */
    public AutomationPluginRuntime(Fetcher fetcher, MarshallingEngine marshallingEngine, PluginJavaOpts javaOptsFile) throws IOException {
        Check.nonNull(fetcher, "fetcher");
        Check.nonNull(marshallingEngine, "marshalling engine");

        this.cacheManager = new CacheManager(fetcher);
        this.opts = javaOptsFile;
        this.marshallingEngine = marshallingEngine;
    }

    /**
     * Same as the three-argument constructor with no Java options, so JAVA_OPTS handling is
     * skipped.
     */
    public AutomationPluginRuntime(Fetcher fetcher, MarshallingEngine marshallingEngine) throws IOException {
        Check.nonNull(fetcher, "fetcher");
        Check.nonNull(marshallingEngine, "marshalling engine");

        this.cacheManager = new CacheManager(fetcher);
        this.opts = null;
        this.marshallingEngine = marshallingEngine;
    }

    /**
     * Reads plugin.xml from the given directory, validates and transforms it into a DOM document,
     * then unmarshals the root element into whatever object the marshalling context holds. The
     * result is cast to AutomationPlugin, and executeCommand treats a null result as a load
     * failure.
     */
    private AutomationPlugin loadPlugin(File pluginHomeDirectory) throws Exception {
        logger.debug("AutomationPlugin home directory: " + pluginHomeDirectory.getPath());
        File configFile = new File(pluginHomeDirectory, "plugin.xml");
        PluginCommandValidator validator = new PluginCommandValidator();
        Document doc = validator.validateAndTransform(configFile);

        MarshallingContext context = new MarshallingContext();
        try {
            marshallingEngine.unmarshall(doc.getDocumentElement(), context);
        }
        catch (Exception e) {
            // Unmarshalling failures are wrapped unchecked; validation failures from
            // validateAndTransform propagate as thrown.
            throw new RuntimeException(e);
        }

        AutomationPlugin result = (AutomationPlugin) context.get();
        return result;
    }

    /**
     * Passes the same StepExecutionInfo that executeCommand hands to executeShellAndWait, so the
     * shell helper can identify the running process; executeCommand later checks info.isAborted()
     * to mark the result as cancelled.
     */
    public void abortCommand(StepExecutionInfo info) {
        ShellHelper.getInstance().abort(info);
    }

    /**
     * Convenience overload with no post-processing body, so the plugin's own post-processing
     * script runs, and with no property names exempt from resolution.
     */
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
            StepExecutionInfo info) throws Exception {
        executeCommand(pluginId, pluginVersion, commandName,
        inputPropFile, envPropFile, outputPropFile, workingDirectory,
        outputLogFile, errorLogFile, secureValues,
        new HashSet<String>(), impToken, info, null);
    }

    /**
     * Delegates with a null exempt-names set, which the full overload replaces with an empty set,
     * so every input property value is resolved.
     */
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
            StepExecutionInfo info,
            String postProcBody) throws Exception {
        executeCommand(pluginId, pluginVersion, commandName,
        inputPropFile, envPropFile, outputPropFile, workingDirectory,
        outputLogFile, errorLogFile, secureValues,
        null, impToken, info, postProcBody);
    }

    /**
     * @param  pluginId  the unique ID of the plugin (deployment code)
     * @param  commandName  the name of the command to run
     * @param  inputPropFile the file to which the input props should be written
     * @param  envPropFile the file from which environment props should be read
     * @param  outputPropFile  file to write output properties to
     * @param  workingDirectory the working directory in which the command should be executed
     * @param  outputLogFile the file to which output log should be written
     * @throws Exception
     */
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
            StepExecutionInfo info,
            String postProcBody) throws Exception {
        // Holds the locked cache entry; it is set back to null right after unlocking so the catch
        // block below unlocks only if the normal path has not.
        CacheEntry cacheEntry = null;
        try {
            // performs parameter validation and handles error cases
            if (pluginId == null) {
                logger.error("No pluginId was given to executeCommand().");
                throw new NullPointerException("No pluginId was give to executeCommand()");
            }
            if (pluginVersion == null) {
                logger.error("No pluginVersion was given to executeCommand().");
                throw new NullPointerException("No pluginVersion was give to executeCommand()");
            }
            if (commandName == null) {
                logger.error("No commandName was given to executeCommand().");
                throw new NullPointerException("No commandName was give to executeCommand()");
            }
            if (commandName.length() == 0) {
                logger.error("Empty commandName was given to executeCommand().");
                throw new NullPointerException("Empty commandName was give to executeCommand()");
            }
            if (inputPropFile == null) {
                logger.error("No inputPropsFile was given to executeCommand().");
                throw new NullPointerException("No inputPropsFile was give to executeCommand()");
            }
            if (envPropFile == null) {
                logger.error("No envPropsFile was given to executeCommand().");
                throw new NullPointerException("No envPropsFile was give to executeCommand()");
            }
            if (outputPropFile == null) {
                logger.error("No outputPropFile was given to executeCommand().");
                throw new NullPointerException("No outputPropFile was give to executeCommand()");
            }
            // Null means no input property keeps its unresolved value when the input file is
            // rewritten.
            if (propertyNamesToKeepEnvVarsIn == null) {
                propertyNamesToKeepEnvVarsIn = new HashSet<String>();
            }

            // ensure the output files are created, just in case
            outputLogFile.createNewFile();
            errorLogFile.createNewFile();

            // ensure the working directory and log file arguments are valid
            if (!workingDirectory.isDirectory()) {
                throw new IOException(
                    "Working directory '" + workingDirectory.getAbsolutePath() + "' could not be found.");
            }
            if (!outputLogFile.canWrite()) {
                throw new IOException(
                    "Log file '" + outputLogFile.getAbsolutePath() + "' is not writable.");
            }
            if (!errorLogFile.canWrite()) {
                throw new IOException(
                    "Log file '" + errorLogFile.getAbsolutePath() + "' is not writable.");
            }

            // creates an input property Properties object
            Properties inputProps = new Properties();
            InputStream inputPropsStream = null;
            try {
                inputPropsStream = new FileInputStream(inputPropFile);
                inputProps.load(inputPropsStream);
            }
            finally {
                IO.close(inputPropsStream);
            }
            PropertyValueScope commandPropertyScope = new PropertyValueScope(inputProps);

            // loads environment properties
            Properties envProps = new Properties();
            InputStream envPropsStream = null;
            try {
                envPropsStream = new FileInputStream(envPropFile);
                envProps.load(envPropsStream);
            }
            finally {
                IO.close(envPropsStream);
            }

            // Only an HTTP fetcher needs a server address: WEB_URL from the environment file wins,
            // AH_WEB_URL is the fallback, and if neither exists a null URL is passed to the
            // connection settings.
            Fetcher fetcher = cacheManager.getFetcher();
            if (fetcher instanceof FetcherHttp) {
                String webUrl = null;
                if (envProps.containsKey("WEB_URL")) {
                    webUrl = envProps.getProperty("WEB_URL");
                }
                else {
                    webUrl = envProps.getProperty("AH_WEB_URL");
                }

                HttpConnectionSettings httpConn = new HttpConnectionSettings(webUrl);
                ((FetcherHttp) fetcher).setHttpConnectionSettings(httpConn);
            }
            // Takes the plugin for this id and version from the cache; from here until the process
            // ends the entry stays locked, and both the success path and the catch block unlock
            // it.
            cacheEntry = cacheManager.getEntry(pluginId, pluginVersion);
            File pluginHomeDirectory = cacheEntry.getCacheBase();
            AutomationPlugin automationPlugin = loadPlugin(pluginHomeDirectory);
            if (automationPlugin == null) {
                throw new AutomationPluginRuntimeException(
                    "Could not load the Plugin from '" + pluginHomeDirectory + "'.");
            }

            // A plugin that loads but lacks the requested command fails here, before any file
            // permissions or environment are changed.
            if (!automationPlugin.hasCommand(commandName)) {
                // command with name not defined in plugin configuration
                throw new RuntimeException(
                    "Could not find Command '" + commandName + "' configured in" +
                        " AutomationPlugin '" + automationPlugin.getId() + "'.");
            }

            // Make sure that the props files exist and are writable.
            inputPropFile.createNewFile();
            // The files are opened to everyone for reading and writing so that a process started
            // under an impersonation token can still read the input and write the output
            // properties.
            ShellHelper.getInstance().chmodFile(inputPropFile, "a+rw");
            outputPropFile.createNewFile();
            ShellHelper.getInstance().chmodFile(outputPropFile, "a+rw");

            // PLUGIN_HOME points at the cached plugin directory, so environment values and
            // arguments can refer to plugin files through resolution.
            envProps.put("PLUGIN_HOME", pluginHomeDirectory.getAbsolutePath());

            // The encoding comes from the system.default.encoding JVM property and falls back to
            // UTF-8 when unset.
            String systemEncoding = System.getProperty("system.default.encoding", "UTF-8");
            envProps.put("DS_SYSTEM_ENCODING", systemEncoding);

            String agentHome = System.getenv().get("AGENT_HOME");
            if (agentHome != null) {
                envProps.put("AGENT_HOME", agentHome);
            }

            // A non-null option source either sets JAVA_OPTS or, when it returns null, removes any
            // JAVA_OPTS read from the environment file.
            if (opts != null) {
                String javaOpts = opts.getJavaOpts();
                if (javaOpts == null) {
                    envProps.remove("JAVA_OPTS");
                }
                else {
                    envProps.put("JAVA_OPTS", javaOpts);
                }
            }

            // JVM proxy settings are passed on only when non-empty; they also drive the fallback
            // codestation URL below.
            String proxyHost = System.getProperty("http.proxyHost");
            if (!StringUtil.isEmpty(proxyHost)) {
                envProps.put("PROXY_HOST", proxyHost);
            }

            String proxyPort = System.getProperty("http.proxyPort");
            if (!StringUtil.isEmpty(proxyPort)) {
                envProps.put("PROXY_PORT", proxyPort);
            }

            String codestationUrl = System.getProperty("codestation.url");
            boolean codestationUseProxy = Boolean.getBoolean("codestation.useProxy");

            if (codestationUrl == null
                    && !StringUtil.isEmpty(proxyHost)
                    && !StringUtil.isEmpty(proxyPort)) {
                boolean secure = Boolean.valueOf(System.getProperty("codestation.secure", "true"));

                try {
                    int port = Integer.parseInt(proxyPort);
                    port++;

                    String proto = "https";
                    if (!secure) {
                        proto = "http";
                    }

                    codestationUrl = proto + "://" + proxyHost + ":" + port;
                }
                catch (NumberFormatException e) {
                    // A non-numeric port is only logged, which leaves codestationUrl null so no
                    // CODESTATION_* properties are set.
                    logger.error("Cannot set codestation URL: cannot parse proxy port: " + proxyPort, e);
                }
            }

            if (codestationUrl != null) {
                envProps.put("CODESTATION_URL", codestationUrl);
                envProps.put("CODESTATION_USE_PROXY", String.valueOf(codestationUseProxy));
            }

            // Required properties are checked only against the input properties, since the command
            // scope has no parent yet.
            try {
                RequiredPropertyValidator requiredPropValidator = new RequiredPropertyValidator(
                    commandPropertyScope);
                requiredPropValidator.validate(automationPlugin.getRequiredProperties(commandName));
            }
            catch (PropertyValueMissingException e) {
                List<PluginCommandProperty> propsWithNoValue =
                    e.getListOfPluginPropertiesWithNoValues();
                Iterator<PluginCommandProperty> iterator = propsWithNoValue.iterator();

                // Names every missing property in the order the exception lists them; missing a
                // and b gives "...missing values: a, b".
                StringBuilder sb = new StringBuilder(
                    "Error executing Plugin Command. The following properties are required but have missing values: ");
                sb.append(iterator.next().getName());
                while (iterator.hasNext()) {
                    sb.append(", ").append(iterator.next().getName());
                }

                throw new AutomationPluginRuntimeException(sb.toString());
            }

            // define commandLine
            Command command = automationPlugin.getCommandByName(commandName);
            CommandLine commandLine = command.getCommand();

            // places environment variables into the environment properties
            for (String propertyWildcardString : command.getPropertyToEnvironmentList()) {
                Pattern p = WildcardToRegex.convert(propertyWildcardString);

                for (Map.Entry<Object, Object> entry : commandPropertyScope.getAllProperties().entrySet()) {
                    String key = (String) entry.getKey();

                    Matcher m = p.matcher(key);
                    if (m.matches()) {
                        String value = (String) entry.getValue();
                        envProps.put(key, value);
                    }
                }
            }

            // Resolution order is set up here: a lookup tries the input properties, then the
            // environment properties file with the additions above, then the JVM's process
            // environment.
            PropertyValueScope environmentPropertyScope = new PropertyValueScope(envProps);
            environmentPropertyScope.setParent(new PropertyValueScope(System.getenv()));

            commandPropertyScope.setParent(environmentPropertyScope);
            commandPropertyScope.put(INPUT_PROPS_ARG, inputPropFile.getAbsolutePath());
            commandPropertyScope.put(OUTPUT_PROPS_ARG, outputPropFile.getAbsolutePath());
            // Every later resolve call goes through this resolver, so values set after this point
            // in the scopes are visible to it.
            PropertyResolver resolver = new PropertyResolver(commandPropertyScope);

            // produces means for resolving envProps and commandProps
            Properties resolvedEnvProps = new Properties();
            // Both keys and values of the environment properties are resolved, so a placeholder in
            // a key also becomes a concrete name in the environment given to the process.
            for (Map.Entry<Object, Object> entry : envProps.entrySet()) {
                String key = (String) entry.getKey();
                String value = (String) entry.getValue();

                key = resolver.resolve(key);
                value = resolver.resolve(value);

                resolvedEnvProps.setProperty(key, value);
            }

            // processes command line, converts arguments, and resolves props
            List<String> commandArgsList = new ArrayList<String>();
            logger.debug("Resolving using these values:\n" + commandPropertyScope.toString());
            // The program is resolved like a VALUE argument, while each argument goes through
            // resolveCommandLineArg so FILE and PATH arguments become absolute paths.
            commandArgsList.add(resolver.resolve(commandLine.getProgram()));
            for (Arg arg : commandLine.getArgs()) {
                commandArgsList.add(resolveCommandLineArg(arg, resolver, pluginHomeDirectory));
            }

            // saves resolved command properties to a temporary props file to be passed to the process
            Properties resolvedCommandProperties = new Properties();
            // These are the command scope's own properties, meaning the loaded input properties
            // plus the two file-path entries added above, without parent scopes.
            Properties commandProperties = commandPropertyScope.getCurrentProperties();
            for (Map.Entry<Object, Object> entry : commandProperties.entrySet()) {
                String key = (String) entry.getKey();
                String value = (String) entry.getValue();

                // Exempt keys keep their raw text, for example a value holding a placeholder that
                // the process itself must expand; all other values are resolved before being
                // stored.
                if (!propertyNamesToKeepEnvVarsIn.contains(key)) {
                    value = resolver.resolve(value);

                    resolvedCommandProperties.setProperty(key, value);
                }
                else {
                    resolvedCommandProperties.setProperty(key, value);
                }
            }
            // Replaces the original input file with the resolved properties. Write errors are
            // reported and stop the command from running.
            OutputStream inputPropertiesStream = null;
            // The input file now holds resolved values, so the process reads concrete values
            // rather than placeholders.
            try {
                inputPropertiesStream = new FileOutputStream(inputPropFile);
                resolvedCommandProperties.store(inputPropertiesStream, "Resolved Props");
            }
            catch (Exception e) {
                throw new IOException(
                    "Could not write resolved input properties to '" + inputPropFile.getAbsolutePath() + "'.", e);
            }
            finally {
                IO.close(inputPropertiesStream);
            }

            Properties outputProperties = new Properties();

            PrintStream redactingOutputPrinter = null;

            try {
                // executes the command
                OutputStream outputLogStream = new FileOutputStream(outputLogFile);
                // Output goes to the log as UTF-8 with autoflush. The redacting wrapper filters
                // the secure values from everything written through it: process stdout, stderr,
                // the details banner and the post-processing output.
                PrintStream outputPrintStream = new PrintStream(outputLogStream, true, IO.utf8().toString());
                redactingOutputPrinter = new RedactingPrintStream(outputPrintStream, secureValues);

                // This runs before the banner, so the banner shows the command line after any
                // Windows cmd wrapping, and an on-Unix chmod runs before the real process starts.
                preprocessCommandLineForOsSpecifics(
                    redactingOutputPrinter, redactingOutputPrinter, resolvedEnvProps, commandArgsList, workingDirectory, impToken);

                if (displayDetailsInOutput) {
                    redactingOutputPrinter.println("================================================================================");
                    redactingOutputPrinter.println("plugin: " + automationPlugin.getName() + ", id: " + automationPlugin.getId() + ", " +
                            "version: " + automationPlugin.getVersion());
                    redactingOutputPrinter.println("plugin command: " + commandLineToString(commandArgsList));
                    redactingOutputPrinter.println("working directory: " + workingDirectory.getCanonicalPath());
                    redactingOutputPrinter.println("properties:\n" + propsToString(resolvedCommandProperties));
                    redactingOutputPrinter.println("environment:\n" + propsToString(resolvedEnvProps));
                    redactingOutputPrinter.println("================================================================================");
                }

                // The same redacting stream takes both stdout and stderr, so the error log file
                // only receives runtime errors written further down.
                Process externalProc = ShellHelper.getInstance()
                    .executeShellAndWait(redactingOutputPrinter, redactingOutputPrinter, resolvedEnvProps,
                        commandArgsList, workingDirectory, impToken, info);

                // Unlocking right after the process ends frees the cache entry before
                // post-processing; setting the field to null stops the catch block from unlocking
                // it again.
                cacheEntry.unlock();
                cacheEntry = null;
                // reads and loads output properties
                InputStream outputPropertiesStream = null;
                // A process that deleted or never wrote the output file still leads to
                // post-processing, just with empty output properties.
                if (outputPropFile.canRead()) {
                    try {
                        outputPropertiesStream = new FileInputStream(outputPropFile);
                        outputProperties.load(outputPropertiesStream);
                    }
                    finally {
                        IO.close(outputPropertiesStream);
                    }
                }

                // With no Process returned the exit code is recorded as 1; otherwise it is the
                // real exit value, stored as a string so post-processing and the output file can
                // read it.
                int exitValue = 1;
                if (externalProc != null) {
                    exitValue = externalProc.exitValue();
                }

                outputProperties.setProperty("exitCode", String.valueOf(exitValue));

                // Run Post Processing
                {
                    boolean defaultPostScript = false;
                    // An empty or missing body falls back to the plugin's script for this command,
                    // and only a caller-supplied body gets the console banner in the log.
                    if ((postProcBody == null) || (postProcBody.length() == 0)) {
                        defaultPostScript = true;
                        postProcBody = automationPlugin.getPostProcessingScript(commandName);
                    }

                    ByteArrayOutputStream postOutputStream = null;
                    try {
                        postOutputStream = new ByteArrayOutputStream();

                        if (!defaultPostScript) {
                            String consoleMsg = String.format(
                                "%n" + "================================================================================%n");
                            consoleMsg += String.format(
                                "Post Processing Script Execution Console Output:%n%n");
                            postOutputStream.write(consoleMsg.getBytes());
                        }

                        // The script sees the output log file and the output properties, and may
                        // change those properties, including setting Status. Its console output is
                        // buffered and then written through the redacting stream.
                        PostProcessRuntime.evaluate(
                            outputLogFile, outputProperties, postProcBody, postOutputStream);

                        redactingOutputPrinter.write(
                            postOutputStream.toByteArray());
                    }
                    finally {
                        IO.close(postOutputStream);
                    }
                }

            }
            finally {
                // Closing the redacting stream also closes the log file stream under it; this runs
                // even when post-processing throws.
                IO.close(redactingOutputPrinter);
            }

            // Locks info, the object abort handling also uses, so a cancellation replaces whatever
            // Status the plugin or script set.
            synchronized (info) {
                if (info.isAborted()) {
                    outputProperties.setProperty("Status", "PLUGIN_TASK_CANCELLED");
                }
            }

            logger.trace("OutputProps : ");
            // Logs the runtime class of each key and value, which helps when a post-processing
            // script has put non-string objects into the properties.
            for (Map.Entry<Object, Object> ent : outputProperties.entrySet()) {
                logger.trace(ent.getKey().getClass().getName() + " : " + ent.getKey() + " = " + ent.getValue().getClass().getName() + " : " + ent.getValue());
            }

            if (outputPropFile.canWrite()) {
                logger.trace("outputProperties:\n" + outputProperties.toString());

                OutputStream outPropStream = null;
                try {
                    // Every key and value is turned into a string with toString before storing,
                    // since Properties.store handles only string entries; values a script set as
                    // other objects are written in text form.
                    Properties safeOutputProperties = new Properties();
                    for (Map.Entry<Object, Object> entry : outputProperties.entrySet()) {
                        Object entryKey = entry.getKey();
                        Object entryValue = entry.getValue();
                        if (entryKey != null && entryValue != null) {
                            String stringKey = entryKey.toString();
                            String stringValue = entryValue.toString();
                            safeOutputProperties.setProperty(stringKey, stringValue);
                        }
                        else {
                            logger.error(
                                "Encountered a null property key or value: " + entryKey + "=" + entryValue);
                        }
                    }

                    outPropStream = new FileOutputStream(outputPropFile);
                    safeOutputProperties.store(outPropStream, "After Post Process");
                }
                finally {
                    IO.close(outPropStream);
                }
            }

            // check for presence of a 'Status' property
            if (!outputProperties.containsKey("Status")) {
                logger.trace("Property 'Status' not returned by plugin task.");

                PrintStream errStream = null;
                try {
                    OutputStream errLogStream = new FileOutputStream(errorLogFile);
                    errStream = new PrintStream(errLogStream);

                    errStream.println(
                        "Error: Property 'Status' not returned by plugin task. Execution result status indeterminate. Failing task...");
                    errStream.println(
                        "    ***NOTE*** If you are using a Post-Process script you must set the 'Status' output property ***NOTE***");
                    errStream.flush();
                }
                catch (Exception ex) {
                    // non-fatal
                    logger.error("Could not write error to error log!");
                }
                finally {
                    IO.close(errStream);
                }
            }
        }
        catch (Exception e) {
            // The stack trace replaces the error log's contents; failing to write it is only
            // logged so the original exception is still the one rethrown.
            PrintStream errStream = null;
            try {
                OutputStream errorLogStream = new FileOutputStream(errorLogFile);
                errStream = new PrintStream(errorLogStream);
                e.printStackTrace(errStream);
            }
            catch (Exception ex) {
                logger.error("Could not write exception to error log!");
            }
            finally {
                IO.close(errStream);
            }

            // This runs only if the entry was locked and the normal path had not unlocked it yet.
            if (cacheEntry != null) {
                cacheEntry.unlock();
            }

            // re-throws the exception
            throw e;
        }
    }

    /**
     * Chooses the conversion by argument type: VALUE is only resolved, FILE becomes one absolute
     * path, PATH becomes a list of absolute paths. Any other type throws.
     */
    protected String resolveCommandLineArg(Arg arg, PropertyResolver resolver, File pluginHome)
            throws Exception {
        String value = arg.getValue();

        String result;
        switch (arg.getType()) {
            case VALUE:
                result = resolver.resolve(arg.getValue());
                break;
            case FILE:
                result = convertFileArg(value, resolver, pluginHome);
                break;

            case PATH:
                result = convertPathArg(value, resolver, pluginHome);
                break;

            default:
                throw new Exception("Did not recognize command argument type '" + arg.getType() + "'.");
        }

        return result;
    }

    /**
     * After resolution both slash kinds become the platform separator, and relative paths are
     * taken from the plugin home. On Unix, bin\run.sh becomes <pluginHome>/bin/run.sh, while an
     * absolute value is only normalized.
     */
    protected String convertFileArg(String fileValue, PropertyResolver resolver, File pluginHome) {
        fileValue = resolver.resolve(fileValue);

        fileValue = fileValue
                .replace('\\', File.separatorChar)
                .replace('/', File.separatorChar);
        File file = new File(fileValue);
        if (!file.isAbsolute()) {
            file = new File(pluginHome, fileValue);
        }

        return file.getAbsolutePath();
    }

    /**
     * Splits on any run of ':' or ';' whatever the platform, drops empty pieces and duplicates
     * while keeping first-seen order, and makes each piece absolute through convertFileArg. The
     * result is joined with the platform path separator.
     */
    protected String convertPathArg(String pathValue, PropertyResolver resolver, File pluginHome) {
        pathValue = resolver.resolve(pathValue);

        Set<String> paths = new LinkedHashSet<String>();

        // Windows is detected by its ';' path separator, the only platform where a single letter
        // before a colon is rejoined as a drive.
        boolean isDOS = (File.pathSeparatorChar == ';');
        String [] parts = pathValue.split("[:;]+");
        for (int i = 0; i < parts.length; i++) {
            String part = parts[i];
            if (part == null || part.length() == 0) { continue; }

            // A single-letter piece followed by one starting with a slash is a drive prefix. For
            // example, C:\tools;lib splits into C, \tools and lib, and the first two are rejoined
            // as C:\tools.
            if (isDOS && part.length() == 1 && Character.isLetter(part.charAt(0))
                    && parts.length > i + 1) {
                String nextToken = parts[i + 1];
                if (nextToken.startsWith("\\") || nextToken.startsWith("/")) {
                    // presume that this is Windows drive letter
                    i++;
                    part = part + ":" + nextToken;
                }
            }

            paths.add(part);
        }

        String[] result = paths.toArray(new String [0]);
        for (int i = 0; i < result.length; i++) {
            result[i] = convertFileArg(result[i], resolver, pluginHome);
        }

        return StringUtil.join(result, File.pathSeparator);
    }

    /**
     * Changes the command line in place, so the caller's list is the one later shown and executed.
     * Neither branch applies on other operating systems.
     */
    protected void preprocessCommandLineForOsSpecifics(
            OutputStream outputLogStream, OutputStream errorLogStream,
            Properties resolvedEnvProps, List<String> commandLine, File workingDirectory, ImpersonationToken impToken)
            throws Exception {
        String executable = commandLine.get(0);

        // Only executables inside the plugin cache are made executable, because cached plugin
        // files may lack the execute bit; a path that is not a regular file is left alone.
        if ("unix".equals(ShellHelper.getInstance().getOs())
                && executable.startsWith(cacheManager.getBaseDir().getPath())) {
            // make an executable from the plugin cache runnable
            File execFile = new File(executable);
            if (execFile.isFile()) {
                List<String> chmodCommand = new LinkedList<String>();
                chmodCommand.add("chmod");
                chmodCommand.add("a+x");
                chmodCommand.add(executable);

                ShellHelper.getInstance()
                    .executeShellAndWait(
                        outputLogStream, errorLogStream, resolvedEnvProps,
                        chmodCommand, workingDirectory, impToken, new StepExecutionInfo(UUID.randomUUID()));
            }
        }

        if ("windows".equals(ShellHelper.getInstance().getOs())) {
            // wrap command line in a cmd
            String newCommand = CmdUtil.buildCommand(commandLine);
            commandLine.clear();

            commandLine.add("cmd");
            commandLine.add("/C");
            commandLine.add(newCommand);
        }
    }

    /**
     * Wraps each argument in single quotes and separates them by spaces, for display only; the
     * list run,a b gives 'run' 'a b'.
     */
    private String commandLineToString(List<String> commandLine) {
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (String arg : commandLine) {
            if (!first) {
                sb.append(" ");
            }
            first = false;

            sb.append("'" + arg + "'");
        }

        return sb.toString();
    }

    /**
     * Sorts names by string order and prints one name=value per line, each indented by two spaces;
     * b=2 and a=1 give "  a=1" then "  b=2". Values are looked up by the string form of each key.
     */
    private String propsToString(Properties properties) {
        List<String> envPropNames = new ArrayList<String>();
        for (Object key : properties.keySet()) {
            envPropNames.add(String.valueOf(key));
        }

        Collections.sort(envPropNames);

        boolean first = true;
        StringBuilder sb = new StringBuilder();
        for (String envPropName : envPropNames) {
            if (!first) {
                sb.append("\n");
            }
            sb.append("  ");

            first = false;
            sb.append(envPropName).append("=").append(properties.get(envPropName));
        }

        return sb.toString();
    }

    public boolean isDisplayDetailsInOutput() {
        return displayDetailsInOutput;
    }

    /**
     * Affects only later executeCommand calls; the flag is read when the output log is opened.
     */
    public void setDisplayDetailsInOutput(boolean displayDetailsInOutput) {
        this.displayDetailsInOutput = displayDetailsInOutput;
    }
}
