/*
 * Gathers facts about the machine into one string map and keeps any connection failure in a
 * separate errors map. getProperties layers the environment variables, the host name, the JVM
 * system properties under a sys. prefix, one entry per interface address, and the local address
 * used to reach the server URL. Of these steps only getAgentIP writes to errors, so getErrors has
 * content only after getProperties has run. The other lookups log their failures and leave their
 * keys out.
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
    /**
     * Parsed as a URI by getAgentIP on each getProperties call; its host and port, or the scheme's
     * default port, are the connection target unless a proxy is set.
     */
    private String serverWebUrl = null;
    /**
     * Written only by getAgentIP, under one key that each failing call overwrites; callers read it
     * through getErrors.
     */
    private Map<String, String> errors = new HashMap<String, String>();

    public PropertiesCollector(String serverWebUrl) {
        this.serverWebUrl = serverWebUrl;
    }

    /**
     * Builds a new map on every call and adds the sources in order, so a later key replaces an
     * earlier one: environment, then Hostname, then sys.*, then if-*, then ip. An environment
     * variable named Hostname or ip is therefore replaced whenever that value is found.
     */
    public HashMap<String, String> getProperties() {
        HashMap<String, String> result = new HashMap<String, String>();
        Map<String, String> envMap = System.getenv();
        result.putAll(envMap);

        String hostName = getHostname();
        if (hostName != null) {
            result.put("Hostname", hostName);
        }

        result.putAll(getJVMProperties());

        result.putAll(getNetworkProperties());
        // Opens a real TCP connection, so this call can block, and a failure adds
        // ERROR_HTTP_CONNECT to errors while ip is left out of the result.
        String ip = getAgentIP();
        if (ip != null) {
            result.put("ip", ip);
        }
        return result;
    }

    public Map<String, String> getErrors() {
        // A read-only view of the live map, so it also shows entries that later getProperties
        // calls add.
        return Collections.unmodifiableMap(errors);
    }
    
    /**
     * Returns null only when both lookups throw; getProperties then leaves Hostname out.
     */
    private String getHostname() {
        String hostName = null;
        try {
            // A stab in the dark at getting our hostname should give us
            // something useful. Get the canonical hostname first, then
            // regular hostname as a backup.
            hostName = java.net.InetAddress.getLocalHost().getCanonicalHostName();
            
        } catch (Exception e) {
            log.error("Could not get canonical hostname : " + e.getMessage(), e);
            // The plain host name is tried only when the canonical lookup threw.
            try {
                hostName = java.net.InetAddress.getLocalHost().getHostName();
            }
            catch (Exception ex) {
                log.error("Could not get hostname : " + ex.getMessage(), ex);
            }
        }
        return hostName;
    }

    private Map<String, String> getJVMProperties() {

        Map<String, String> sysPropertyMap = new HashMap<String, String>();

        Properties sysProperties = System.getProperties();

        // Every key gets the sys. prefix, e.g. java.version becomes sys.java.version, so these
        // keys do not clash with environment variable names.
        for (Object key : sysProperties.keySet()) {
            sysPropertyMap.put("sys." + key, sysProperties.get(key).toString());
        }

        return sysPropertyMap;
    }

    private Map<String, String> getNetworkProperties() {

        Map<String, String> networkProperties = new HashMap<String, String>();

        Enumeration<NetworkInterface> interfaces;
        try {
            interfaces = NetworkInterface.getNetworkInterfaces();

            // Keys take the form if-<interface>-<index>-ip and the index starts again at 0 for
            // each interface, e.g. eth0 with two addresses gives if-eth0-0-ip and if-eth0-1-ip.
            while (interfaces.hasMoreElements()) {
                NetworkInterface netInterface = (NetworkInterface) interfaces.nextElement();

                String prefix = "if-";
                String name = netInterface.getName();
                String suffix;

                int i = 0;
                Enumeration<InetAddress> inetAddresses = netInterface.getInetAddresses();
                while (inetAddresses.hasMoreElements()) {
                    InetAddress inetAddress = (InetAddress) inetAddresses.nextElement();
                    suffix = "-" + i + "-ip";
                    String propName = prefix + name + suffix;

                    networkProperties.put(propName, inetAddress.getHostAddress());
                    i++;
                }
            }
        }
        catch (Exception e) {
            // An exception stops the scan, but the entries gathered before it are still returned.
            log.error("Failed to obtain network properties: " + e.getMessage(), e);
        }
        return networkProperties;
     
    }

    private String getAgentIP() {
        String result = null;
        String host = null;
        int port = 0;
        
        Socket socket = null;
        try {
            URI serverURI = new URI(serverWebUrl);
            host = serverURI.getHost();
            port = serverURI.getPort();
            if (port == -1) {
                if ("http".equalsIgnoreCase(serverURI.getScheme())) {
                    port = 80;
                }
                else if ("https".equalsIgnoreCase(serverURI.getScheme())) {
                    port = 443;
                }
                else {
                    // Any other scheme ends up in the Throwable handler below and is recorded as a
                    // connect error.
                    throw new RuntimeException("Unexpected URI scheme: " + serverURI.getScheme());
                }
            }
            
            // With a proxy set, the connection goes to the proxy, so the address reported is the
            // one that routes there. Without http.proxyPort the JVM's default, 80, is used.
            String proxyHost = System.getProperty("http.proxyHost");
            if (!StringUtil.isEmpty(proxyHost)) {
                host = proxyHost;
                port = Integer.parseInt(System.getProperty("http.proxyPort", "80"));
             
            }
            try {
                log.info("Checking connection to " + host + ":" + port + "...");
                // The socket is opened only to learn which local address the OS chooses for this
                // route; nothing is written to it.
                socket = new Socket(host, Integer.valueOf(port));
                result = socket.getLocalAddress().toString();
                log.info("HTTP connection successful.");
            }
            finally {
                if (socket != null) {
                    socket.close();
                }
            }
            
            // remove initial '/' from local address
            while (result.startsWith("/")) {
                result = result.substring(1);
            }
        }
        catch (Throwable t) {
            // Throwable is caught, so a bad URI, an unknown scheme and a failed connect all give a
            // null IP plus an errors entry instead of making getProperties fail.
            log.error("Error obtaining IP: " + t.getMessage(), t);
            
            StringWriter errorWriter = new StringWriter();
            PrintWriter errorPrintWriter = new PrintWriter(errorWriter);
            t.printStackTrace(errorPrintWriter);
            
            // host and port show how far parsing got; a malformed URL gives Connecting to null:0.
            String message = "Connecting to " + host + ":" + port + ": \n" + errorWriter;
            errors.put("ERROR_HTTP_CONNECT", message);
        }

        return result;
    }
}
