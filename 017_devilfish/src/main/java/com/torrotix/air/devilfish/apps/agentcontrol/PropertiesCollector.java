/*
 * Gathers a flat string map that describes the agent host: environment variables, the hostname,
 * JVM system properties, the addresses of each network interface, and the local address the agent
 * uses to reach a given server URL. getProperties merges these in a fixed order. The IP probe is
 * the only step that records failures into the shared errors map, which getErrors then exposes
 * read-only, so callers must call getProperties before getErrors. Hostname and interface lookup
 * failures are only logged.
 */
package com.torrotix.air.devilfish.apps.agentcontrol;

import com.torrotix.commons.util.StringUtil;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.URI;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

public class PropertiesCollector {
    private static final Logger log = Logger.getLogger(PropertiesCollector.class);

    
    private String serverWebUrl;
    
    /**
     * Filled only by getAgentIP under the key ERROR_HTTP_CONNECT, so it stays empty until
     * getProperties has run.
     */
    private Map<String, String> errors = new HashMap<String, String>();
    
    
    public PropertiesCollector(String serverWebUrl) {
        this.serverWebUrl = serverWebUrl;
    }
    
    /**
     * @return properties collected by this agent
     */
    public HashMap<String, String> getProperties() {
        // Later put and putAll calls overwrite earlier keys, so an environment variable named
        // "Hostname" or "ip" is replaced by the collected value; the "sys." prefix keeps JVM
        // properties from clashing. Each call builds a fresh map and repeats every lookup,
        // including a new socket connection.
        HashMap<String, String> result = new HashMap<String, String>();
        
        //environment variables
        result.putAll(System.getenv());
        
        //hostname - constant across restarts
        String hostName = getHostname();
        // A missing hostname or IP is left out of the map rather than stored as null.
        if (hostName != null) {
            result.put("Hostname", hostName);
        }
        
        //JVM properties (java.version, etc)        
        result.putAll(getJVMProperties());
        
        //network properties (if ips, etc)
        result.putAll(getNetworkProperties());
        
        //ip address by which agent is visible to server - possibly varies across reboots
        String ip = getAgentIP();
        if (ip != null) {
            result.put("ip", ip);
        }
        
        return result;
    }
    
    /**
     * @return errors that occurred during collection of properties of this agent.
     * All errors are warnings (indicating a problem, but it is ok to move on)
     */
    public Map<String, String> getErrors() {
        // Returns a read-only view of the live map, so it also shows entries added by later
        // getProperties calls.
        return Collections.unmodifiableMap(errors);
    }
    
    /**
     * Tries the canonical name first and falls back to the plain local hostname; returns null only
     * when both lookups throw.
     */
    private String getHostname() {
        String hostName = null;
        try {
            hostName = InetAddress.getLocalHost().getCanonicalHostName();
        }
        catch (Exception e) {
            String msg = "Could not resolve canonical hostname";
            log.warn(msg);
            if (log.isDebugEnabled()) {
                log.debug(msg + ": " + e.getMessage(), e);
            }
            try {
                hostName = InetAddress.getLocalHost().getHostName();
            }
            catch (Exception ex) {
                msg = "Could not resolve any hostname";
                log.warn(msg);
                if (log.isDebugEnabled()) {
                    log.debug(msg + ": " + ex.getMessage(), ex);
                }
            }
        }
        return hostName;
    }
    
    private Map<String, String> getJVMProperties() {
        Map<String, String> sysPropertyMap = new HashMap<String, String>();
        Properties sysProperties = System.getProperties();
        for (Object key : sysProperties.keySet()) {
            // Each key gets a "sys." prefix, so java.version becomes sys.java.version and stays
            // apart from environment variable names.
            sysPropertyMap.put("sys." + key, sysProperties.get(key).toString());
        }
        return sysPropertyMap;
    }

    /**
     * Returns a map with properties 'if-[interface name]-[index]-ip', for each interface and its ip addresses
     */
    private Map<String, String> getNetworkProperties() {
        Map<String, String> networkProperties = new HashMap<String, String>();
        
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while (interfaces.hasMoreElements()) {
                final NetworkInterface netInterface = interfaces.nextElement();
                final String prefix = "if-";
                final String name = netInterface.getName();
                // The index restarts at 0 for each interface, giving keys such as if-eth0-0-ip and
                // if-eth0-1-ip in enumeration order.
                int i = 0;
                
                final Enumeration<InetAddress> inetAddresses = netInterface.getInetAddresses();
                while (inetAddresses.hasMoreElements()) {
                    final InetAddress inetAddress = inetAddresses.nextElement();
                    final String suffix = "-" + i + "-ip";                
                    String propName = prefix + name + suffix;
                    networkProperties.put(propName, inetAddress.getHostAddress());                
                    i++;
                }
            }
        }
        catch (Exception e) {
            // An exception stops the enumeration; the entries collected before it are still
            // returned.
            log.error("Failed to obtain network properties: " + e.getMessage(), e);
        }
        
        return networkProperties;
    }
    
    /**
     * Finds the local address used to reach the server by opening a TCP connection to it, or to
     * the configured HTTP proxy, and reading the socket's local address; returns null on any
     * failure.
     */
    private String getAgentIP() {
        String result = null;
        
        String host = null;
        int port = 0;
        Socket socket = null;
        try {
            URI serverURI = new URI(serverWebUrl);
            host = serverURI.getHost();
            port = serverURI.getPort();
            
            // With no explicit port, http maps to 80 and https to 443; any other scheme throws and
            // is recorded as an error.
            if (port == -1) {
                if ("http".equalsIgnoreCase(serverURI.getScheme())) {
                    port = 80;
                }
                else if ("https".equalsIgnoreCase(serverURI.getScheme())) {
                    port = 443;
                }
                else {
                    throw new RuntimeException("Unexpected URI scheme: " + serverURI.getScheme());
                }
            }
            
            // When http.proxyHost is set, the probe connects to the proxy instead, and
            // http.proxyPort defaults to 80.
            String proxyHost = System.getProperty("http.proxyHost");
            if (!StringUtil.isEmpty(proxyHost)) {
                host = proxyHost;
                port = Integer.parseInt(System.getProperty("http.proxyPort", "80"));
            }
            
            try {
                log.info("Checking connection to " + host + ":" + port + "...");
                socket = new Socket(host, port);
                result = socket.getLocalAddress().toString();
                log.info("HTTP connection successful.");
            }
            finally {
                if (socket != null) {
                    socket.close();
                }
            }
            
            while (result.startsWith("/")) {
                result = result.substring(1);
            }
        }
        catch (Throwable t) {
            // Every Throwable is caught so the probe never breaks collection. The error entry
            // records the target host:port, which is still null and 0 if parsing the URI failed,
            // followed by the full stack trace.
            log.error("Error obtaining IP: " + t.getMessage(), t);

            StringWriter errorWriter = new StringWriter();
            PrintWriter errorPrintWriter = new PrintWriter(errorWriter);
            t.printStackTrace(errorPrintWriter);
            
            String message = "Connecting to " + host + ":" + port + ": \n" + errorWriter;
            errors.put("ERROR_HTTP_CONNECT", message);
        }
        
        return result;
    }
}
