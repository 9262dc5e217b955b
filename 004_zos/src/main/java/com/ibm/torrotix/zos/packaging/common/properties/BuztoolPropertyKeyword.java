/*
 * Fixed property names that Buztool configuration accepts, each holding its exact key string.
 * BuztoolPropertyValidator upper-cases these strings into its allowed set. Because the formatter
 * also upper-cases incoming keys, matching is effectively case-insensitive. Keys beginning with
 * DEPLOYTYPE. are accepted separately.
 */
package com.ibm.torrotix.zos.packaging.common.properties;

public enum BuztoolPropertyKeyword {
    SERVER_URL("SERVER.URL"),
    SERVER_TOKEN("SERVER.TOKEN"),
    NOLOAD_DATA("NOLOAD.DATA"),
    RUNTIME_DELTA_DEPLOY("RUNTIME.DELTADEPLOY"),
    /**
     * The nine external-repository keys are built from EXTERNAL_REPO_PREFIX, so this one yields
     * EXTREPO.REPOSITORY_TYPE. Changing that prefix renames all nine keys.
     */
    EXTERNAL_REPO_REPOSITORY_TYPE(BuztoolPropertyConstants.EXTERNAL_REPO_PREFIX + "REPOSITORY_TYPE"),
    EXTERNAL_REPO_USERNAME(BuztoolPropertyConstants.EXTERNAL_REPO_PREFIX + "USERNAME"),
    EXTERNAL_REPO_PASSWORD(BuztoolPropertyConstants.EXTERNAL_REPO_PREFIX + "PASSWORD"),
    EXTERNAL_REPO_URL(BuztoolPropertyConstants.EXTERNAL_REPO_PREFIX + "URL"),
    EXTERNAL_REPO_REPOSITORY(BuztoolPropertyConstants.EXTERNAL_REPO_PREFIX + "REPOSITORY"),
    EXTERNAL_REPO_RAW_DIRECTORY(BuztoolPropertyConstants.EXTERNAL_REPO_PREFIX + "RAWDIRECTORY"),
    EXTERNAL_REPO_API_KEY(BuztoolPropertyConstants.EXTERNAL_REPO_PREFIX + "APIKEY"),
    EXTERNAL_REPO_HTTP_PROXY_PORT(BuztoolPropertyConstants.EXTERNAL_REPO_PREFIX + "HTTPPROXYPORT"),
    EXTERNAL_REPO_HTTP_PROXY_HOST(BuztoolPropertyConstants.EXTERNAL_REPO_PREFIX + "HTTPPROXYHOST");

    private final String value;

    BuztoolPropertyKeyword(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
