/*
 * Runs one command of a cached automation plugin as an external process and collects the
 * properties it reports back. Callers set up an instance through the chained with… setters and
 * then call run(). run() checks its inputs and loads the input and environment properties. It then
 * resolves property references into a command line, an environment and an input property file,
 * which is encrypted with a fresh random key when the plugin asks for it. It runs the process with
 * secrets masked in the output log, reads the output properties, applies a post-processing script
 * and rewrites the output file. Any failure is written to the error log and rethrown as a
 * RuntimeException.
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
import com.torrotix.air.plugin_command.redaction.ACRedactingOutputStream;
import com.torrotix.air.securedata.BadEnvelopeException;
import com.torrotix.air.securedata.Base64Codec;
import com.torrotix.air.securedata.SecretContainer;
import com.torrotix.air.securedata.SecretContainerImpl;
import com.torrotix.air.securedata.SecretUnavailableException;
import com.torrotix.air.securedata.SecureBlob;
import com.torrotix.commons.util.IO;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.commons.util.WildcardToRegex;
import com.torrotix.commons.util.unix.Unix;
import com.torrotix.commons.util.windows.CmdUtil;
import com.torrotix.commons.xml.marshall.MarshallingEngine;
import com.torrotix.shell.impersonation.ImpersonationToken;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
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

/**
 * run() does not reset the configuration fields, and it replaces an empty postProcBody field with
 * the plugin's own script, so that value stays set for any later call on the same instance.
 */
public class AutomationPluginRunnable implements Runnable {
    private static final Logger logger = Logger.getLogger(AutomationPluginRunnable.class);

    /**
     * Both names are put into the command scope with absolute file paths before resolution, so
     * program, argument, environment and property values can be resolved against them.
     */
    static final String INPUT_PROPS_ARG = "PLUGIN_INPUT_PROPS";
    static final String OUTPUT_PROPS_ARG = "PLUGIN_OUTPUT_PROPS";
    /**
     * This flag goes into the child's environment only when a secret was generated. The secret
     * itself travels separately, under UCD_SECRET_VAR, in the properties passed to
     * executeShellAndWait as standard-input properties.
     */
    private static final String UCD_ENCRYPT_PROPERTIES_ENV_VAR = "UCD_USE_ENCRYPTED_PROPERTIES";
    private static final String UCD_SECRET_VAR = "ucd.properties.secret";

    /**
     * This is the source of the per-run 16-byte key that encrypts the input property file and
     * decrypts the output property file.
     */
    private final SecureRandom rand = new SecureRandom();

    protected final CacheManager cacheManager;
    protected final MarshallingEngine marshallingEngine;
    protected final PluginJavaOpts opts;
    /**
     * When true, run writes a banner with the plugin identity, the quoted command line, the
     * working directory, the resolved properties and the environment to the output log before the
     * process starts. It goes through the redacting stream, so values listed in secureValues are
     * masked.
     */
    protected final boolean displayDetailsInOutput;

    private String pluginId = null;
    private Long pluginVersion = null;
    private String commandName = null;
    private File inputPropFile = null;
    private File envPropFile = null;
    private File outputPropFile = null;
    private File workingDirectory = null;
    private File outputLogFile = null;
    private File errorLogFile = null;
    /**
     * These strings are handed to the redacting stream builder, which masks them in everything
     * written to the output log, including the post-processing output.
     */
    private Set<String> secureValues = null;
    /**
     * Property names listed here keep their raw, unresolved value in the input property file. run
     * replaces a null value with an empty set before it is used.
     */
    private Set<String> propertyNamesToKeepEnvVarsIn = null;
    private ImpersonationToken impToken = null;
    private StepExecutionInfo info = null;
    private String postProcBody = null;
    /**
     * The field is assigned only at the end of a run that does not throw. Until then,
     * getOutputProperties returns null or whatever an earlier run left.
     */
    private Properties outputProperties = null;
    private Properties inputProperties = null;
    private Properties envProperties = null;
    /**
     * Defaults to true. When false, the output property file keeps exactly what the process wrote,
     * and exitCode, Status or post-processing changes appear only in getOutputProperties.
     */
    private boolean rewriteOutputPropertiesAfterPostProcessingScript = true;
    private boolean disablePropertyFileEncryption = false;
    private String pluginHash = null;
    /**
     * Every stream that run writes to a file (logs, property files, error messages) is opened
     * through this factory. Reading the property files uses FileInputStream directly.
     */
    private final FileFactory fileFactory;

    AutomationPluginRunnable(CacheManager man, MarshallingEngine eng, PluginJavaOpts opts,
            boolean details, FileFactory fileFactory) {
        this.cacheManager = man;
        this.marshallingEngine = eng;
        this.opts = opts;
        this.displayDetailsInOutput = details;
        this.fileFactory = fileFactory;
    }

    /**
     * Delegates with a new default FileFactory. The five-argument constructor lets another factory
     * be supplied.
     */
    AutomationPluginRunnable(CacheManager man, MarshallingEngine eng, PluginJavaOpts opts,
            boolean details) {
        this(man, eng, opts, details, new FileFactory());
    }

    /**
     * Like every with… setter below, this stores its value and returns this so calls can be
     * chained. Nothing is checked until run().
     */
    public AutomationPluginRunnable rewriteOutputPropertiesAfterPostProcessingScript(
            boolean rewrite) {
        this.rewriteOutputPropertiesAfterPostProcessingScript = rewrite;
        return this;
    }

    public AutomationPluginRunnable withPluginId(String pluginId) {
        this.pluginId = pluginId;
        return this;
    }

    public AutomationPluginRunnable withPluginVersion(Long version) {
        this.pluginVersion = version;
        return this;
    }

    public AutomationPluginRunnable withCommandName(String name) {
        this.commandName = name;
        return this;
    }

    public AutomationPluginRunnable withInputPropFile(File inputPropFile) {
        this.inputPropFile = inputPropFile;
        return this;
    }

    public AutomationPluginRunnable withEnvPropFile(File file) {
        this.envPropFile = file;
        return this;
    }

    public AutomationPluginRunnable withOutputPropFile(File file) {
        this.outputPropFile = file;
        return this;
    }

    public AutomationPluginRunnable withWorkingDirectory(File file) {
        this.workingDirectory = file;
        return this;
    }

    public AutomationPluginRunnable withOutputLog(File file) {
        this.outputLogFile = file;
        return this;
    }

    public AutomationPluginRunnable withErrorLogFile(File file) {
        this.errorLogFile = file;
        return this;
    }

    public AutomationPluginRunnable withSecureValues(Set<String> values) {
        this.secureValues = values;
        return this;
    }

    public AutomationPluginRunnable withPropertyNamesToKeepEnvVarsIn(Set<String> values) {
        this.propertyNamesToKeepEnvVarsIn = values;
        return this;
    }

    public AutomationPluginRunnable withImpersonationToken(ImpersonationToken token) {
        this.impToken = token;
        return this;
    }

    public AutomationPluginRunnable withStepExecutionInfo(StepExecutionInfo stepInfo) {
        this.info = stepInfo;
        return this;
    }

    public AutomationPluginRunnable withPostProcessingScript(String body) {
        this.postProcBody = body;
        return this;
    }

    /**
     * When set, inputPropFile is not read, but run still overwrites that file with the resolved
     * properties before starting the process.
     */
    public AutomationPluginRunnable withInputProperties(Properties inputProps) {
        this.inputProperties = inputProps;
        return this;
    }

    /**
     * The given object is changed in place: run adds PLUGIN_HOME, encoding, proxy and codestation
     * entries, matched command properties and possibly the encryption flag to it.
     */
    public AutomationPluginRunnable withEnvironmentProperties(Properties envProps) {
        this.envProperties = envProps;
        return this;
    }

    /**
     * When true, no secret is generated even if the plugin requires encrypted property files, so
     * the input and output files are plain properties text.
     */
    public AutomationPluginRunnable withDisablePropertyFileEncryption(
            boolean disableEncryption) {
        this.disablePropertyFileEncryption = disableEncryption;
        return this;
    }

    /**
     * The hash is passed with the id and version to cacheManager.getEntry to select the cached
     * plugin.
     */
    public AutomationPluginRunnable withPluginHash(String pluginHash) {
        this.pluginHash = pluginHash;
        return this;
    }

    /**
     * Returns null until a run has finished without throwing.
     */
    public Properties getOutputProperties() {
        return this.outputProperties;
    }

    public void run() {
        try {
            validateArgsForExecuteCommand(pluginId, pluginVersion, commandName,
                    inputPropFile, envPropFile, outputPropFile, workingDirectory);
            // Both log files must exist and be writable before anything else happens, because the
            // catch block below and the missing-Status path write to errorLogFile.
            createAndValidateLogFiles(outputLogFile, errorLogFile);
            if (this.propertyNamesToKeepEnvVarsIn == null) {
                this.propertyNamesToKeepEnvVarsIn = new HashSet<String>();
            }
            Properties inputProps = this.inputProperties;
            if (inputProps == null) {
                inputProps = loadProperties(inputPropFile, null);
            }
            // The scope starts with only the input properties. Its parents, the environment
            // properties and then the process environment, are attached later in
            // resolvePropertiesAndSetupCommandArgs.
            PropertyValueScope commandPropertyScope = new PropertyValueScope(inputProps);
            Properties envProps = this.envProperties;
            if (envProps == null) {
                envProps = loadProperties(envPropFile, null);
            }
            // This runs before cacheManager.getEntry, so an HTTP fetcher has its connection
            // settings before the entry is requested.
            setupFetcher(envProps);
            // This local variable shadows the field. The field is only assigned from it after all
            // steps succeed.
            Properties outputProperties = new Properties();
            CacheEntry cacheEntry = cacheManager.getEntry(
                    pluginId, pluginVersion, this.pluginHash);
            // The finally block unlocks the cache entry whether plugin loading, execution or
            // post-processing fails.
            try {
                File pluginHomeDirectory = cacheEntry.getCacheBase();
                AutomationPlugin automationPlugin = loadPluginWithCommand(
                        pluginHomeDirectory, commandName);
                // The property files are created here so the a+rw chmod has something to act on.
                // They may be narrowed to 0600 later if an impersonation token is present.
                inputPropFile.createNewFile();
                ShellHelper.getInstance().chmodFile(inputPropFile, "a+rw", envProps);
                outputPropFile.createNewFile();
                ShellHelper.getInstance().chmodFile(outputPropFile, "a+rw", envProps);
                // Environment entries are added before the command's property-to-environment
                // copying and before resolution, so all of them take part in reference resolution.
                configureEnvironmentProperties(envProps, pluginHomeDirectory);
                // Required properties are checked against the input scope alone, before any
                // environment scope is attached.
                validateRequiredProperties(commandName, commandPropertyScope, automationPlugin);
                Command command = automationPlugin.getCommandByName(commandName);
                CommandLine commandLine = command.getCommand();
                SecretContainer secret = null;
                // The 16-byte buffer is filled in place from SecureRandom through the array
                // getSecret returns. A secret exists only when encryption is not disabled and the
                // plugin requires it.
                if (!disablePropertyFileEncryption
                        && automationPlugin.requiresPropertyFileEncryption()) {
                    secret = new SecretContainerImpl(new byte[16]);
                    this.rand.nextBytes(secret.getSecret());
                }
                // This must run before resolvePropertiesAndSetupCommandArgs, because the values it
                // copies are raw and are resolved there along with the rest of envProps.
                addEnvironmentProperties(commandPropertyScope, envProps, command, secret);
                Properties stdInProps = new Properties();
                // The key is Base64-encoded into the standard-input properties rather than the
                // environment. With no secret, those properties stay empty.
                if (secret != null) {
                    stdInProps.put(UCD_SECRET_VAR,
                            new Base64Codec().encodeToString(secret.getSecret()));
                }
                // These three collections are empty and are filled by the resolver call below.
                Properties resolvedCommandProperties = new Properties();
                List<String> commandArgsList = new ArrayList<String>();
                Properties resolvedEnvProps = new Properties();
                resolvePropertiesAndSetupCommandArgs(inputPropFile, outputPropFile,
                        propertyNamesToKeepEnvVarsIn, commandPropertyScope, envProps,
                        pluginHomeDirectory, commandLine, resolvedCommandProperties,
                        commandArgsList, resolvedEnvProps);
                // The resolved properties are stored, and encrypted when a secret exists, before
                // the process starts, which reads them through PLUGIN_INPUT_PROPS.
                storePropertiesFile(inputPropFile, resolvedCommandProperties, secret);
                PrintStream redactingOutputPrinter = null;
                try {
                    // The output log is opened without append, and the same redacting stream
                    // carries both standard output and standard error.
                    redactingOutputPrinter = redactingPrintStream(outputLogFile, false);
                    // This may rewrite commandArgsList in place (a .bat substitution and a cmd /C
                    // wrapper on Windows), so the details banner and the execution both see the
                    // OS-adjusted command line.
                    preprocessCommandLineForOsSpecifics(redactingOutputPrinter,
                            redactingOutputPrinter, resolvedEnvProps, commandArgsList,
                            workingDirectory, impToken);
                    if (displayDetailsInOutput) {
                        outputRunDetails(workingDirectory, automationPlugin, resolvedEnvProps,
                                commandArgsList, resolvedCommandProperties,
                                redactingOutputPrinter);
                    }
                    // The temporary directory is taken to be the input file's parent. It is locked
                    // to the impersonated user together with both property files.
                    File tempDir = inputPropFile.getParentFile();
                    if (impToken != null) {
                        try {
                            Unix unix = new Unix();
                            unix.chown(inputPropFile, impToken.getUser());
                            unix.chown(outputPropFile, impToken.getUser());
                            unix.chown(tempDir, impToken.getUser());
                            // The octal literals give owner-only access: 0600 is read and write on
                            // files, and 0700 is full access on the directory.
                            unix.chmod(inputPropFile, 0600);
                            unix.chmod(outputPropFile, 0600);
                            unix.chmod(tempDir, 0700);
                        } catch (Exception e) {
                            if (logger.isDebugEnabled()) {
                                logger.debug("Failed to change ownership or permission of "
                                        + "temporary files for impersonation: " + e.getMessage());
                                logger.debug("Using default permissions instead.");
                            }
                        }
                    }
                    // The same redacting stream receives both process streams, and this.info is
                    // handed to the shell helper along with the standard-input properties.
                    Process externalProc = ShellHelper.getInstance().executeShellAndWait(
                            redactingOutputPrinter, redactingOutputPrinter,
                            resolvedEnvProps, commandArgsList, workingDirectory, impToken,
                            this.info, stdInProps);
                    // If the file can't be read, outputProperties stays empty. With a secret, the
                    // file is decrypted with the same key that encrypted the input.
                    if (outputPropFile.canRead()) {
                        outputProperties = loadProperties(outputPropFile, secret);
                    }
                    // A null process gives exit code 1. The exitCode value overwrites any exitCode
                    // the plugin itself wrote.
                    int exitValue = 1;
                    if (externalProc != null) {
                        exitValue = externalProc.exitValue();
                    }
                    outputProperties.setProperty("exitCode", String.valueOf(exitValue));
                    boolean defaultPostScript = false;
                    // A null or empty script falls back to the plugin's script for this command,
                    // and the banner below is then left out.
                    if (postProcBody == null || postProcBody.length() == 0) {
                        defaultPostScript = true;
                        postProcBody = automationPlugin.getPostProcessingScript(commandName);
                    }
                    // Closing flushes the buffered log so the file on disk is complete before
                    // PostProcessRuntime.evaluate receives outputLogFile.
                    IO.close(redactingOutputPrinter);
                    ByteArrayOutputStream postOutputStream = null;
                    try {
                        postOutputStream = new ByteArrayOutputStream();
                        // The separator banner is written only for a caller-supplied script. It is
                        // buffered with the script output and not written to the log on its own.
                        if (!defaultPostScript) {
                            String consoleMsg = String.format("%n");
                            consoleMsg += String.format("================================================================================%n");
                            consoleMsg +=
                                    String.format("Post Processing Script Execution Console "
                                            + "Output:%n%n");
                            postOutputStream.write(consoleMsg.getBytes());
                        }
                        // The script sees the output properties map and writes its console output
                        // into the in-memory buffer, not straight to the log.
                        PostProcessRuntime.evaluate(outputLogFile, outputProperties,
                                postProcBody, postOutputStream);
                        // The log is reopened in append mode so the buffered post-processing
                        // output follows the process output and is redacted the same way.
                        redactingOutputPrinter = redactingPrintStream(outputLogFile, true);
                        redactingOutputPrinter.write(postOutputStream.toByteArray());
                    }
                    finally {
                        IO.close(postOutputStream);
                    }
                }
                finally {
                    IO.close(redactingOutputPrinter);
                }
            }
            finally {
                cacheEntry.unlock();
            }
            // The abort flag is read under the step info's lock. An aborted step's Status becomes
            // PLUGIN_TASK_CANCELLED, replacing any value the plugin or script set.
            synchronized (this.info) {
                if (this.info.isAborted()) {
                    outputProperties.setProperty("Status", "PLUGIN_TASK_CANCELLED");
                }
            }
            if (this.rewriteOutputPropertiesAfterPostProcessingScript
                    && outputPropFile.canWrite()) {
                OutputStream outPropStream = null;
                try {
                    // Properties.store needs String keys and values, so each entry is copied
                    // through toString. The rewritten file is written without encryption and with
                    // the comment "After Post Process".
                    Properties safeOutputProperties = new Properties();
                    for (Map.Entry<Object, Object> entry : outputProperties.entrySet()) {
                        Object entryKey = entry.getKey();
                        Object entryValue = entry.getValue();
                        if ((entryKey != null) && (entryValue != null)) {
                            String stringKey = entryKey.toString();
                            String stringValue = entryValue.toString();
                            safeOutputProperties.setProperty(stringKey, stringValue);
                        }
                        else {
                            logger.error("Encountered a null property key or value: " + entryKey);
                        }
                    }
                    outPropStream = fileFactory.outputStream(outputPropFile);
                    safeOutputProperties.store(outPropStream, "After Post Process");
                } finally {
                    IO.close(outPropStream);
                }
            }
            // A missing Status does not throw. It writes an explanation to the error log and still
            // publishes the output properties.
            if (!outputProperties.containsKey("Status")) {
                logger.trace("Property 'Status' not returned by plugin task.");
                PrintStream errStream = null;
                try {
                    OutputStream errLogStream = fileFactory.outputStream(errorLogFile);
                    errStream = new PrintStream(errLogStream);
                    String msg = "Error: Property 'Status' not returned by plugin task. "
                            + "Execution result status indeterminate. Failing task...";
                    errStream.println(msg);
                    msg = "    ***NOTE*** If you are using a Post-Process script you must "
                            + "set the 'Status' output property ***NOTE***";
                    errStream.println(msg);
                    errStream.flush();
                } catch (Exception ex) {
                    logger.error("Could not write error to error log!");
                } finally {
                    IO.close(errStream);
                }
            }
            this.outputProperties = outputProperties;
        }
        catch (Exception e) {
            PrintStream errStream = null;
            try {
                OutputStream errorLogStream = fileFactory.outputStream(errorLogFile);
                errStream = new PrintStream(errorLogStream);
                e.printStackTrace(errStream);
            } catch (Exception ex) {
                logger.error("Could not write exception to error log!");
            } finally {
                IO.close(errStream);
            }
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    /**
     * The layers are: file stream with the given append flag, then buffering, then masking of
     * secureValues, then an auto-flushing UTF-8 PrintStream. Closing the PrintStream closes all of
     * them.
     */
    private PrintStream redactingPrintStream(File file, boolean append)
            throws FileNotFoundException, UnsupportedEncodingException {
        OutputStream outputLogStream =
                new BufferedOutputStream(fileFactory.outputStream(file, append));
        OutputStream redactStream = ACRedactingOutputStream.builder(IO.utf8())
                .addSecrets(this.secureValues)
                .build(outputLogStream);
        return new PrintStream(redactStream, true, IO.utf8().toString());
    }

    /**
     * Each missing required value is logged and raised as a NullPointerException, and an empty
     * command name is handled the same way.
     */
    private void validateArgsForExecuteCommand(String pluginId,
                                               Long pluginVersion,
                                               String commandName,
                                               File inputPropFile,
                                               File envPropFile,
                                               File outputPropFile,
                                               File workingDirectory)
                                                       throws IOException {
        if (pluginId == null) {
            String errorMessage = "No pluginId was given to executeCommand().";
            logger.error(errorMessage);
            throw new NullPointerException("No pluginId was give to executeCommand()");
        }
        if (pluginVersion == null) {
            String errorMessage = "No pluginVersion was given to executeCommand().";
            logger.error(errorMessage);
            throw new NullPointerException("No pluginVersion was give to executeCommand()");
        }
        if (commandName == null) {
            String errorMessage = "No commandName was given to executeCommand().";
            logger.error(errorMessage);
            throw new NullPointerException("No commandName was give to executeCommand()");
        }
        if (commandName.length() == 0) {
            String errorMessage = "Empty commandName was given to executeCommand().";
            logger.error(errorMessage);
            throw new NullPointerException("Empty commandName was give to executeCommand()");
        }
        if (inputPropFile == null) {
            String errorMessage = "No inputPropsFile was given to executeCommand().";
            logger.error(errorMessage);
            throw new NullPointerException("No inputPropsFile was give to executeCommand()");
        }
        if (envPropFile == null) {
            String errorMessage = "No envPropsFile was given to executeCommand().";
            logger.error(errorMessage);
            throw new NullPointerException("No envPropsFile was give to executeCommand()");
        }
        if (outputPropFile == null) {
            String errorMessage = "No outputPropFile was given to executeCommand().";
            logger.error(errorMessage);
            throw new NullPointerException("No outputPropFile was give to executeCommand()");
        }
        // The working directory is checked only when no impersonation token is set. With a token,
        // run continues without this check.
        if (impToken == null) {
            if (!workingDirectory.isDirectory()) {
                throw new IOException("Working directory '"
                        + workingDirectory.getAbsolutePath() + "' could not be found.");
            }
        }
    }

    /**
     * createNewFile leaves an existing file untouched, so existing logs are kept at this point.
     * Only writability is then enforced.
     */
    private void createAndValidateLogFiles(File outputLogFile,
                                           File errorLogFile)
                                                   throws IOException {
        outputLogFile.createNewFile();
        errorLogFile.createNewFile();
        if (!outputLogFile.canWrite()) {
            throw new IOException("Log file '" + outputLogFile.getAbsolutePath()
                + "' is not writable.");
        }
        if (!errorLogFile.canWrite()) {
            throw new IOException("Log file '" + errorLogFile.getAbsolutePath()
                + "' is not writable.");
        }
    }

    /**
     * A missing command is raised as a plain RuntimeException, while a plugin that fails to load
     * raises AutomationPluginRuntimeException.
     */
    private AutomationPlugin loadPluginWithCommand(File pluginHomeDirectory,
                                                   String commandName)
                                                           throws Exception {
        AutomationPlugin automationPlugin = loadPlugin(pluginHomeDirectory);
        if (automationPlugin == null) {
            throw new AutomationPluginRuntimeException("Could not load the Plugin from '"
                    + pluginHomeDirectory + "'.");
        }
        if (!automationPlugin.hasCommand(commandName)) {
            throw new RuntimeException("Could not find Command '" + commandName + "' configured in"
                    + " AutomationPlugin '"
                    + automationPlugin.getId() + "'.");
        }
        return automationPlugin;
    }

    /**
     * The scope chain set up here makes lookups fall through from command properties to
     * environment properties to the agent's own process environment. The three output parameters
     * are filled in place.
     */
    private void resolvePropertiesAndSetupCommandArgs(File inputPropFile,
                                                      File outputPropFile,
                                                      Set<String> propertyNamesToKeepEnvVarsIn,
                                                      PropertyValueScope commandPropertyScope,
                                                      Properties envProps,
                                                      File pluginHomeDirectory,
                                                      CommandLine commandLine,
                                                      Properties resolvedCommandProperties,
                                                      List<String> commandArgsList,
                                                      Properties resolvedEnvProps)
                                                              throws Exception {
        PropertyValueScope environmentPropertyScope = new PropertyValueScope(envProps);
        // The process environment is the outermost scope, so a name missing from both property
        // sets can still resolve from the agent's environment.
        environmentPropertyScope.setParent(new PropertyValueScope(System.getenv()));
        commandPropertyScope.setParent(environmentPropertyScope);
        commandPropertyScope.put(INPUT_PROPS_ARG, inputPropFile.getAbsolutePath());
        commandPropertyScope.put(OUTPUT_PROPS_ARG, outputPropFile.getAbsolutePath());
        PropertyResolver resolver = new PropertyResolver(commandPropertyScope);
        // Keys as well as values are resolved, so an environment variable name can itself contain
        // references. Each entry is cast to String.
        for (Map.Entry<Object, Object> entry : envProps.entrySet()) {
            String key = (String) entry.getKey();
            String value = (String) entry.getValue();
            key = resolver.resolve(key);
            value = resolver.resolve(value);
            resolvedEnvProps.setProperty(key, value);
        }
        // The program comes first, and each argument is converted by its declared type in
        // resolveCommandLineArg.
        commandArgsList.add(resolver.resolve(commandLine.getProgram()));
        for (Arg arg : commandLine.getArgs()) {
            commandArgsList.add(resolveCommandLineArg(arg, resolver, pluginHomeDirectory));
        }
        Properties commandProperties = commandPropertyScope.getCurrentProperties();
        for (Map.Entry<Object, Object> entry : commandProperties.entrySet()) {
            String key = (String) entry.getKey();
            String value = (String) entry.getValue();
            // Names in the keep set are copied unresolved. For example, a value containing a
            // reference stays literal in the input file if its name is listed, and is substituted
            // otherwise.
            if (!propertyNamesToKeepEnvVarsIn.contains(key)) {
                value = resolver.resolve(value);
                resolvedCommandProperties.setProperty(key, value);
            }
            else {
                resolvedCommandProperties.setProperty(key, value);
            }
        }
    }

    /**
     * Everything is printed through the redacting stream, so secure values in properties or the
     * environment appear masked in the log.
     */
    private void outputRunDetails(File workingDirectory,
                                  AutomationPlugin automationPlugin,
                                  Properties resolvedEnvProps,
                                  List<String> commandArgsList,
                                  Properties resolvedCommandProperties,
                                  PrintStream redactingOutputPrinter)
                                          throws IOException {
        redactingOutputPrinter.println("================================================================================");
        redactingOutputPrinter.println("plugin: " + automationPlugin.getName()
                + ", id: " + automationPlugin.getId()
                + ", version: " + automationPlugin.getVersion());
        redactingOutputPrinter.println("plugin command: "
                + commandLineToString(commandArgsList));
        redactingOutputPrinter.println("working directory: " + workingDirectory.getCanonicalPath());
        redactingOutputPrinter.println("properties:\n"
                + propsToString(resolvedCommandProperties));
        redactingOutputPrinter.println("environment:\n" + propsToString(resolvedEnvProps));
        redactingOutputPrinter.println("================================================================================");
    }

    /**
     * These entries are added to envProps before resolution and later go into the child's
     * environment. A null JAVA_OPTS from opts removes any inherited JAVA_OPTS, and nothing changes
     * when opts itself is null.
     */
    private void configureEnvironmentProperties(Properties envProps, File pluginHomeDirectory) {
        envProps.put("PLUGIN_HOME", pluginHomeDirectory.getAbsolutePath());
        // The system property system.default.encoding is read, with UTF-8 used when it is unset.
        String systemEncoding = System.getProperty("system.default.encoding", "UTF-8");
        envProps.put("DS_SYSTEM_ENCODING", systemEncoding);
        String agentHome = System.getenv().get("AGENT_HOME");
        if (agentHome != null) {
            envProps.put("AGENT_HOME", agentHome);
        }
        if (this.opts != null) {
            String javaOpts = this.opts.getJavaOpts();
            if (javaOpts == null) {
                envProps.remove("JAVA_OPTS");
            }
            else {
                envProps.put("JAVA_OPTS", javaOpts);
            }
        }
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
        if (codestationUrl == null && !StringUtil.isEmpty(proxyHost)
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
                logger.error("Cannot set codestation URL: cannot parse proxy port: " + proxyPort,
                        e);
            }
        }
        if (codestationUrl != null) {
            envProps.put("CODESTATION_URL", codestationUrl);
            envProps.put("CODESTATION_USE_PROXY", String.valueOf(codestationUseProxy));
        }
    }

    /**
     * Only an HTTP fetcher is configured. WEB_URL is preferred over AH_WEB_URL, and a URL of null
     * is passed on when neither key is present.
     */
    private void setupFetcher(Properties envProps) {
        Fetcher fetcher = cacheManager.getFetcher();
        if ((fetcher) instanceof FetcherHttp) {
            String webUrl =
                envProps.containsKey("WEB_URL") ? envProps.getProperty("WEB_URL") :
                envProps.getProperty("AH_WEB_URL");

            HttpConnectionSettings httpConn = new HttpConnectionSettings(webUrl);
            ((FetcherHttp) fetcher).setHttpConnectionSettings(httpConn);
        }
    }

    /**
     * Without a secret, plain properties text is written. With one, the properties are first
     * stored into memory and then wrapped by SecureBlob, and only the encrypted bytes reach the
     * file. Any failure becomes a RuntimeException.
     */
    private void storePropertiesFile(File inputPropFile, Properties resolvedCommandProperties,
            SecretContainer secret) {
        OutputStream inputPropertiesStream = null;
        try {
            inputPropertiesStream = fileFactory.outputStream(inputPropFile);
            if (secret == null) {
                resolvedCommandProperties.store(inputPropertiesStream, "Resolved Props");
            } else {
                ByteArrayOutputStream os = new ByteArrayOutputStream();
                try {
                    resolvedCommandProperties.store(os, "Resolved Props");
                    SecureBlob blob = SecureBlob.fromUnencryptedBytes(secret, os.toByteArray());
                    inputPropertiesStream.write(blob.getEncryptedBytes());
                } finally {
                    IO.close(os);
                }
            }
        }
        catch (Exception e) {
            throw new RuntimeException("Couldn't write properties file for plugin.", e);
        }
        finally {
            IO.close(inputPropertiesStream);
        }
    }

    /**
     * A missing or zero-length file yields an empty Properties object rather than an error, which
     * covers input and output files the process never wrote. With a secret, the whole file is
     * decrypted before parsing.
     */
    private Properties loadProperties(File inputPropFile, SecretContainer secret)
            throws FileNotFoundException, IOException, BadEnvelopeException, GeneralSecurityException
    {
        Properties inputProps = new Properties();
        InputStream inputPropsStream = null;
        if (inputPropFile.exists() && inputPropFile.length() > 0) {
            try {
                inputPropsStream = new FileInputStream(inputPropFile);
                if (secret == null) {
                    inputProps.load(inputPropsStream);
                } else {
                    SecureBlob blob = SecureBlob.fromEncryptedBytes(secret,
                            IO.read(inputPropsStream));
                    inputProps.load(new ByteArrayInputStream(blob.get()));
                }
            }
            finally {
                IO.close(inputPropsStream);
            }
        }
        return inputProps;
    }

    /**
     * Each wildcard in the command's property-to-environment list is matched against every
     * property name visible in the scope, and matching entries are copied into envProps with their
     * raw values.
     */
    private void addEnvironmentProperties(PropertyValueScope commandPropertyScope,
                                          Properties envProps,
                                          Command command,
                                          SecretContainer secret)
                                                  throws SecretUnavailableException {
        for (String propertyWildcardString : command.getPropertyToEnvironmentList()) {
            Pattern p = WildcardToRegex.convert(propertyWildcardString);
            for (Map.Entry<Object,Object> entry
                        : commandPropertyScope.getAllProperties().entrySet()) {
                String key = (String) entry.getKey();
                Matcher m = p.matcher(key);
                // The whole key must match. For example, the wildcard "aws.*" copies "aws.region"
                // but not "my.aws.region", and a key matched by several wildcards is simply put
                // again with the same value.
                if (m.matches()) {
                    String value = (String) entry.getValue();
                    envProps.put(key, value);
                }
            }
        }
        // The flag goes into the same envProps that become the child's environment after
        // resolution.
        if (secret != null) {
            envProps.put(UCD_ENCRYPT_PROPERTIES_ENV_VAR, "true");
        }
    }

    /**
     * The validator checks the command's required properties against the input scope and collects
     * every one that lacks a value into a single error message.
     */
    private void validateRequiredProperties(String commandName,
                                            PropertyValueScope commandPropertyScope,
                                            AutomationPlugin automationPlugin)
                                                throws AutomationPluginRuntimeException {
        try {
            RequiredPropertyValidator requiredPropValidator =
                new RequiredPropertyValidator(commandPropertyScope);
            requiredPropValidator.validate(
                automationPlugin.getRequiredProperties(commandName));
        } catch (PropertyValueMissingException e) {
            List<PluginCommandProperty> propsWithNoValue =
                e.getListOfPluginPropertiesWithNoValues();
            Iterator<PluginCommandProperty> iterator = propsWithNoValue.iterator();
            StringBuilder sb =
                new StringBuilder("Error executing Plugin Command. "
                    + "The following properties are required but have missing values: ");
            // The first name is appended without a separator and each later one with ", ", so
            // missing names a and b give "…missing values: a, b".
            sb.append(iterator.next().getName());
            while (iterator.hasNext()) {
                sb.append(", ").append(iterator.next().getName());
            }
            throw new AutomationPluginRuntimeException(sb.toString());
        }
    }

    /**
     * Each element is wrapped in single quotes and the elements are separated by spaces, so ["ls",
     * "-l"] gives 'ls' '-l'. Quotes inside arguments are not escaped, so this string is for
     * display only.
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
     * Keys are sorted by their string form and each is printed as an indented name=value line,
     * which keeps the banner ordering stable between runs.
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

    /**
     * The command list is changed in place, and the caller relies on that, because the same list
     * is executed afterwards. On an OS other than unix or windows, nothing changes.
     */
    protected void preprocessCommandLineForOsSpecifics(OutputStream outputLogStream,
                                                       OutputStream errorLogStream,
                                                       Properties resolvedEnvProps,
                                                       List<String> commandLine,
                                                       File workingDirectory,
                                                       ImpersonationToken impToken) throws Exception
    {
        // Make sure the executable is executable on UNIX like systems
        String executable = commandLine.get(0);
        // Only executables under the cache base directory are touched, which leaves system
        // programs such as /bin/sh alone.
        if ("unix".equals(ShellHelper.getInstance().getOs())
                && executable.startsWith(cacheManager.getBaseDir().getPath())) {
            File execFile = new File(executable);
            if (execFile.isFile()) {
                // Make sure it is executable by everyone
                List<String> chmodCommand = new LinkedList<String>();
                chmodCommand.add("chmod");
                chmodCommand.add("a+x");
                chmodCommand.add(executable);
                // The chmod runs through the same shell helper, environment and impersonation
                // token with a throwaway StepExecutionInfo. Its output goes to the same log
                // streams, and its exit status is ignored.
                ShellHelper.getInstance().executeShellAndWait(
                        outputLogStream, errorLogStream, resolvedEnvProps, chmodCommand,
                        workingDirectory, impToken, new StepExecutionInfo(UUID.randomUUID()),
                        null);
            }
        }

        if ("windows".equals(ShellHelper.getInstance().getOs())) {
            // see if executable + ".bat" exists
            String executableDotBatPath = executable + ".bat";
            File executableDotBat = new File(executableDotBatPath);
            if (executableDotBat.isFile()) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Changing executable from " + executable + " to "
                            + executableDotBatPath);
                }
                // Only the first element is replaced. For example, a program "…/bin/run" becomes
                // "…/bin/run.bat" when that file exists next to it.
                commandLine.set(0, executableDotBatPath);
            }
            else if (logger.isTraceEnabled()) {
                logger.trace(".bat file didn't exist, not using");
            }

            // wrap the whole command line in a single "cmd /C" invocation
            String newCommand = CmdUtil.buildCommand(commandLine);
            // After this step the list holds exactly three elements, cmd, /C and the single
            // combined command string produced by CmdUtil.buildCommand.
            commandLine.clear();
            commandLine.add("cmd");
            commandLine.add("/C");
            commandLine.add(newCommand);
        }
    }

    private AutomationPlugin loadPlugin(File pluginHomeDirectory) throws Exception {
        return new AutomationPlugin(pluginHomeDirectory, marshallingEngine);
    }

    /**
     * VALUE arguments are only resolved. FILE and PATH arguments are also turned into absolute
     * paths relative to the plugin home, and any other type aborts the run with an Exception.
     */
    private String resolveCommandLineArg(Arg arg, PropertyResolver resolver, File pluginHome)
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
                throw new Exception("Did not recognize command argument type '" + arg.getType()
                        + "'.");
        }
        return result;
    }

    /**
     * The value is split on runs of ':' or ';', empty pieces are dropped and duplicates are
     * removed while first-seen order is kept. Each piece is then made absolute and the pieces are
     * joined with the platform's path separator.
     */
    private String convertPathArg(String pathValue, PropertyResolver resolver, File pluginHome) {
        pathValue = resolver.resolve(pathValue);
        Set<String> paths = new LinkedHashSet<String>();
        boolean isDOS = (File.pathSeparatorChar == ';');
        String[] parts = pathValue.split("[:;]+");
        for (int i = 0; i < parts.length; i++) {
            String part = parts[i];
            if ((part == null) || (part.length() == 0)) {
                continue;
            }
            // On Windows a lone drive letter followed by a piece starting with a slash is joined
            // back together. For example, "C:\tools;lib" splits into "C", "\tools" and "lib",
            // which become "C:\tools" and "lib".
            if ((isDOS) && (part.length() == 1) && Character.isLetter(part.charAt(0))
                    && parts.length > i + 1) {
                String nextToken = parts[i + 1];
                if (nextToken.startsWith("\\") || nextToken.startsWith("/")) {
                    i += 1;
                    part += ":" + nextToken;
                }
            }
            // Duplicates are compared before conversion, so "lib" and "./lib" both survive even if
            // they name the same directory.
            paths.add(part);
        }
        String[] result = paths.toArray(new String[0]);
        for (int i = 0; i < result.length; i++) {
            result[i] = convertFileArg(result[i], resolver, pluginHome);
        }
        return StringUtil.join(result, File.pathSeparator);
    }

    private String convertFileArg(String fileValue, PropertyResolver resolver, File pluginHome) {
        fileValue = resolver.resolve(fileValue);
        // Both slash styles are mapped to the platform separator, so on Unix "bin\run.sh" becomes
        // "bin/run.sh" and then resolves to pluginHome/bin/run.sh, because relative paths are
        // anchored at the plugin home rather than the working directory.
        fileValue = fileValue.replace('\\', File.separatorChar).replace('/', File.separatorChar);
        File file = new File(fileValue);
        if (!file.isAbsolute()) {
            file = new File(pluginHome, fileValue);
        }
        return file.getAbsolutePath();
    }
}
