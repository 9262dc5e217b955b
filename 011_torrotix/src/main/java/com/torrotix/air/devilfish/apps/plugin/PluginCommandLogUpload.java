/*
 * Serializable description of where plugin step logs are uploaded and how to authenticate: a fixed
 * URL plus optional header-token credentials or HTTP basic credentials. The setters check their
 * input, and both may be called on the same object. PluginRuntimeClient reads the package-private
 * getters and sends the fields for each check that passes, so both kinds of credentials can be
 * sent together. The two source objects expose the URL and the header through small interfaces.
 */
package com.torrotix.air.devilfish.apps.plugin;

import java.io.Serializable;

public class PluginCommandLogUpload implements Serializable {
    private static final long serialVersionUID = 1L;
    
    private final String uploadUrl;
    
    private String headerName;
    private String authToken;
    
    private String basicUserName;
    private String basicPassword;
    
    public PluginCommandLogUpload(String uploadUrl) {
        this.uploadUrl = uploadUrl;
    }
    
    public void setAuthenticationHeader(String headerName, String authToken) {
        // Blank means null or whitespace only, so "  " is rejected just as null is.
        if (isNullOrEmpty(headerName))
            throw new IllegalArgumentException("Header name can not be empty if using header authentication on plugin command log upload.");
        if (isNullOrEmpty(authToken))
            throw new IllegalArgumentException("Auth token can not be empty if using header authentication on plugin command log upload.");
        
        this.headerName = headerName;
        this.authToken = authToken;
    }
    
    public void setBasicAuthentication(String basicUserName, String basicPassword) {
        // Only the user name is checked; a null or blank password is stored and later sent as it
        // is.
        if (isNullOrEmpty(basicUserName))
            throw new IllegalArgumentException("Username can not be empty if using basic authentication on plugin command log upload.");
        
        this.basicUserName = basicUserName;
        this.basicPassword = basicPassword;
    }
    
    String getUploadUrl() {
        return uploadUrl;
    }
    
    boolean isUsingAuthenticationHeader() {
        return !isNullOrEmpty(headerName) && !isNullOrEmpty(authToken);
    }
    
    String getAuthenticationHeaderName() {
        return headerName;
    }
    
    String getAuthenticationToken() {
        return authToken;
    }
    
    boolean isUsingBasicAuthentication() {
        // Depends on the user name alone, the only value setBasicAuthentication checks.
        return !isNullOrEmpty(basicUserName);
    }
    
    String getBasicAuthenticationUserName() {
        return basicUserName;
    }
    
    String getBasicAuthenticationPassword() {
        return basicPassword;
    }
    
    public UploadUrlSource getUploadUrlSource() {
        return new UploadUrlSource() {
            @Override
            public String getUrl() {
                return uploadUrl;
            }
        };
    }

    public AuthHeaderSource getAuthHeaderSource() {
        // The anonymous class reads the fields each time it is called, so a source obtained before
        // setAuthenticationHeader returns the values set afterwards.
        return new AuthHeaderSource() {
            @Override
            public String getHeaderName() {
                return headerName;
            }

            @Override
            public String getHeaderValue() {
                return authToken;
            }
        };
    }

    /**
     * Where the logs go.
     */
    public interface UploadUrlSource {
        String getUrl();
    }

    /**
     * The header that authenticates the upload.
     */
    public interface AuthHeaderSource {
        String getHeaderName();

        String getHeaderValue();
    }

    private boolean isNullOrEmpty(String s) {
        return s == null || s.trim().length() == 0;
    }
}
