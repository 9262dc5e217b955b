package com.torrotix.air.devilfish.apps.plugin;

/**
 * Configuration for uploading executed command logs to the agent's logs/artifacts directory
 * on the server.
 *
 */
public class PluginCommandLogUpload {
    /**
     * The URL is stored as given and is never checked here. It is read when an execution or log
     * request is built.
     */
    private final String uploadUrl;
    private String headerName;
    private String authToken;
    private String basicUserName;
    private String basicPassword;

    public PluginCommandLogUpload(String uploadUrl) {
        this.uploadUrl = uploadUrl;
    }

    /**
     * @param headerName
     * @param authToken
     * @throws IllegalArgumentException if either headerName or authToken are <tt>null</tt> or empty strings.
     */
    public void setAuthenticationHeader(String headerName, String authToken) {
        // Whitespace-only values count as empty. Both checks run before any field is set, so a
        // rejected call leaves any earlier header settings unchanged.
        if (isNullOrEmpty(headerName)) {
            throw new IllegalArgumentException("Header name can not be empty if using header authentication on plugin command log upload.");
        }
        if (isNullOrEmpty(authToken)) {
            throw new IllegalArgumentException("Auth token can not be empty if using header authentication on plugin command log upload.");
        }
        this.headerName = headerName;
        this.authToken = authToken;
    }

    /**
     * Basic authentication is used when the basicUserName is not <tt>null</tt>.  It is OK to have
     * a <tt>null</tt> password.
     * @param basicUserName
     * @param basicPassword
     */
    public void setBasicAuthentication(String basicUserName, String basicPassword) {
        if (isNullOrEmpty(basicUserName)) {
            throw new IllegalArgumentException("Username can not be empty if using basic authentication on plugin command log upload.");
        }
        // Only the user name decides whether basic authentication is used. A null or empty
        // password is still sent.
        this.basicUserName = basicUserName;
        this.basicPassword = basicPassword;
    }

    String getUploadUrl() {
        return uploadUrl;
    }

    /**
     * Header and basic authentication are independent. If both are configured, both sets of
     * credentials are sent.
     */
    boolean isUsingAuthenticationHeader() {
        return !isNullOrEmpty(this.headerName) && !isNullOrEmpty(this.authToken);
    }

    String getAuthenticationHeaderName() {
        return headerName;
    }

    String getAuthenticationToken() {
        return authToken;
    }

    boolean isUsingBasicAuthentication() {
        return !isNullOrEmpty(this.basicUserName);
    }

    String getBasicAuthenticationUserName() {
        return this.basicUserName;
    }

    String getBasicAuthenticationPassword() {
        return this.basicPassword;
    }

    private boolean isNullOrEmpty(String strValue) {
        return strValue == null || strValue.trim().length() == 0;
    }
}
