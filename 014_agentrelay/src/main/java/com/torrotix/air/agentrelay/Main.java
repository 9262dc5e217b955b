package com.torrotix.air.agentrelay;

import com.torrotix.commons.util.IO;
import com.torrotix.commons.util.UniqueIDGenerator;
import com.torrotix.commons.util.crypto.CryptStringUtil;
import com.torrotix.commons.util.logging.JULBridgeInit;
import com.torrotix.commons.util.properties.LayoutPreservingProperties;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class Main {
    private static Logger log;
    
    public static final String AGENT_RELAY_PROP_FILE_PATH = "conf/agentrelay.properties";
    
    public static final String AGENT_RELAY_SECURED_PROP_FILE_PATH = "conf/secured-agentrelay.properties";
    

    /**
     * Starts the relay without the monitor, from the relay home.
     */
    public static void main(String[] args) throws Exception {
        main();
    }

    /**
     * Main method
     */
    public static void main() 
        throws Exception {
        
        JULBridgeInit.initJavaLoggingBridge();
        
        Logger log = getLog();
        
        Properties props = loadRelayProperties();
        // Passing System::exit means a configuration error ends the process with status 1.
        AgentRelay relay = new AgentRelay(props, System::exit);
        AgentRelayShutdownHook agentRelayShutdownHook = new AgentRelayShutdownHook(relay);
        // Registered before start(), so a JVM shutdown during startup still reaches the hook.
        Runtime.getRuntime().addShutdownHook(agentRelayShutdownHook);
        relay.start();

        File shutdownFile = new File(AgentRelay.SHUTDOWN_FILE_PATH);
        // Polls every 1000 ms; ShutdownMonitor rejects intervals under 500. As a daemon thread it
        // does not keep the JVM alive by itself.
        ShutdownMonitor shutdownMonitor = new ShutdownMonitor(shutdownFile, relay, 1000L);
        shutdownMonitor.setDaemon(true);
        shutdownMonitor.start();

        log.info("Awaiting shutdown");
        // Blocks until stop() releases the signal, whether stop() came from the hook, the monitor
        // or elsewhere.
        relay.awaitShutdown();
        log.info("Shutdown");
    }

    /**
     * Loads the relay properties
     * @return the loaded properties
     * @throws IOException if there are IO issues
     * @throws GeneralSecurityException if there are encryption issues 
     */
    private static Properties loadRelayProperties()
        throws IOException, GeneralSecurityException {
    
        File propsFile = new File(AGENT_RELAY_PROP_FILE_PATH);
        File securedPropsFile = new File(AGENT_RELAY_SECURED_PROP_FILE_PATH);
        
        Properties result = loadRelayPropertiesFiles(propsFile, securedPropsFile);
        
        // Makes every loaded property visible through System.getProperty, which initSSLSettings
        // relies on. Values are trimmed here but stay untrimmed in the returned map. Secured
        // values are copied in their stored form.
        for (Map.Entry<?, ?> e : result.entrySet()) {
            String key = e.getKey().toString();
            String val = e.getValue().toString();
            System.setProperty(key, val.trim());
        }
        
        return result;
    }
    
    /**
     * Loads the relay properties
     * @param propsFile the regular properties file
     * @param securedPropsFile the file containing secured properties
     * @return the loaded properties
     * @throws IOException if there are IO issues
     * @throws GeneralSecurityException if there are encryption issues 
     */
    static Properties loadRelayPropertiesFiles(File propsFile, 
            File securedPropsFile) 
        throws IOException, GeneralSecurityException {
    
        getLog().info("Loading " + propsFile);
        
        LayoutPreservingProperties props = loadProps(propsFile);
        
        // A missing file yields empty properties, not an error.
        LayoutPreservingProperties securedProps = loadProps(securedPropsFile);
        
        boolean updateFiles = false;
        
        if (filterNullValueStrings(props)) {
            updateFiles = true;
        }
        
        if (filterNullValueStrings(securedProps)) {
            updateFiles = true;
        }
        
        // None of these keys may stay in the plain file. Each is moved to the secured file; if the
        // secured file already has that key, the secured value wins and the plain value is
        // dropped.
        String[] securedNames = {
            "agentrelay.keystore.password", 
            "agentrelay.cert.password",
            "agentrelay.codestation.cert.password", 
            "agentrelay.codestation.server_password",
            "agentrelay.install.service.password", 
            "agentcomm.keystore.password", 
            "agentcomm.truststore.password", 
            "codestation.cert.password",
            "codestation.keystore.password",
        };
        
        for (String key : securedNames) {
            String val = (String) props.remove(key);
            
            if (val != null) {
                updateFiles = true;
                
                if (!securedProps.containsKey(key)) {
                    securedProps.setProperty(key, val);
                }
            }
        }
        
        // Non-empty values not yet encrypted are scrambled in place. Empty values stay empty.
        for (String key : securedNames) {
            String val = securedProps.getProperty(key);
            
            if ((val != null) && (!val.isEmpty())) {
                if (!CryptStringUtil.isEncrypted(val)) {
                    updateFiles = true;
                    
                    val = CryptStringUtil.scramble(val);
                    securedProps.setProperty(key, val);
                }
            }
        }
        
        String jmsBrokerId = props.getProperty(AgentRelayProperties.JMS_BROKER_ID);
        // A missing or blank broker ID gets a generated one. It is written back so the same ID is
        // used on later starts.
        if (jmsBrokerId == null || StringUtils.isBlank(jmsBrokerId)) {
            updateFiles = true;
            props.setProperty(AgentRelayProperties.JMS_BROKER_ID, UniqueIDGenerator.getNextID());
        }

        // Files are rewritten only when something changed. The secured file is saved first, so
        // moved passwords are stored there before the plain file loses them.
        if (updateFiles) {
            saveProps(securedProps, securedPropsFile);
            saveProps(props, propsFile);
        }
        
        // On duplicate keys the secured value overrides the plain one.
        Properties result = new Properties();
        result.putAll(props);
        result.putAll(securedProps);
        return result;
    }

    /**
     * Load the relay properties file
     *
     * @param propsFile the file containing the properties
     *
     * @return the loaded properties
     * @throws IOException if there are IO issues
     */
    static LayoutPreservingProperties loadProps(File propsFile)
    throws IOException {
        getLog().info("Loading " + propsFile);

        LayoutPreservingProperties props = new LayoutPreservingProperties();

        // A missing path or a directory leaves the properties empty.
        if (propsFile.isFile()) {
            try (BufferedInputStream in = IO.openInput(propsFile)) {
                props.load(in);
            }
        }

        return props;
    }

    /**
     * Save the relay properties
     *
     * @param props the properties to save
     * @param propsFile the file into which the properties will be saved
     * @throws IOException if there are IO issues
     */
    static void saveProps(Properties props, File propsFile)
    throws IOException {
        getLog().info("Saving " + propsFile);

        // Writes to a uniquely named temp file beside the target, so the target is replaced only
        // after store() completes.
        File tempFile = new File(propsFile.getPath() + "." + UUID.randomUUID() + ".tmp");
        try {
            try (OutputStream os = IO.openOutput(tempFile)) {
                props.store(os, null);
            }
            IO.move(tempFile, propsFile);
        }
        finally {
            // Removes the temp file if store or move failed. After a successful move, the temp
            // file is already gone.
            tempFile.delete();
        }
    }
    
    /**
     * Finds properties whose value is the string "null" and sets their value to an empty 
     * string. Returns true if such a value is found.
     * @param props the properties for which to filter
     * @return true if a null value string is found, false otherwise
     */
    private static boolean filterNullValueStrings(Properties props) {
        Set<String> nullValueKeys = props.entrySet().stream()
        .filter(e -> {
            // Trimmed and compared ignoring case, so " NULL " also matches and is replaced by "".
            String val = String.valueOf(e.getValue()).trim();
            return "null".equalsIgnoreCase(val);
        })
        .map(Map.Entry::getKey)
        .filter(String.class::isInstance)
        .map(String.class::cast)
        .collect(Collectors.toSet());
        
        nullValueKeys.stream().forEach(k -> props.setProperty(k, ""));
        
        return !nullValueKeys.isEmpty();
    }

    private static Logger getLog() {
        Logger lg = log;
        if (lg == null) {
            // Created lazily; a race only repeats the lookup.
            log = lg = Logger.getLogger(AgentRelayWorker.class);
        }
        return lg;
    }
}
