/*
 * Gathers a flat string map describing the local node: the global Environment entries, a hostname,
 * every JVM system property prefixed with "sys.", each network interface address, and the local IP
 * used to reach the server. Hostname and IP come from an optional AgentNetworkInfoLookup first,
 * and otherwise from local name resolution or a test socket to the server URL or the configured
 * HTTP proxy. A failed connection is stored as a message in the errors map instead of being
 * thrown. Finally the monitor-port system property and JAVA_MAIN_CLASS_<digits> keys are removed.
 */
package com.torrotix.air.agent;

import static java.util.Objects.requireNonNull;

import com.torrotix.air.devilfish.apps.agentcontrol.PropertiesCollector;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.commons.util.environment.Environment;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.URI;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * Collects the system properties for the local MW node
 */
public class PropertiesCollectorImpl implements PropertiesCollector
{
    private static final Logger log = Logger.getLogger(PropertiesCollectorImpl.class);

    /**
     * matches() needs the whole key to fit, so JAVA_MAIN_CLASS_1234 is removed but a key with
     * extra text around it is kept.
     */
    private static final Pattern macMainClassEnvVarPattern = Pattern.compile("JAVA_MAIN_CLASS_\\d+");

    public static String ERROR_HTTP_CONNECT = "ERROR_HTTP_CONNECT";

    private String serverWebUrl;

    private AgentNetworkInfoLookup netInfoLookup;

    /**
     * serverWebUrl stays null here, so the IP depends on the lookup. If the lookup returns null,
     * new URI(null) throws, and the failure is recorded as an HTTP connect error.
     */
    public static PropertiesCollectorImpl createWithAgentNetworkInfoLookup(AgentNetworkInfoLookup netInfoLookup) {
        return new PropertiesCollectorImpl(null, requireNonNull(netInfoLookup));
    }

    /**
     * Filled only by getAgentIP under ERROR_HTTP_CONNECT; a later failure overwrites the earlier
     * message and a success does not clear it.
     */
    private Map<String,String> errors = new HashMap<String, String>();


    /**
     * With no lookup, the hostname always comes from local resolution and the IP from a socket
     * opened toward this URL.
     */
    public PropertiesCollectorImpl(String serverWebUrl) {
        this(serverWebUrl, null);
    }

    private PropertiesCollectorImpl(String serverWebUrl, AgentNetworkInfoLookup netInfoLookup) {
        this.serverWebUrl = serverWebUrl;
        this.netInfoLookup = netInfoLookup;
    }


    /**
     * @see com.torrotix.air.devilfish.apps.agentcontrol.PropertiesCollector#getProperties()
     */
    public Map<String,String> getProperties() {
        HashMap<String,String> result = new HashMap<String,String>();
        // Later put and putAll calls overwrite Environment entries with the same key, so collected
        // values take precedence.
        result.putAll(Environment.getGlobalInstance().toImmutableMap());

        String hostName = getHostname();
        if (hostName != null) {
            result.put("Hostname", hostName);
        }


        result.putAll(getJVMProperties());

        result.putAll(getNetworkProperties());

        String ip = getAgentIP();
        if (ip != null) {
            result.put("ip", ip);
        }

        removeFrequentlyChangingProperties(result);

        return result;
    }

    /**
     * A read-only view over the live map, so it shows errors recorded by later getProperties
     * calls.
     */
    public Map<String,String> getErrors() {
        return Collections.unmodifiableMap(errors);
    }


    /**
     * Uses the lookup's name if present, then the canonical local name, then the plain local host
     * name, and returns null when both resolution attempts fail.
     */
    private String getHostname() {
        if (netInfoLookup != null) {
            String name = netInfoLookup.getHostName();
            if (name != null) {
                return name;
            }
        }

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


    private Map<String,String> getJVMProperties() {
        Map<String,String> sysPropertyMap = new HashMap<String,String>();

        Properties sysProperties = System.getProperties();
        for (Object key : sysProperties.keySet()) {
            // Keys become names such as sys.java.version; toString turns any non-String value into
            // a string.
            sysPropertyMap.put("sys." + key, sysProperties.get(key).toString());
        }

        return sysPropertyMap;
    }


    private Map<String,String> getNetworkProperties() {
        Map<String,String> networkProperties = new HashMap<String,String>();

        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while (interfaces.hasMoreElements()) {
                NetworkInterface netInterface = interfaces.nextElement();
                String prefix = "if-";
                String name = netInterface.getName();
                // Counts addresses per interface, so eth0 with two addresses gives if-eth0-0-ip
                // and if-eth0-1-ip.
                int i = 0;

                Enumeration<InetAddress> inetAddresses = netInterface.getInetAddresses();
                while (inetAddresses.hasMoreElements()){
                    InetAddress inetAddress = inetAddresses.nextElement();

                    String suffix = "-" + i + "-ip";
                    String propName = prefix + name + suffix;

                    networkProperties.put(propName, inetAddress.getHostAddress());
                    i++;
                }
            }
        }
        catch (Exception e) {
            // A failure part-way still returns the entries collected before it, not an empty map.
            log.error("Failed to obtain network properties: " + e.getMessage(), e);
        }

        return networkProperties;
    }


    private String getAgentIP() {
        if (netInfoLookup != null) {
            String ip = netInfoLookup.getIp();
            if (ip != null) {
                return ip;
            }
        }


        String result = null;

        String host = null;
        int port = 0;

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
                    // Caught by the outer handler and recorded like a failed connection.
                    throw new RuntimeException("Unexpected URI scheme: " + serverURI.getScheme());
                }
            }

            // A non-empty http.proxyHost replaces the target even for https URLs, with the port
            // defaulting to 80.
            String proxyHost = System.getProperty("http.proxyHost");
            if (!StringUtil.isEmpty(proxyHost)) {
                host = proxyHost;
                port = Integer.parseInt(System.getProperty("http.proxyPort", "80"));
            }

            Socket socket = null;
            try {
                log.info("Checking connection to " + host + ":" + port + "...");
                // A real TCP connection makes the OS choose the outgoing interface, and that
                // socket's local address is the IP reported.
                socket = new Socket(host, port);
                result = socket.getLocalAddress().getHostAddress();
                log.info("HTTP connection successful.");
            }
            finally {
                // Closing in finally releases the socket even when reading its local address
                // fails.
                if (socket != null) {
                    socket.close();
                }
            }
        }
        catch (Throwable t) {
            // Throwable is caught, so any failure gives a null IP plus an error entry instead of
            // aborting getProperties.
            log.error("Error obtaining IP: " + t.getMessage(), t);

            StringWriter errorWriter = new StringWriter();
            PrintWriter errorPrintWriter = new PrintWriter(errorWriter);
            t.printStackTrace(errorPrintWriter);

            // host and port keep whatever was resolved before the failure, so an unparseable URL
            // reports null:0.
            String message = "Connecting to " + host + ":" + port + ": \n" + errorWriter;

            errors.put(ERROR_HTTP_CONNECT, message);
        }

        return result;
    }

    private void removeFrequentlyChangingProperties(Map<String, String> properties) {
        properties.remove("sys.com.torrotix.air.mw.common.Monitor.port");

        // Removing through the iterator avoids a ConcurrentModificationException while scanning
        // the map.
        Iterator<Map.Entry<String, String>> i = properties.entrySet().iterator();
        while (i.hasNext()) {
            if (macMainClassEnvVarPattern.matcher(i.next().getKey()).matches()) {
                i.remove();
            }
        }
    }
}
