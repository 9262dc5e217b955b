/*
 * Reads the download step's plugin properties into immutable, trimmed fields and checks that the
 * required ones are present. Validation happens only through getValidatedInputs; the public
 * constructor alone does not validate. ExtRepoHelper and ExtRepoDownload read the results through
 * the getters.
 */
package com.torrotix.air.plugin.command.download;

import com.torrotix.air.plugin.command.utils.MissingInputException;

import java.util.Properties;

public class ExtRepoDownloadInputs {
    public static final String EXT_REPO_URL = "extRepoURL";
    public static final String USERNAME = "username";
    public static final String PASSWORD = "password";
    public static final String API_KEY = "apiKey";
    public static final String PROXY_CHECK_BOX = "proxyCheckBox";
    public static final String VERSION_NAME = "versionName";
    public static final String RESOURCE_ID = "resourceId";
    public static final String ALLOW_INSECURE = "allowInsecure";
    public static final String HTTP_PROXY_HOST = "httpProxyHost";
    public static final String HTTP_PROXY_PORT = "httpProxyPort";
    public static final String USE_ATTLS = "USE_ATTLS";
    public static final String COMPONENT_NAME = "componentName";
    private static final String HTTPS = "https";
    private static final String HTTP = "http";

    private final String extRepoURL;
    private final String username;
    private final String password;
    private final String apiKey;
    private final boolean isProxyEnabled;
    private final String versionName;
    private final String resourceId;
    private final boolean isInsecureConnectionAllowed;
    private final String httpProxyHost;
    private final String httpProxyPort;
    private final String componentName;

    public ExtRepoDownloadInputs(Properties inputProperties) {
        // Each string property is trimmed, so a missing key makes getProperty return null and the
        // constructor throw NullPointerException. ExtRepoDownload reports that as a stack trace
        // rather than a MissingInputException message. Only proxyCheckBox and allowInsecure
        // tolerate absence, because Boolean.parseBoolean(null) is false.
        String inputExtRepoURL = inputProperties.getProperty(EXT_REPO_URL).trim();
        username = inputProperties.getProperty(USERNAME).trim();
        password = inputProperties.getProperty(PASSWORD).trim();
        apiKey = inputProperties.getProperty(API_KEY).trim();
        // parseBoolean yields true only for "true" in any letter case; any other text, such as
        // "yes", gives false.
        isProxyEnabled = Boolean.parseBoolean(inputProperties.getProperty(PROXY_CHECK_BOX));
        versionName = inputProperties.getProperty(VERSION_NAME).trim();
        resourceId = inputProperties.getProperty(RESOURCE_ID).trim();
        isInsecureConnectionAllowed = Boolean.parseBoolean(inputProperties.getProperty(ALLOW_INSECURE));
        httpProxyHost = inputProperties.getProperty(HTTP_PROXY_HOST).trim();
        httpProxyPort = inputProperties.getProperty(HTTP_PROXY_PORT).trim();
        boolean isAtTlsEnabled = Boolean.parseBoolean(inputProperties.getProperty(USE_ATTLS).trim());
        extRepoURL = isAtTlsEnabled ? inputExtRepoURL.replaceFirst("^" + HTTPS, HTTP) : inputExtRepoURL;
        componentName = inputProperties.getProperty(COMPONENT_NAME).trim();
    }

    public static ExtRepoDownloadInputs getValidatedInputs(Properties inputProperties) {
        ExtRepoDownloadInputs extRepoDownloadInputs = new ExtRepoDownloadInputs(inputProperties);
        extRepoDownloadInputs.validate();
        return extRepoDownloadInputs;
    }

    /**
     * Checks run in a fixed order and the first failure is thrown, so only one missing input is
     * reported per run. The proxy port is not checked here; ExtRepoHelper parses it later.
     */
    private void validate() {
        if (extRepoURL.isEmpty()) {
            throw new MissingInputException("External Repository URL cannot be empty");
        }

        // A username without a password or API key is rejected. A password or API key without a
        // username passes, and is then ignored when the client is built.
        if (!username.isEmpty()) {
            if (password.isEmpty() && apiKey.isEmpty()) {
                throw new MissingInputException("Either Password or Api-Key/Token should be passed for external repository");
            }
        }

        if (versionName.isEmpty()) {
            throw new MissingInputException("Version Name cannot be empty");
        }

        if (resourceId.isEmpty()) {
            throw new MissingInputException("Resource Id cannot be empty");
        }

        // The proxy host is required only when the proxy check box is true.
        if (isProxyEnabled && httpProxyHost.isEmpty()) {
            throw new MissingInputException("Proxy is enabled but Http Proxy Host is empty");
        }

        if (componentName.isEmpty()) {
            throw new MissingInputException("Component name cannot be empty");
        }
    }

    /**
     * Returns the URL after any USE_ATTLS rewrite, not the raw input.
     */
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

    public String getComponentName() {
        return componentName;
    }
}
