package com.torrotix.air.agentrelay;

import com.torrotix.air.devilfish.agentcomm.RelayId;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Agent relay properties
 */
public class AgentRelayProperties
    extends Properties {

    private static final long serialVersionUID = 1L;
    private static final Logger log = LoggerFactory.getLogger(AgentRelayProperties.class);
    
    // Property Keys
    public static final String JMS_BROKER_ID = "agentrelay.jms_proxy.id";
    public static final String VERSION_FILE = "conf/installed.version";
    public static final String VERSION = "installed.version";
    public static final String RELAY_HTTP_PORT = "agentrelay.http_proxy.port";
    public static final String RELAY_NAME = "agentrelay.jms_proxy.name";
    public static final String RELAY_HOSTNAME = "agentrelay.jms_proxy.relay_host";
    
    /**
     * Built once from this instance and returned as the same object on every call.
     */
    private final WebAgentCommConfig webAgentCommConfig;
    
    /**
     * Constructor
     */
    public AgentRelayProperties() {
        super();
        // the HTTP agent comm client configuration
        this.webAgentCommConfig = new WebAgentCommConfig(this);
    }
    
    /** 
     * Delegates to {@link Properties#equals(Object)}.
     * @param o the instance of Object with which to compare
     * @return true if equal
     */
    @Override
    public synchronized boolean equals(Object o) {
        // Both overrides only add synchronized and delegate, so equality and hashing match
        // Properties.
        return super.equals(o);
    }
    
    /** 
     * Delegates to {@link Properties#hashCode()}.
     * @return the hash code
     */
    @Override
    public synchronized int hashCode() {
        return super.hashCode();
    }
    
    /**
     * Get the endpoint ID. This value will be unique to this particular agent relay and will use a 
     * well-known prefix.
     * @return the endpoint ID
     */
    public String getJmsEndpointId() {
        // A broker ID of "abc" gives "agentRelay-abc". A missing ID gives "agentRelay-null".
        return "agentRelay-" + getJmsBrokerId();
    }
    
    /**
     * Get the unique identifier for this relay
     * @return the relay ID
     */
    public RelayId getRelayId() {
        return new RelayId(getJmsEndpointId());
    }
    
    /**
     * Get the JMS broker ID for this relay
     * @return the ID as a String, or null if one has not been set
     */
    public String getJmsBrokerId() {
        return getProperty(JMS_BROKER_ID);
    }

    /**
     * Get the installed version from the version file
     * @return the version as a String
     * @throws IOException if an error occurs
     */
    public String getVersion() throws IOException {
        // Reads conf/installed.version relative to the working directory on every call. A missing
        // file throws IOException; a missing key returns null.
        Properties props = new Properties();
        File versionFile = new File(VERSION_FILE);
        try (InputStream ins = new FileInputStream(versionFile)) {
            props.load(ins);
        }
        return props.getProperty(VERSION);
    }

    /**
     * Get the relay name.
     * @return the relay name, or null if it has not been set
     */
    public String getRelayName() {
        return getProperty(RELAY_NAME);
    }
    
    /**
     * Get the agent relay home directory.
     * @return a File pointing to the agent relay home directory
     */
    public File getRelayHome() {
        // The working directory is taken as relay home, the same base the relative conf/ paths
        // resolve against.
        return new File("").getAbsoluteFile();
    }

    /**
     * Get the relay hostname.
     * @return the relay hostname as a String
     */
    public String getRelayHostname() {
        return getProperty(RELAY_HOSTNAME);
    }
    
    /**
     * Get the relay http proxy port. Will return the default port number if not found or not valid.
     * @return the port
     */
    public int getRelayHttpProxyPort() {
        String portStr = getProperty(RELAY_HTTP_PORT);
        
        // Any parse failure, including a missing key, keeps 20080. A value of " 8080 " is trimmed
        // by getProperty and gives 8080.
        int port = 20080;
        try {
            port = Integer.parseInt(portStr);
        }
        catch (Exception e) {
            if (log.isDebugEnabled()) {
                log.debug("Failed to parse http port. Using default of 20080.", e);
            }
        }
        
        return port;
    }

    /**
     * Get the HTTP agent comm client configuration from this properties file
     * @return the WebAgentCommConfig
     */
    public WebAgentCommConfig getWebAgentCommConfig() {
        return this.webAgentCommConfig;
    }

    /**
     * @see java.util.Properties#getProperty(java.lang.String)
     */
    @Override
    public String getProperty(String key) {
        // Every getter in this class goes through here, so values come back without surrounding
        // whitespace.
        return trim(super.getProperty(key));
    }
    
    /**
     * Null passes through unchanged.
     */
    private String trim(String s) {
        if (s != null) {
            s = s.trim();
        }
        
        return s;
    }
}
