/*
 * Finds a Java home for running the agent upgrade by trying candidate sources in a fixed order and
 * returning the first path that JavaHomeValidator accepts. getJavaHome tries three agent-owned
 * sources first: the javahome conf file, the agent start script and the installed properties file.
 * It records whether one of them succeeded, then falls back to the JAVA_HOME environment variable
 * and finally the running JVM's java.home. Every candidate string goes through parseJavaHome,
 * which normalizes it and runs the validator. Sources overwrite the source field as they are
 * tried, and debug output reaches the injected stream only when DEPLOY_DEBUG_JAVAHOME parses as
 * true.
 */
package com.torrotix.air.agent.upgrade;

import com.torrotix.air.agent.AgentPathHelper;
import com.torrotix.commons.util.IO;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JavaHomeSniffer {
    
    private static final String HCL_VENDOR = "hcl";
    private static final String IBM_VENDOR = "ibm";
    
    private static final String DEBUG_JAVAHOME_ENVKEY = "DEPLOY_DEBUG_JAVAHOME";
    private static final String JAVAHOME_ENVKEY = "JAVA_HOME";
    
    private final AgentPathHelper agentPathHelper;
    private final JavaHomeValidator javaHomeValidator;
    private final Properties systemProperties;
    private final Map<String, String> environment;
    private final PrintStream debugStream;
    private final OSHelper osHelper;
    /**
     * True only when the vendor equals "hcl" ignoring case, so a null or any other vendor selects
     * IBM-first ordering in the legacy property lookup.
     */
    private final boolean hcl;
    /**
     * Meaningful only after getJavaHome has run; stays false before the first call.
     */
    private boolean sourcedFromAgent;
    /**
     * Boxed so null can mean "not yet read"; isDebug fills it on first use.
     */
    private Boolean debug;
    /**
     * Starts as "none" and is overwritten by each source that gets far enough to try a value, so
     * after a successful getJavaHome it names the source that produced the path.
     */
    private String source;
    /**
     * Key of the last properties entry whose non-empty value was passed to parseJavaHome; null
     * until such a key is seen.
     */
    private String legacyProperty;
    
    public JavaHomeSniffer(AgentPathHelper agentPathHelper, String vendor) {
        this(agentPathHelper, 
             new JavaHomeValidator(),
             System.getProperties(), 
             System.getenv(), 
             System.err,
             new OSHelper(),
             vendor);
    }
    
    /**
     * Every collaborator is supplied explicitly and must be non-null, while vendor may be null.
     */
    JavaHomeSniffer(
            AgentPathHelper agentPathHelper,
            JavaHomeValidator javaHomeValidator,
            Properties systemProperties,
            Map<String, String> environment,
            PrintStream debugStream,
            OSHelper osHelper,
            String vendor) {
        
        this.agentPathHelper = Objects.requireNonNull(agentPathHelper);
        this.javaHomeValidator = Objects.requireNonNull(javaHomeValidator);
        this.systemProperties = Objects.requireNonNull(systemProperties);
        this.environment = Objects.requireNonNull(environment);
        this.debugStream = Objects.requireNonNull(debugStream);
        this.osHelper = Objects.requireNonNull(osHelper);
        this.hcl = HCL_VENDOR.equalsIgnoreCase(vendor);
        this.source = "none";
    }
    
    /**
     * Find a Java home that is eligible to run the agent upgrade
     * @return a java home path
     * @throws RuntimeException on failure to find
     */
    public Path getJavaHome() {
        //try agent possible locations
        Path javaHome = getJavaHomeFromJavahomeConfFile();
        if (javaHome == null) {
            javaHome = getJavaHomeFromAgentScript();
        }
        if (javaHome == null) {
            javaHome = getJavaHomeFromLegacyProperty();
        }
        // Set before the environment and JVM fallbacks run, so it is true only when the conf file,
        // start script or legacy property produced the path.
        this.sourcedFromAgent = (javaHome != null);
        
        //try environment possible locations
        if (javaHome == null) {
            javaHome = getJavaHomeFromEnvironment();
        }
        
        if (javaHome == null) {
            javaHome = getJavaHomeFromCurrentJVM();
        }
        
        if (javaHome == null) {
            // Recorded before throwing so getSource reports the failure to a caller that catches
            // the exception.
            this.source = "not-found";
            throw new RuntimeException("cannot locate a valid java home");
        }
        
        return javaHome;
    }
    
    /**
     * @return true if agent possibly knew about this java home
     * @see #getJavaHome()
     */
    public boolean isSourcedFromAgent() {
        return this.sourcedFromAgent;
    }
    
    public String getSource() {
        return this.source;
    }
    
    /**
     * Retrieve the java home from the javahome conf file.
     * @return May be null
     */
    private Path getJavaHomeFromJavahomeConfFile() {
        try {
            Path config = agentPathHelper.getJavahomeConfFile();
            if (!isReadableRegularFile(config)) {
                return null;
            }
            
            // Bytes that are invalid in the chosen charset make readAllLines throw a
            // MalformedInputException, which the IOException handler below turns into null.
            List<String> lines = Files.readAllLines(config, getJavahomeConfEncoding());
            Iterator<String> iter = lines.iterator();
            if (!iter.hasNext()) {
                return null;
            }
            // Only the first line is used, so a blank or rejected first line makes this source
            // yield null without looking at later lines.
            String javaHomeStr = iter.next();
            // Set before validation, so a rejected path still leaves this value until a later
            // source overwrites it.
            this.source = "config: " + config.toString();
            return parseJavaHome(javaHomeStr);
        }
        catch (IOException ioe) {
            debug("IO exception in getJavaHomeFromJavahomeConfFile", ioe);
            return null;
        }
    }
    
    /**
     * The conf file is read as UTF-8 on Windows and in the platform native charset elsewhere.
     */
    private Charset getJavahomeConfEncoding() {
        if (osHelper.isWindows()) {
            return StandardCharsets.UTF_8;
        }
        return IO.nativeCharset();
    }

    /**
     * Retrieve the java home from the agent start script.
     * Parsed based on specific conventions.
     * @return May be null
     */
    private Path getJavaHomeFromAgentScript() {
        try {
            Path script = getAgentScriptPath();
            Pattern pattern = getAgentScriptJavaHomePattern();
            if (!isReadableRegularFile(script)) {
                return null;
            }
            
            List<String> lines = Files.readAllLines(script, IO.nativeCharset());
            for (String line : lines) {
                Matcher m = pattern.matcher(line);
                // matches() requires the whole line to fit, so an indented line or "export
                // JAVA_HOME=..." is skipped; for "JAVA_HOME=/opt/jdk" group 1 is "/opt/jdk".
                if (m.matches()) {
                    String jhs = m.group(1);
                    this.source = "script: " + script;
                    // Only the first matching line is tried, and if its value is rejected the
                    // method returns null without scanning further lines.
                    return parseAgentScriptJavaHome(jhs);
                }
            }
            return null;
        }
        catch (IOException ioe) {
            debug("IO exception in getJavaHomeFromAgentScript", ioe);
            return null;
        }
    }
    
    private Path getAgentScriptPath() {
        if (osHelper.isWindows()) {
            return agentPathHelper.getLegacyWindowsAgentExecutableFile();
        }
        else {
            return agentPathHelper.getAgentExecutableFile();
        }
    }
    
    private Pattern getAgentScriptJavaHomePattern() {
        if (osHelper.isWindows()) {
            return Pattern.compile("^set JAVA_HOME=(.*)$");
        }
        else {
            return Pattern.compile("^JAVA_HOME=(.*)$");
        }
    }
    
    /**
     * Strips surrounding double or single quotes from {@code s}.  Returns null if {@code s}
     * is a backtick or {@code $(...)} command substitution.
     */
    private Path parseAgentScriptJavaHome(String s) {
        s = s.trim();
        if (s.startsWith("\"") && s.endsWith("\"")) {
            s = s.substring(1, s.length() - 1);
        }
        else if (s.startsWith("'") && s.endsWith("'")) {
            s = s.substring(1, s.length() - 1);
        }
        else if (s.startsWith("`") && s.endsWith("`")) {
            return null;
        }
        else if (s.startsWith("$(") && s.endsWith(")")) {
            return null;
        }
        
        return parseJavaHome(s);
    }
    
    /**
     * Retrieve the java home from the installed properties file
     * and which contains matching vendor, prioritizing properties keys
     * containing the same vendor
     * @return May be null
     */
    private Path getJavaHomeFromLegacyProperty() {
        // Looks in the preferred vendor's keys first and then in the other vendor's keys; with hcl
        // false the order is ibm then hcl.
        Path javaHome = null;
        try {
            Properties props = loadInstalledProperties();
            String preferredVendor = HCL_VENDOR;
            String secondaryVendor = IBM_VENDOR;
            if (!hcl) {
                preferredVendor = IBM_VENDOR;
                secondaryVendor = HCL_VENDOR;
            }
            
            javaHome = getVendorJavaHome(props, preferredVendor);
            if(javaHome == null) {
                javaHome = getVendorJavaHome(props, secondaryVendor);
            }
            // Set whether or not a path was found; on failure the environment source overwrites it
            // next.
            this.source = "legacy-property: " + legacyProperty;
            return javaHome;
        }
        catch (IOException ioe) {
            debug("IO exception in getJavaHomeFromLegacyProperty", ioe);
            return null;
        }
    }
    
    /**
     * A missing or unreadable file gives empty Properties, so both vendor lookups return null
     * instead of failing.
     */
    private Properties loadInstalledProperties() throws IOException {
        Properties props = new Properties();
        Path properties = agentPathHelper.getInstalledPropertiesFile();
        if (isReadableRegularFile(properties)) {
            try (InputStream in = Files.newInputStream(properties);
                    BufferedInputStream bin = new BufferedInputStream(in)) {
                props.load(bin);
            }
        }
        return props;
    }
    
    /**
     * Example: with vendor "hcl", the key "HCL/Agent/java.home" qualifies because the lowercased
     * key contains "hcl" and it ends with "/java.home". Properties iterates in hash order, so when
     * several keys match, which one is used is unspecified. The first one with a non-empty value
     * is returned even when parseJavaHome rejects it.
     */
    private Path getVendorJavaHome(Properties props, String vendor) {
        for (Object objKey : props.keySet()) {
            String key = objKey.toString();
            if (key.endsWith("/java.home")
                    && key.toLowerCase(Locale.US).contains(vendor)) {
                String val = props.getProperty(key);
                if (val != null && !(val = val.trim()).isEmpty()) {
                    this.legacyProperty = key;
                    return parseJavaHome(val);
                }
            }
        }
        return null;
    }
    
    /**
     * @return May be null
     */
    private Path getJavaHomeFromEnvironment() {
        this.source = "environment";
        String val = environment.get(JAVAHOME_ENVKEY);
        // On Windows JAVA_HOME is often set with surrounding double quotes, which must be removed
        // before Paths.get.
        val = sanitizeWindowsEnvironmentJavaHome(val);
        return parseJavaHome(val);
    }
    
    /**
     * @return May be null
     */
    private Path getJavaHomeFromCurrentJVM() {
        this.source = "jvm";
        String javahome = systemProperties.getProperty("java.home");
        return parseJavaHome(javahome);
    }
    
    /**
     * Converts to an absolute and normalized path.  Verifies that a java
     * executable can be found. 
     * @param val May be null
     * @return May be null if java exe pattern not found
     */
    private Path parseJavaHome(String val) {
        // A null, empty or whitespace-only value is treated as "no candidate" rather than as the
        // current directory.
        if (val == null || (val = val.trim()).isEmpty()) {
            return null;
        }
        
        try {
            // Relative values resolve against the process working directory, and normalize removes
            // "." and ".." segments; for example "jdk/../jdk17" becomes <cwd>/jdk17.
            Path javaHome = Paths
                    .get(val)
                    .toAbsolutePath()
                    .normalize();
            
            if (!isJavaExeFound(javaHome)) {
                return null;
            }
            
            return javaHome;
        }
        catch (InvalidPathException e) {
            // Malformed path syntax, such as characters illegal on the platform, counts as "not
            // found" so the caller moves on to the next source.
            debug("Invalid path syntax", e);
            return null;
        }
    }
    
    private boolean isJavaExeFound(Path javaHome) {
        JavaHomeValidator.Result result = javaHomeValidator.validate(javaHome);
        boolean valid = result.isValid();
        // The isDebug check skips building the message when debugging is off, even though debug
        // checks again.
        if (!valid && isDebug()) {
            debug(String.format("Invalid javahome: javahome=[%s] reason=[%s]", javaHome, result.getInvalidReason()), null);
        }
        return valid;
    }
    
    /**
     * @return false if not regular file or not readable
     */
    private boolean isReadableRegularFile(Path path) {
        return Files.isRegularFile(path) && Files.isReadable(path);
    }
    
    private void debug(String msg, Throwable throwable) {
        if (isDebug()) {
            // Locking the stream keeps the message and stack trace together when other code also
            // synchronizes on the same stream.
            synchronized (debugStream) {
                if (msg != null) {
                    debugStream.println(msg);
                }
                if (throwable != null) {
                    throwable.printStackTrace(debugStream);
                }
                debugStream.flush();
            }
        }
    }
    
    /**
     * The environment is read once, so later changes to the map are not seen. Values are trimmed
     * and parsed case-insensitively, so " TRUE " enables debugging while "1" or "yes" do not.
     */
    private boolean isDebug() {
        if (this.debug == null) {
            String v = environment.get(DEBUG_JAVAHOME_ENVKEY);
            this.debug = (v != null) 
                    && !(v = v.trim()).isEmpty() 
                    && Boolean.parseBoolean(v);
        }
        
        return this.debug;
    }
    
    /**
     * Only one surrounding pair of double quotes is removed, and only on Windows; for example
     * "\"C:\\Java\\jdk\"" becomes C:\Java\jdk. The length check stops a lone quote character from
     * being stripped to nothing.
     */
    private String sanitizeWindowsEnvironmentJavaHome(String val) {
        if (osHelper.isWindows()) {
            if (val != null && val.length() >= 2 
                    && val.charAt(0) == '\"' && val.charAt(val.length() - 1) == '\"') {
                val = val.substring(1, val.length() - 1);
            }
        }
        
        return val;
    }
}
