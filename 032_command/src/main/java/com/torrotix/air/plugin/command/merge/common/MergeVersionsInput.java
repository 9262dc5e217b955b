/*
 * Holds and checks the plugin's merge inputs, read by key from a Properties object. The
 * constructor trims each string value and parses the two flags. validate rejects any required
 * value that is empty after trimming, and the constructor does not call validate itself.
 * Subclasses supply the HTTP client builder, the repository type and the repository URL that the
 * uploader and downloader use.
 */
package com.torrotix.air.plugin.command.merge.common;

import com.torrotix.air.plugin.command.utils.MissingInputException;
import com.torrotix.air.plugin.command.merge.ExtRepoType;
import com.torrotix.commons.httpcomponentsutil.HttpClientBuilder2;

import java.util.Properties;

public abstract class MergeVersionsInput {

    public static final String MERGED_VERSION_NAME = "mergedVersionName";
    public static final String COMPONENT_NAME = "componentName";
    public static final String VERSIONS = "versions";
    //This contains repository URL base path
    public static final String EXT_REPO_URL = "extRepoURL";
    public static final String EXT_REPOSITORY = "extRepository";
    public static final String USERNAME = "username";
    public static final String PASSWORD = "password";
    public static final String USE_AT_TLS = "useAtTls";
    public static final String ALLOW_INSECURE = "allowInsecure";

    private final String mergedVersion;
    private final String component;
    private final String versionsToMerge;
    protected final String extRepoUrl;
    protected final String extRepository;
    protected final String username;
    protected final String password;
    private final boolean isAtTlsEnabled;
    protected final boolean allowInsecureConnection;

    public MergeVersionsInput(final Properties inputProperties) {

        // Every string key must be present, because getProperty returns null for a missing key and
        // calling trim on null throws NullPointerException.
        this.mergedVersion = inputProperties.getProperty(MERGED_VERSION_NAME).trim();
        this.component = inputProperties.getProperty(COMPONENT_NAME).trim();
        this.versionsToMerge = inputProperties.getProperty(VERSIONS).trim();
        // parseBoolean returns true only for "true" in any letter case, so a missing or other
        // value leaves the flag false.
        this.isAtTlsEnabled = Boolean.parseBoolean(inputProperties.getProperty(USE_AT_TLS));
        this.extRepoUrl = inputProperties.getProperty(EXT_REPO_URL).trim();
        this.extRepository = inputProperties.getProperty(EXT_REPOSITORY).trim();
        this.username = inputProperties.getProperty(USERNAME).trim();
        this.password = inputProperties.getProperty(PASSWORD).trim();
        this.allowInsecureConnection = Boolean.parseBoolean(inputProperties.getProperty(ALLOW_INSECURE));
    }

    public String getComponent() { return component; }

    public String getVersionsToMerge() {
        return versionsToMerge;
    }

    public abstract HttpClientBuilder2 getHttpClientBuilder();

    public String getMergedVersion() { return mergedVersion; }

    public abstract ExtRepoType getExtRepoType();

    public abstract String getExtRepoUrl();

    public boolean isAtTlsEnabled() {
        return isAtTlsEnabled;
    }

    /**
     * Checks run in this order and stop at the first empty value, so each call reports only one
     * missing input. A value of only spaces counts as empty because it was trimmed.
     */
    public void validate() {
        if (mergedVersion.isEmpty()) {
            throw new MissingInputException("Merged Version Name cannot be empty");
        }

        if (component.isEmpty()) {
            throw new MissingInputException("Component Name cannot be empty");
        }

        if (versionsToMerge.isEmpty()) {
            throw new MissingInputException("Versions to merge cannot be empty");
        }

        if (extRepoUrl.isEmpty()) {
            throw new MissingInputException("External Repo URL cannot be empty");
        }

        if (extRepository.isEmpty()) {
            throw new MissingInputException("Artifactory Repository is empty");
        }

        if (username.isEmpty()) {
            throw new MissingInputException("Username cannot be empty");
        }

        if (password.isEmpty()) {
            throw new MissingInputException("Password cannot be empty");
        }
    }
}
