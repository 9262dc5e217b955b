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
import com.torrotix.commons.xml.marshall.MarshallingContext;
import com.torrotix.commons.xml.marshall.MarshallingEngine;
import com.torrotix.shell.impersonation.ImpersonationToken;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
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

/**
 * This represents the CLI runtime for executing Commands from a Plugin.
 * Provides functionality to lookup, validate, & execute jobs based
 * on the arguments provided.
 */
public class AutomationPluginRuntime {

    /* Class Constants */

    private final static Logger logger
        = Logger.getLogger(AutomationPluginRuntime.class);

    /* Class Attributes */

    static final String INPUT_PROPS_ARG = "PLUGIN_INPUT_PROPS";
    /**
     * Both names are put into the command property scope with the absolute paths of the input and
     * output property files, so a command line can reference them like any other property.
     */
    static final String OUTPUT_PROPS_ARG = "PLUGIN_OUTPUT_PROPS";

    private final CacheManager cacheManager;

    private final MarshallingEngine marshallingEngine;

    /* Public Methods */

    public AutomationPluginRuntime(Fetcher fetcher, MarshallingEngine marshallingEngine)
        throws IOException {

        // The CacheManager constructor scans the fetcher's base directory and skips a malformed
        // plugin directory name with a warning.
        Check.nonNull(fetcher, "fetcher");
        Check.nonNull(marshallingEngine, "marshalling engine");

        this.cacheManager = new CacheManager(fetcher);
        this.marshallingEngine = marshallingEngine;
    }

    /* Utility Methods */

    /**
     * Loads and returns the AutomationPlugin configuration that is found 
     * in the passed-in plugin's home directory. The plugin.xml contained 
     * inside of this directory is parsed as 
     * the AutomationPlugin configuration.
     * @param pluginHomeDirectory File reference to the plugin's home directory.
     * @return AutomationPlugin
     */
    private AutomationPlugin loadPlugin(File pluginHomeDirectory) throws Exception {
        // plugin.xml is validated and transformed before unmarshalling. Unmarshalling errors are
        // rethrown wrapped in RuntimeException.
        logger.debug("AutomationPlugin home directory: "
            + (pluginHomeDirectory.getPath()));

        // Validate plugin.xml file
        File configFile = new File(pluginHomeDirectory, "plugin.xml");

        PluginCommandValidator validator = new PluginCommandValidator();
        Document doc = validator.validateAndTransform(configFile);

        // Unmarshall the AutomationPlugin
        MarshallingContext context = new MarshallingContext();
        try {
            marshallingEngine.unmarshall(doc.getDocumentElement(), context);
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
        // This can be null, and executeCommand checks for that.
        AutomationPlugin result = (AutomationPlugin) context.get();
        return result;
    }

    /**
     * Pass the same StepExecutionInfo that was given to executeCommand. After post-processing,
     * executeCommand reads info.isAborted() to mark the step cancelled.
     */
    public void abortCommand(StepExecutionInfo info) {
        ShellHelper.getInstance().abort(info);
    }

    public void executeCommand(String pluginId, Long pluginVersion, 
            String commandName, File inputPropFile, File envPropFile,
            File outputPropFile, File workingDirectory, File outputLogFile, 
            File errorLogFile, Set<String> secureValues, ImpersonationToken impToken, 
            StepExecutionInfo info) throws Exception {
        
        // A null postProcBody means the post-processing script from plugin.xml is used.
        executeCommand(pluginId, pluginVersion, commandName,
            inputPropFile, envPropFile, outputPropFile,
            workingDirectory, outputLogFile, errorLogFile,
            secureValues, impToken, info, null);
    }
    
    /**
     * Handles execution for the Plugin Command Runtime by calling
     * each major function (validate, execute, post certain properties
     * back) for an individual Plugin Command as specified by
     * the passed in parameters.
     */
    public void executeCommand(String pluginId, Long pluginVersion, 
            String commandName, File inputPropFile, File envPropFile, 
            File outputPropFile, File workingDirectory, File outputLogFile, 
            File errorLogFile, Set<String> secureValues, ImpersonationToken impToken,
            StepExecutionInfo info, String postProcBody)
                throws Exception {
        
        // Any exception from here on has its stack trace written to errorLogFile, replacing its
        // contents, and is then rethrown unchanged.
        CacheEntry cacheEntry = null;
        try {
            if (null == pluginId) {
                logger.error("No pluginId was given to executeCommand().");
                throw new NullPointerException("No pluginId was give"
                    + " to executeCommand()");
            }
    
            if (null == pluginVersion) {
                logger.error("No pluginVersion was given to executeCommand().");
                throw new NullPointerException("No pluginVersion was give"
                    + " to executeCommand()");
            }
    
            if (null == commandName) {
                logger.error("No commandName was given to executeCommand().");
                throw new NullPointerException("No commandName was give"
                    + " to executeCommand()");
            }
            
            // An empty name is rejected the same way as a null one, with NullPointerException.
            if (commandName.length() == 0) {
                logger.error("Empty commandName was given to executeCommand().");
                throw new NullPointerException("Empty commandName was give"
                    + " to executeCommand()");
            }
    
            if (null == inputPropFile) {
                logger.error("No inputPropsFile was given to executeCommand().");
                throw new NullPointerException("No inputPropsFile was give"
                    + " to executeCommand()");
            }
    
            if (null == envPropFile) {
                logger.error("No envPropsFile was given to executeCommand().");
                throw new NullPointerException("No envPropsFile was give"
                    + " to executeCommand()");
            }
    
            if (null == outputPropFile) {
                logger.error("No outputPropFile was given to executeCommand().");
                throw new NullPointerException("No outputPropFile was give"
                    + " to executeCommand()");
            }
    
            // Create log files.
            outputLogFile.createNewFile();
            errorLogFile.createNewFile();
    
            // Check to make sure all important objects are in place.
            if (!workingDirectory.isDirectory()) {
                throw new IOException("Working directory '"
                    + workingDirectory.getAbsolutePath() + "' could not be found.");
            }
    
            // canWrite is false for a file that does not exist, which is why both log files are
            // created before these checks.
            if (!outputLogFile.canWrite()) {
                throw new IOException("Log file '"
                    + outputLogFile.getAbsolutePath() + "' is not writable.");
            }
    
            if (!errorLogFile.canWrite()) {
                throw new IOException("Log file '"
                    + errorLogFile.getAbsolutePath() + "' is not writable.");
            }
    
            // Pull in the input properties.
            Properties inputProps = new Properties();
            InputStream inputPropsStream = null;
            try {
                inputPropsStream = new FileInputStream(inputPropFile);
                inputProps.load(inputPropsStream);
            }
            finally {
                IO.close(inputPropsStream);
            }
            
            //this is the scope that we'll perform property value lookups against
            PropertyValueScope commandPropertyScope = new PropertyValueScope(inputProps);
    
            // Load up the environment properties that should already exist in the
            // file at envPropFile.
            Properties envProps = new Properties();
            InputStream envPropsStream = null;
            try {
                envPropsStream = new FileInputStream(envPropFile);
                envProps.load(envPropsStream);
            }
            finally {
                IO.close(envPropsStream);
            }
    
            //HTTP fetchers prefer WEB_URL and fall back to AH_WEB_URL
            Fetcher fetcher = cacheManager.getFetcher();
            // This must run before getEntry, which asks the fetcher for the hash and may download.
            // containsKey decides, so a present but empty WEB_URL still wins over AH_WEB_URL. With
            // neither key present, the settings get a null URL.
            if (fetcher instanceof FetcherHttp) {
                String webUrl = null;
                if (envProps.containsKey("WEB_URL")) {
                    webUrl = envProps.getProperty("WEB_URL");
                } else {
                    webUrl = envProps.getProperty("AH_WEB_URL");
                }
                HttpConnectionSettings httpConn 
                    = new HttpConnectionSettings(webUrl);
                ((FetcherHttp)fetcher).setHttpConnectionSettings(httpConn);
            }
            
            // Load up the AutomationPlugin.
            cacheEntry = cacheManager.getEntry(pluginId, pluginVersion);
            // getEntry returns the entry read-locked. This keeps the payload directory marked in
            // use until cacheEntry.unlock() after the process finishes.
            File pluginHomeDirectory = cacheEntry.getCacheBase();
            AutomationPlugin automationPlugin = loadPlugin(pluginHomeDirectory);
            if (null == automationPlugin) {
                throw new AutomationPluginRuntimeException("Could not load"
                    + " the Plugin from '"
                    + pluginHomeDirectory + "'.");
            }
            
            // Load the Command that we want to execute.
            // Note: We don't check to see if the command knows about all
            // of the required properties, because this is just for execution.
            // Validation will ensure that it has all the properties
            // it needs.
            if (false == automationPlugin.hasCommand(commandName)) {
                throw new RuntimeException(
                        "Could not find Command '"
                        + commandName
                        + "' configured in "
                        + "AutomationPlugin '"
                        + automationPlugin.getId() + "'.");
            }
    
            // Make sure the input and output property files exist.
            inputPropFile.createNewFile();
            outputPropFile.createNewFile();
    
            //
            // Add the plugin home and proxy settings to the
            // environment properties.
            //
            envProps.put("PLUGIN_HOME", pluginHomeDirectory.getAbsolutePath());
            // Proxy values come from this JVM's system properties and are added only when
            // non-empty.
            String proxyHost = System.getProperty("http.proxyHost");
            if (!StringUtil.isEmpty(proxyHost)) {
                envProps.put("PROXY_HOST", proxyHost);
            }
            String proxyPort = System.getProperty("http.proxyPort");
            if (!StringUtil.isEmpty(proxyPort)) {
                envProps.put("PROXY_PORT", proxyPort);
            }
    
    
            PropertyValueScope environmentPropertyScope = new PropertyValueScope(envProps);
    
            // Make sure that all required properties are present.
            // We want to make sure that all of the props have values
            // before we try to substitute them into the command, and so forth.
            try {
                // This runs before commandPropertyScope gets its environment parent, so only input
                // properties can satisfy a required property.
                RequiredPropertyValidator requiredPropValidator = new RequiredPropertyValidator(commandPropertyScope);
                requiredPropValidator.validate(automationPlugin
                    .getRequiredProperties(commandName));
            }
            catch (PropertyValueMissingException e) {
                // The message lists the names comma-separated, e.g. "...missing values: a, b".
                List<PluginCommandProperty> propsWithNoValue = e
                    .getListOfPluginPropertiesWithNoValues();
                Iterator<PluginCommandProperty> iterator = propsWithNoValue
                    .iterator();
                StringBuilder sb = new StringBuilder(
                    "Error executing Plugin Command. The"
                        + " following properties are required but have missing values: ");
                sb.append(iterator.next().getName());
                while (iterator.hasNext()) {
                    sb.append(", ").append(iterator.next().getName());
                }
                throw new AutomationPluginRuntimeException(sb
                    .toString());
            }
    
            //
            // Create the command, replacing variables where necessary.
            //
    
            // Now we build the command itself by replacing the variables
            // with values from the properties.
            Command command = automationPlugin.getCommandByName(commandName);
            
            // Pull out the CommandLine from the Command instance.
            CommandLine commandLine = command.getCommand();
    
            //Now move properties over to the environment in the appropriate quantity
            environmentPropertyScope.setParent(new PropertyValueScope(System.getenv()));
            // Each pattern must match a whole input property name. A name matched by several
            // patterns is simply put again with the same value.
            for (String propertyWildcardString : command.getPropertyToEnvironmentList()) {
                
                Pattern p = WildcardToRegex.convert(propertyWildcardString);
                
                for (Map.Entry<Object, Object> entry
                        : commandPropertyScope.getAllProperties().entrySet()) {
                    String key = (String) entry.getKey();
                    Matcher m = p.matcher(key);
                    if (m.matches()) {
                        String value = (String) entry.getValue();
                        environmentPropertyScope.put(key, value);
                    }
                }
            }
            
            // Update the commandPropertyScope so that it can also resolve
            // constants in the environmentPropertyScope
            commandPropertyScope.setParent(environmentPropertyScope);
    
            // Add the paths of the input/output property files so they
            // can be resolved like any other property.
            commandPropertyScope.put(INPUT_PROPS_ARG, inputPropFile
                .getAbsolutePath());
            // These are put directly into the command scope, so they are also written into the
            // input property file below.
            commandPropertyScope.put(OUTPUT_PROPS_ARG, outputPropFile
                .getAbsolutePath());
            
            PropertyResolver resolver = new PropertyResolver(commandPropertyScope);
                
            // Replace envProps with Resolved properties so that the resolving
            // of variables into the commandlines is not done multiple times.
            Properties resolvedEnvProps = new Properties();
            // Keys are resolved as well as values. If two keys resolve to the same name, the one
            // iterated last wins, and Properties gives no iteration order.
            for (Map.Entry<Object, Object> entry : envProps.entrySet()) {
                String key = (String)entry.getKey();
                String value = (String)entry.getValue();
                key = resolver.resolve(key);
                value = resolver.resolve(value);
                resolvedEnvProps.setProperty(key, value);
            }
            
            // Now resolve the arguments.
            List<String> commandArgsList = new ArrayList<String>();
            
            //while we're resolving these values, log the property names
            logger.debug("Resolving using these properties:\n"
                    + commandPropertyScope.getAllProperties().keySet());
            
            // The program is always resolved. Arguments are resolved according to their type.
            commandArgsList.add(resolver.resolve(commandLine.getProgram()));
            for (Arg arg : commandLine.getArgs()) {
                commandArgsList.add(resolveCommandLineArg(arg, resolver, pluginHomeDirectory));
            }
            
            // The command reads the input property file itself, so it is rewritten with
            // substituted values. A failure while writing stops execution.
            Properties resolvedCommandProperties = new Properties();
            Properties commandProperties = commandPropertyScope.getAllProperties();
            for (Map.Entry<Object, Object> entry : commandProperties.entrySet()) {
                resolvedCommandProperties.put(
                    (String) entry.getKey(), resolver.resolve((String) entry.getValue()));
            }
            
            // Write the resolved properties back to the input properties file.
            OutputStream inputPropFileOutputStream = null;
            try {
                inputPropFileOutputStream = new FileOutputStream(inputPropFile);
                resolvedCommandProperties.store(inputPropFileOutputStream, "Resolved Props");
            } catch (Exception e) {
                throw e;
            } finally {
                IO.close(inputPropFileOutputStream);
            }
            
            OutputStream outputLogStream = new FileOutputStream(outputLogFile);
            PrintStream outputPrintStream = new PrintStream(outputLogStream, true);
            
            // The process's stdout and stderr both go to the output log, with secure values
            // masked. errorLogFile only ever receives runtime exceptions.
            RedactingPrintStream redactingOutputPrinter 
                = new RedactingPrintStream(outputPrintStream, secureValues);
            
            Process externalProc = null;
            try {
                //
                // Perform any OS specific preparation of the command line.
                //
                preprocessCommandLineForOsSpecifics(redactingOutputPrinter,
                    redactingOutputPrinter, resolvedEnvProps, commandArgsList,
                    workingDirectory, impToken);
        
                //
                // Execute the ShellCommand.
                //
                externalProc = ShellHelper.getInstance().executeShellAndWait(
                    redactingOutputPrinter, redactingOutputPrinter,
                    resolvedEnvProps, commandArgsList, workingDirectory, impToken,
                    info);
            } catch (Exception e) {
                redactingOutputPrinter.close();
                throw e;
            }
    
            // The log must be closed before post-processing reads outputLogFile.
            redactingOutputPrinter.close();
            
            //unlock from fetching
            cacheEntry.unlock();
            cacheEntry = null;
    
            // Load any properties the command wrote to the outputPropFile.
            Properties outputProperties = new Properties();
            // If the command removed the file, post-processing starts from empty properties.
            if (outputPropFile.canRead()) {
                InputStream outputPropertiesStream = null;
                try {
                    outputPropertiesStream = new FileInputStream(outputPropFile);
                    outputProperties.load(outputPropertiesStream);
                } 
                finally {
                    IO.close(outputPropertiesStream);
                }
                outputPropertiesStream.close();
            }
            
            // Add the exit code to the properties.
            int exitValue = 1;
            // When no Process comes back, exitCode is reported as 1.
            if (externalProc != null) {
                exitValue = externalProc.exitValue();
            }
            outputProperties.setProperty("exitCode", String.valueOf(exitValue));
            
            //pull post processing script from Plugin XML if not overridden
            if (postProcBody == null || postProcBody.length() == 0) {
                // An override is used only when it is non-empty.
                postProcBody = automationPlugin.getPostProcessingScript(commandName);
            }
            
            // run the post processing script against the output log and properties
            PostProcessRuntime.evaluate(outputLogFile, outputProperties, 
                postProcBody, System.out);
            
            // This is checked after the script runs, so a cancelled step reports
            // PLUGIN_TASK_CANCELLED whatever Status the script set.
            synchronized (info) {
                if (info.isAborted()) {
                    outputProperties.setProperty("Status", "PLUGIN_TASK_CANCELLED");
                }
            }
            
            //print properties to the log in case the post proc script messed it up.
            logger.trace("OutputProps : ");
            // The script can put non-String keys or values into the properties, and
            // Properties.store would then throw ClassCastException. Logging the classes shows when
            // that happens.
            for (Map.Entry<Object, Object> ent : outputProperties.entrySet()) {
                logger.trace(ent.getKey().getClass().getName() + " : " + ent.getKey()
                    + " = " + ent.getValue().getClass().getName() + " : " + ent.getValue());
            }
    
            // Write the output properties back to the file.
            if (outputPropFile.canWrite()) {
                logger.trace("outputProperties:\n"
                        + outputProperties.toString());
                
                OutputStream outPropStream = null;
                try {
                    outPropStream = new FileOutputStream(outputPropFile);
                    outputProperties.store(outPropStream, "After Post Process");
                }
                finally {
                    IO.close(outPropStream);
                }
            }
            
        }
        catch (Exception e) {
            // A failure to write the error log is only logged. The original exception is still
            // what gets thrown.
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
            if (cacheEntry != null) {
                cacheEntry.unlock();
            }
            throw e;
        }
    }
    
    /**
     * VALUE arguments are only resolved, while FILE and PATH values are also made absolute under
     * the plugin home.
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
                throw new Exception("Did not recognize command argument type '" 
                    + arg.getType() + "'.");
        }
        return result;
    }
    
    /**
     * Both slash kinds become the platform separator before the absolute check. On Unix,
     * "lib\x.jar" becomes <pluginHome>/lib/x.jar. The path is absolute but not canonical, so ".."
     * segments remain.
     */
    protected String convertFileArg(String fileValue, PropertyResolver resolver, 
            File pluginHome) {
        fileValue = resolver.resolve(fileValue);
        fileValue = fileValue.replace('\\', File.separatorChar)
            .replace('/', File.separatorChar);
        
        File file = new File(fileValue);
        
        // If the file is a relative path then prepend with the plugin home
        // directory.
        if (!file.isAbsolute()) {
            file = new File(pluginHome, fileValue);
        }
        
        return file.getAbsolutePath();
    }
    
    /**
     * On Windows, "C:\a;lib;;lib" splits into [C, \a, lib, lib] and yields
     * "C:\a;<pluginHome>\lib". On Unix ':' and ';' both separate, so "a:b;c" gives three entries.
     * Duplicates are removed before conversion, so "lib" and "./lib" both survive.
     */
    protected String convertPathArg(String pathValue, PropertyResolver resolver, File pluginHome) {
        pathValue = resolver.resolve(pathValue);
        
        // Separate the path value into its individual entries, rejoining
        // drive letters that were split off on DOS systems.  Also
        // clear empty and duplicate entries.
        Set<String> paths = new LinkedHashSet<String>();
        // Drive-letter rejoining happens only on ';' path-separator systems, and only when the
        // next part starts with a slash. So "C:foo" stays two entries, C and foo.
        boolean isDOS = (File.pathSeparatorChar == ';');
        // split drops trailing empty parts but can leave a leading one, which the empty check
        // skips.
        String[] parts = pathValue.split("[:;]+");
        for (int i = 0; i < parts.length; i++) {
            String part = parts[i];
            if ((part == null) || (part.length() == 0)) {
                // unlike a normal PATH variable, we eliminate any slot that is
                // empty or null
                continue;
            }
            else if (isDOS
                    && (part.length() == 1) 
                    && Character.isLetter(part.charAt(0))
                    && (parts.length > i + 1)) {
                String nextToken = parts[i + 1];
                if (nextToken.startsWith("\\") || nextToken.startsWith("/")) {
                    // the drive letter was split off
                    // so join with the volume delimiter
                    i++;
                    part += ":" + nextToken;
                    // allow it fall through to be recorded as a new path entry
                }
            }
            
            paths.add(part);
        }
        
        // Convert each volume to an absolute path
        String[] result = paths.toArray(new String[0]);
        for (int i = 0; i < result.length; i++) {
            result[i] = convertFileArg(result[i], resolver, pluginHome);
        }
        
        return StringUtil.join(result, File.pathSeparator);
    }
    
    /**
     * The list must be non-empty and mutable, because on Windows it is replaced in place.
     */
    protected void preprocessCommandLineForOsSpecifics(OutputStream outputLogStream,
            OutputStream errorLogStream, Properties resolvedEnvProps,
            List<String> commandLine, File workingDirectory,
            ImpersonationToken impToken) throws Exception {
        String executable = commandLine.get(0);
        // This is a string prefix test against the cache base directory, so only executables
        // inside plugin payloads get chmod a+x. It runs under the same impersonation and
        // environment, with a fresh StepExecutionInfo rather than the step's own. Its exit status
        // is not checked.
        if ("unix".equals(ShellHelper.getInstance().getOs())
                && executable.startsWith(cacheManager.getBaseDir().getPath())) {
            File execFile = new File(executable);
            if (execFile.isFile()) {
                List<String> chmodCommand = new LinkedList<String>();
                chmodCommand.add("chmod");
                chmodCommand.add("a+x");
                chmodCommand.add(executable);
                ShellHelper.getInstance().executeShellAndWait(outputLogStream, errorLogStream,
                        resolvedEnvProps, chmodCommand, workingDirectory, impToken,
                        new StepExecutionInfo(UUID.randomUUID()));
            }
        }
        // Each segment is quoted with inner quotes doubled, and the whole line gets one extra
        // outer pair, which cmd /C strips. ["prog", "a\"b"] becomes ""prog" "a""b"".
        if ("windows".equals(ShellHelper.getInstance().getOs())) {
            boolean first = true;
            String newCommand = "\"";
            for (String segment : commandLine) {
                if (!first) {
                    newCommand += " ";
                }
                
                newCommand += "\"" + segment.replaceAll("\"", "\"\"") + "\"";
                first = false;
            }
            newCommand += "\"";
            
            commandLine.clear();
            commandLine.add("cmd");
            commandLine.add("/C");
            commandLine.add(newCommand);
        }
    }
}
