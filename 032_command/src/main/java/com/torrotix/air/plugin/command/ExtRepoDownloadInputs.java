/*
 * Holds the step's inputs, read once from a Properties object, trimmed and kept in final fields.
 * getValidatedInputs builds the object and then rejects empty required values with
 * MissingInputException, which ExtRepoDownload reports as a known error. When USE_ATTLS is true,
 * the https scheme of the repository URL is replaced by http during construction, so getExtRepoURL
 * returns the rewritten value.
 */
package com.torrotix.air.plugin.command;

import java.util.Properties;

public class ExtRepoDownloadInputs {

    /* Plugin Inputs */
    public static final String EXT_REPO_URL = "extRepoURL";
    public static final String USERNAME = "username";
    public static final String PASSWORD = "password";
    public static final String API_KEY = "apiKey";
    public static final String API_KEY_CHECK_BOX = "apiKeyCheckBox";
    public static final String PROXY_CHECK_BOX = "proxyCheckBox";
    public static final String VERSION_NAME = "versionName";
    public static final String RESOURCE_ID = "resourceId";
    public static final String ALLOW_INSECURE = "allowInsecure";
    public static final String HTTP_PROXY_HOST = "httpProxyHost";
    public static final String HTTP_PROXY_PORT = "httpProxyPort";
    public static final String USE_ATTLS = "USE_ATTLS";
    private static final String HTTPS = "https";
    private static final String HTTP = "http";

    // Input values
    private final String extRepoURL;
    private final String username;
    private final String password;
    private final String apiKey;
    private final boolean isApiKeyPassed;
    private final boolean isProxyEnabled;
    private final String versionName;
    private final String resourceId;
    private final boolean isInsecureConnectionAllowed;
    private final String httpProxyHost;
    private final String httpProxyPort;

    public ExtRepoDownloadInputs(Properties inputProperties) {
        String inputExtRepoURL = inputProperties.getProperty(EXT_REPO_URL).trim();

        this.username = inputProperties.getProperty(USERNAME).trim();
        this.password = inputProperties.getProperty(PASSWORD).trim();
        this.apiKey = inputProperties.getProperty(API_KEY).trim();
        // parseBoolean yields true only for 'true' in any letter case, and a missing or other
        // value reads as false, so an unchecked box needs no property.
        this.isApiKeyPassed = Boolean.parseBoolean(inputProperties.getProperty(API_KEY_CHECK_BOX));
        this.isProxyEnabled = Boolean.parseBoolean(inputProperties.getProperty(PROXY_CHECK_BOX));
        this.versionName = inputProperties.getProperty(VERSION_NAME).trim();
        this.resourceId = inputProperties.getProperty(RESOURCE_ID).trim();
        this.isInsecureConnectionAllowed = Boolean.parseBoolean(inputProperties.getProperty(ALLOW_INSECURE));
        this.httpProxyHost = inputProperties.getProperty(HTTP_PROXY_HOST).trim();
        this.httpProxyPort = inputProperties.getProperty(HTTP_PROXY_PORT).trim();

        // Unlike the check boxes, this value is trimmed, so ' true ' counts as enabled, but the
        // key must be present.
        boolean isAtTlsEnabled = Boolean.parseBoolean(inputProperties.getProperty(USE_ATTLS).trim());
        this.extRepoURL = isAtTlsEnabled && inputExtRepoURL.startsWith(HTTPS)
                ? HTTP + inputExtRepoURL.substring(HTTPS.length()) : inputExtRepoURL;
    }

    /**
     * Calling the constructor directly skips the empty-value checks, so this factory is the path
     * that guarantees them.
     */
    public static ExtRepoDownloadInputs getValidatedInputs(Properties inputProperties) {
        ExtRepoDownloadInputs extRepoDownloadInputs = new ExtRepoDownloadInputs(inputProperties);
        extRepoDownloadInputs.validate();
        return extRepoDownloadInputs;
    }

    /**
     * The first empty value throws, so one problem is reported per run; values made only of spaces
     * already became empty through trim.
     */
    private void validate() {
        if (extRepoURL.isEmpty()) {
            throw new MissingInputException("External Repository URL cannot be empty");
        }
        if (username.isEmpty()) {
            throw new MissingInputException("User name for external repository cannot be empty");
        }
        // Either credential satisfies this check whatever the API key box says; ExtRepoDownload
        // decides which one to send.
        if (password.isEmpty() && apiKey.isEmpty()) {
            throw new MissingInputException("Either Password or API key should be passed for external repository");
        }
        if (versionName.isEmpty()) {
            throw new MissingInputException("Version Name cannot be empty");
        }
        if (resourceId.isEmpty()) {
            throw new MissingInputException("Resource Id cannot be empty");
        }
    }

    public String getExtRepoURL() {
        return extRepoURL;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getApiKey() {
        return apiKey;
    }

    public boolean isApiKeyPassed() {
        return isApiKeyPassed;
    }

    public boolean isProxyEnabled() {
        return isProxyEnabled;
    }

    public String getVersionName() {
        return versionName;
    }

    public String getResourceId() {
        return resourceId;
    }

    public boolean isInsecureConnectionAllowed() {
        return isInsecureConnectionAllowed;
    }

    public String getHttpProxyHost() {
        return httpProxyHost;
    }

    public String getHttpProxyPort() {
        return httpProxyPort;
    }
}
