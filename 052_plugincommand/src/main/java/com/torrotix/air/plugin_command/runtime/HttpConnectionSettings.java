package com.torrotix.air.plugin_command.runtime;

import com.torrotix.commons.util.StringUtil;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.log4j.Logger;

/**
 * Container for the settings for connecting to an Agent Plugin server through an http connection.
 */
public class HttpConnectionSettings {
    
    private static final Logger logger = Logger.getLogger(HttpConnectionSettings.class);
    
    /**
     * Group 1 is an optional http or https scheme, group 2 a host with no slash or colon, and
     * group 3 an optional port of digits. At most one trailing slash is allowed, so any path,
     * query or user info fails the match. For example, "example.org:8080/" yields groups null,
     * "example.org" and "8080".
     */
    public static final Pattern URI_PATTERN = 
        Pattern.compile("^(?:(http|https)://)?([^/:]+)(?::(\\d+))?/?$");
    
    public static URI parseUri(String uri) {
        Matcher matcher = URI_PATTERN.matcher(uri);
        if (matcher.matches()) {
            String scheme = matcher.group(1);
            String host = matcher.group(2);
            String port = matcher.group(3);
            
            if (scheme == null) {
                scheme = "http";
            }
            
            if (port == null) {
                port = "-1";
            }
            
            try {
                return new URI(scheme, null, host, Integer.valueOf(port), null, null, null);
            }
            catch (URISyntaxException e) {
                throw new RuntimeException("invalid url: " + uri, e);
            }
        }
        else {
            throw new RuntimeException("invalid url: " + uri);
        }
    }
    
    private URI serverUri;
    
    private String proxyHost;
    /**
     * -1 stands for no port until properties or the setter supply one.
     */
    private int proxyPort = -1;
    private String proxyUserName;
    private String proxyPassword;
    /**
     * Pattern does not override equals, so the same expression added twice is kept as two entries.
     */
    private Collection<Pattern> nonProxiedHostPatterns = new HashSet<Pattern>();
    
    /**
     * Constructor. For example "http://localhost:17001".
     * @param serverUriStr The server URI.
     * @throws NullPointerException If the URI string is null.
     */
    public HttpConnectionSettings(String serverUriStr) {
        if (serverUriStr == null) {
            throw new NullPointerException("The server URI for connecting with the server was null. "
                +"Please set 'WEB_URL' in the environment.");
        }
        URI uri = parseUri(serverUriStr);
        if (!uri.isAbsolute()) {
            throw new IllegalArgumentException("uri is not absolute: " + serverUriStr);
        }
        if (uri.getScheme() == null) {
            throw new IllegalArgumentException("uri does not specify a scheme: " + serverUriStr);
        }
        if (uri.getHost() == null) {
            throw new IllegalArgumentException("uri does not specify a host: " + serverUriStr);
        }
        
        this.serverUri = uri;
        
        // Runs only after the URI has passed every check above.
        setProxySettingsFromProperties(System.getProperties());
    }
    
    /**
     * Get the entire server address.
     * This is likely something like: 'http://localhost:17001'
     * @return The uri as a String.
     */
    public String getServerAddress() {
        return serverUri.toString();
    }
    
    public String getScheme() {
        return serverUri.getScheme();
    }
    
    public String getHostName() {
        return serverUri.getHost();
    }
    
    public int getPort() {
        return serverUri.getPort();
    }
    
    /**
     * @return the path of the server address, "" when it has none.
     */
    public String getPath() {
        String path = serverUri.getPath();
        return path == null ? "" : path;
    }
    
    /**
     * Entries in http.nonProxyHosts are split on runs of "|", so "a||b" gives two patterns. Blank
     * entries are skipped, and entries that fail to compile are logged and dropped. Patterns are
     * added to those already held and never cleared, so repeated calls accumulate them. The proxy
     * fields change only when http.proxyHost is non-empty; otherwise earlier values stay.
     */
    public void setProxySettingsFromProperties(Properties properties) {
        String nonProxyHostsProperty = properties.getProperty("http.nonProxyHosts");
        if (nonProxyHostsProperty != null) {
            for (String patternString : nonProxyHostsProperty.split("\\|+")) {
                patternString = patternString.trim();
                if (patternString.length() > 0) {
                    try {
                        Pattern pattern = convertExpressionToPattern(patternString);
                        nonProxiedHostPatterns.add(pattern);
                    }
                    catch (PatternSyntaxException e) {
                        logger.error("Invalid nonProxyHost pattern - " + patternString, e);
                    }
                }
            }
        }
        
        String hostStr = properties.getProperty("http.proxyHost");
        String portStr = properties.getProperty("http.proxyPort", "-1");
        String username = properties.getProperty("http.proxyUserName");
        // http.proxyUser wins when both user properties are set, with http.proxyUserName as its
        // fallback.
        username = properties.getProperty("http.proxyUser", username);
        String password = properties.getProperty("http.proxyPassword");
        if (! StringUtil.isEmpty(hostStr)) {
            setProxyHost(hostStr);
            try {
                // On a non-numeric port the host and credentials are still applied, and the port
                // keeps its earlier value (-1 by default).
                setProxyPort(Integer.valueOf(portStr));
            } 
            catch (NumberFormatException e) {
                logger.error("Invalid http.proxyPort property value (" + portStr 
                    + " is not a number)", e);
            }
            setProxyUserName(username);
            setProxyPassword(password);
        }
    }
    
    public String getProxyHost() {
        return proxyHost;
    }
    
    public void setProxyHost(String proxyHost) {
        this.proxyHost = proxyHost;
    }
    
    public int getProxyPort() {
        return proxyPort;
    }
    
    public void setProxyPort(int proxyPort) {
        this.proxyPort = proxyPort;
    }
    
    public String getProxyUserName() {
        return proxyUserName;
    }
    
    public void setProxyUserName(String proxyUserName) {
        this.proxyUserName = proxyUserName;
    }
    
    public String getProxyPassword() {
        return proxyPassword;
    }
    
    public void setProxyPassword(String proxyPassword) {
        this.proxyPassword = proxyPassword;
    }
    
    /**
     * A read-only view, so new patterns can enter only through setProxySettingsFromProperties.
     */
    public Collection<Pattern> getNonProxyiedHostPatterns() {
        return Collections.unmodifiableCollection(nonProxiedHostPatterns);
    }
    
    /**
     * Returns false when no proxy host is set. Otherwise it returns true unless a pattern matches
     * the whole server host. For example, pattern "*.local" with host "build.local" means no
     * proxy.
     */
    public boolean shouldProxy() {
        String host = getHostName();
        if (host == null || StringUtil.isEmpty(getProxyHost())) {
            return false;
        }
        
        boolean shouldProxy = true;
        for (Pattern nonProxyPattern : getNonProxyiedHostPatterns()) {
            if (nonProxyPattern.matcher(host).matches()) {
                shouldProxy = false;
                break;
            }
        }
        return shouldProxy;
    }
    
    protected Pattern convertExpressionToPattern(String patternString) throws PatternSyntaxException {
        // Builds a character class of the regex metacharacters, each prefixed with a backslash so
        // the class itself compiles. Escaping runs before "*" is replaced, and "*" is not in the
        // class, so "*.example.com" becomes ".*\.example\.com".
        String quoteChars = "[" + "\\.+[]^$?{}|()".replaceAll(".", "\\\\$0") + "]";
        String regexPattern = patternString.replaceAll(quoteChars, "\\\\$0").replace("*", ".*");
        
        return Pattern.compile(regexPattern);
    }
    
    /**
     * Relies on java.net.URI parsing instead of URI_PATTERN, and keeps the parsed port, -1 when
     * absent. Without a scheme, URI.create finds no host, so a bare "example.org" is read as a
     * path and rejected.
     */
    protected URI parseUriAlternate(String uri) {
        URI part = URI.create(uri.trim());
        if (part.getPath() != null && part.getPath().length() > 0) {
            throw new IllegalArgumentException("Path is not allowed - " + uri);
        }
        if (part.getQuery() != null) {
            throw new IllegalArgumentException("Query is not allowed - " + uri);
        }
        if (part.getFragment() != null) {
            throw new IllegalArgumentException("Fragment is not allowed - " + uri);
        }
        if (part.getUserInfo() != null) {
            throw new IllegalArgumentException("User Info is not allowed - " + uri);
        }
        
        String scheme = part.getScheme();
        if (scheme == null) {
            scheme = "http";
        }
        
        String host = part.getHost();
        if (host == null) {
            throw new IllegalArgumentException("A host is required - " + uri);
        }
        
        int port = part.getPort();
        
        try {
            return new URI(scheme, null, host, port, null, null, null);
        }
        catch (URISyntaxException e) {
            throw new RuntimeException("invalid url: " + uri, e);
        }
    }
}
