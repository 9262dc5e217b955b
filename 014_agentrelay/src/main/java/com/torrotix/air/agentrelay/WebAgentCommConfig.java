/*
 * Reads agent-communication settings from a caller-supplied Properties object and turns them into
 * typed values: on/off flags, a checked list of server URIs, and keystore and truststore
 * locations, types and passwords. The object keeps a reference to that Properties object, so each
 * getter reads it again on every call, and later changes made by the caller show up in later
 * calls. Flag and store getters fall back to fixed defaults. getServerURIs accepts only wss URIs
 * with a host and an explicit port, and reports every problem as a WebAgentCommConfigException.
 * The keystore path and password check a newer key first and an older key second.
 */
package com.torrotix.air.agentrelay;

import java.io.File;
import java.io.Serializable;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Properties;

/**
 * Provides Web Agent Comm configuration.
 */
public class WebAgentCommConfig implements Serializable {
    private static final long serialVersionUID = 1L;
    
    private static final String VERIFY_SERVER_IDENTITY =
            "verify.server.identity";
    
    private static final String AGENTCOMM_ENABLED =
            "agentcomm.enabled";
    
    private static final String AGENTCOMM_SERVER_URI =
            "agentcomm.server.uri";
    
    private static final String AGENTCOMM_PUBLICKEYPINCHECK_ENABLED =
            "agentcomm.publicKeyPinCheck.enabled";
    
    private static final String AGENTCOMM_TRUSTSTORE =
            "agentcomm.truststore";
    
    private static final String AGENTCOMM_TRUSTSTORE_TYPE =
            "agentcomm.truststore.type";
    
    private static final String AGENTCOMM_TRUSTSTORE_PASSWORD =
            "agentcomm.truststore.password";
    
    private static final String AGENTCOMM_KEYSTORE =
            "agentcomm.keystore";
    private static final String AGENTCOMM_KEYSTORE_TYPE =
            "agentcomm.keystore.type";
    private static final String AGENTCOMM_KEYSTORE_PASSWORD =
            "agentcomm.keystore.password";
    
    /**
     * Relative path; getKeystoreFile resolves it against the JVM working directory.
     */
    private static final String AGENTCOMM_KEYSTORE_DEFAULT =
            "conf/jms-relay/agentrelay.keystore";
    private static final String AGENTCOMM_KEYSTORE_TYPE_DEFAULT =
            "JKS";
    private static final String AGENTCOMM_KEYSTORE_PASSWORD_DEFAULT =
            "changeit";
    
    private static final String AGENTCOMM_TRUSTSTORE_TYPE_DEFAULT =
            "JKS";
    private static final String AGENTCOMM_TRUSTSTORE_PASSWORD_DEFAULT =
            "changeit";
    
    /**
     * Read only when the matching newer key is absent.
     */
    private static final String LEGACY_KEYSTORE =
            "agentrelay.keystore";
    private static final String LEGACY_KEYSTORE_PASSWORD =
            "agentrelay.keystore.password";
    
    /**
     * Compared case-insensitively, so "RANDOM:(" also matches; the text up to the final suffix is
     * a comma-separated URI list.
     */
    private static final String RANDOM_SCHEME_PREFIX = "random:(";
    private static final String RANDOM_SCHEME_SUFFIX = ")";
    
    private final Properties props;
    
    /**
     * A null props makes requireNonNull throw NullPointerException, so no instance with null props
     * escapes the constructor.
     */
    public WebAgentCommConfig(Properties props) {
        this.props = props;
        Objects.requireNonNull(props);
    }
    
    /**
     * parseBoolean gives true only for "true" in any letter case after trimming; "yes", "1" and
     * every other value give false.
     */
    public boolean isVerifyServerIdentityEnabled() {
        return Boolean.parseBoolean(props.getProperty(VERIFY_SERVER_IDENTITY, "false").trim());
    }

    public boolean isEnabled() {
        return Boolean.parseBoolean(props.getProperty("agentcomm.enabled", "false").trim());
    }
    
    /**
     * The default is true, so the check stays on unless the property holds something other than
     * "true".
     */
    public boolean isPublicKeyPinCheckEnabled() {
        return Boolean.parseBoolean(props.getProperty(AGENTCOMM_PUBLICKEYPINCHECK_ENABLED, "true").trim());
    }

    public List<URI> getServerURIs() {
        final String baseMessage = "invalid server URL: " + AGENTCOMM_SERVER_URI;
        List<URI> uris = new ArrayList<URI>();
        
        String setting = props.getProperty(AGENTCOMM_SERVER_URI);
        // Trimming before the prefix test means leading spaces do not hide a random list.
        if (setting == null || (setting = setting.trim()).isEmpty()) {
            throw new WebAgentCommConfigException(baseMessage + ": blank or undefined");
        }

        if (isRandomURLScheme(setting)) {
            String uriList = stripRandomURLScheme(setting, baseMessage).trim();
            if (uriList.isEmpty()) {
                throw new WebAgentCommConfigException(
                        baseMessage + ": URL list empty: " + setting);
            }

            for (String u : uriList.split(",", -1)) {
                u = u.trim();
                if (u.isEmpty()) {
                    throw new WebAgentCommConfigException(
                            baseMessage + ": URL element blank: " + setting);
                }
                URI uri = createURI(u, baseMessage, "wss");
                uris.add(uri);
            }
        }
        else {
            URI uri = createURI(setting, baseMessage, "wss");
            uris.add(uri);
        }

        if (uris.isEmpty()) {
            throw new WebAgentCommConfigException(
                    baseMessage + ": URL list empty: " + setting);
        }

        return uris;
    }
    
    /**
     * The older key is used only when the newer key is absent; a newer key set to blank is kept as
     * it is.
     */
    public File getKeystoreFile() {
        String path = getPropertyWithLegacyFallback(
                AGENTCOMM_KEYSTORE,
                LEGACY_KEYSTORE,
                AGENTCOMM_KEYSTORE_DEFAULT).trim();
        return new File(path).getAbsoluteFile();
    }
    
    public String getKeystoreType() {
        return props.getProperty(AGENTCOMM_KEYSTORE_TYPE, AGENTCOMM_KEYSTORE_TYPE_DEFAULT).trim();
    }
    
    public String getKeystorePasswordCrypt() {
        return getPropertyWithLegacyFallback(
                AGENTCOMM_KEYSTORE_PASSWORD,
                LEGACY_KEYSTORE_PASSWORD,
                AGENTCOMM_KEYSTORE_PASSWORD_DEFAULT).trim();
    }

    /**
     * Unlike the keystore, there is no default path; null comes back when the key is unset or only
     * whitespace.
     */
    public File getTruststoreFile() {
        String path = props.getProperty(AGENTCOMM_TRUSTSTORE);
        if (path == null || (path = path.trim()).length() == 0) {
            return null;
        }
        
        return new File(path).getAbsoluteFile();
    }
    
    public String getTruststoreType() {
        return props
                .getProperty(AGENTCOMM_TRUSTSTORE_TYPE, AGENTCOMM_TRUSTSTORE_TYPE_DEFAULT)
                .trim();
    }
    
    public String getTruststorePasswordCrypt() {
        return props
                .getProperty(AGENTCOMM_TRUSTSTORE_PASSWORD, AGENTCOMM_TRUSTSTORE_PASSWORD_DEFAULT)
                .trim();
    }

    
    /**
     * Falls back on null only, and the default applies only when both keys are missing.
     */
    private String getPropertyWithLegacyFallback(String key, String oldKey,
            String defaultValue) {
        String value = props.getProperty(key);
        if (value == null) {
            value = props.getProperty(oldKey, defaultValue);
        }
        return value;
    }
    
    private URI createURI(String uriText, String baseMessage, String supportedScheme) {
        
        try {
            uriText = uriText.trim();

            while (true) {
                if (uriText.isEmpty()) {
                    throw new WebAgentCommConfigException(
                            baseMessage + ": empty URL: " + uriText);
                }

                URI uri = new URI(uriText);

                String scheme = uri.getScheme();
                String host = uri.getHost();
                int port = uri.getPort();
                String path = uri.getPath();

                if (scheme == null) {
                    throw new WebAgentCommConfigException(
                            baseMessage + ": missing scheme: " + uriText);
                }

                if (!scheme.equalsIgnoreCase(supportedScheme)) {
                    throw new WebAgentCommConfigException(
                            baseMessage + ": only '" + supportedScheme + "' scheme supported: " + uriText);
                }

                // Host is null for opaque forms such as "wss:h:7919", which have no "//"
                // authority.
                if (host == null) {
                    throw new WebAgentCommConfigException(
                            baseMessage + ": invalid host: " + uriText);
                }

                // -1 means no port was written; no default port is used for wss.
                if (port == -1) {
                    throw new WebAgentCommConfigException(
                            baseMessage + ": explicit port required: " + uriText);
                }

                // Rejects values such as 0 or 70000 that the URI parser still accepts as digits.
                if (port < 1 || port >= 65536) {
                    throw new WebAgentCommConfigException(
                            baseMessage + ": invalid port: " + uriText);
                }
                
               // Only an empty path or a single "/" is allowed.
               if (path != null && !path.isEmpty() && !path.equals("/")) {
                    throw new WebAgentCommConfigException(
                            baseMessage + ": path not supported: " + uriText);
                }

                // Drop a trailing slash and validate again.
                if (path != null && uriText.endsWith("/")) {
                    uriText = uriText.substring(0, uriText.length() - 1);
                    continue;
                }

                return uri;
            }
        }
        catch (URISyntaxException e) {
            // Keeps the parser exception as the cause so its position detail is not lost.
            throw new WebAgentCommConfigException(
                    baseMessage + ": invalid syntax: " + uriText, e);
        }
    }

    private boolean isRandomURLScheme(String uri) {
        return uri.toLowerCase().startsWith(RANDOM_SCHEME_PREFIX);
    }

    /**
     * Returns the text between prefix and suffix, so "random:(a,b)" gives "a,b"; a missing ")"
     * throws, and text without the prefix comes back unchanged.
     */
    private String stripRandomURLScheme(String uri, String baseMessage) {       
        if (isRandomURLScheme(uri)) {
            uri = uri.substring(RANDOM_SCHEME_PREFIX.length());
            if (!uri.endsWith(RANDOM_SCHEME_SUFFIX)) {
                throw new WebAgentCommConfigException(
                        baseMessage + ": missing final '" + RANDOM_SCHEME_SUFFIX + "'");
            }
            uri = uri.substring(0, uri.length() - RANDOM_SCHEME_SUFFIX.length());
        }
        return uri;
    }
    
}
