package com.ibm.torrotix.zos.packaging.common.properties;

/**
 * Key prefixes, compared against keys already trimmed and upper-cased by BuztoolPropertyFormatter.
 */
public class BuztoolPropertyConstants {
    /**
     * Prefix used to denote Buztool properties that affect deploy types.
     */
    public static final String DEPLOY_TYPE_PREFIX = "DEPLOYTYPE.";

    /**
     * Prefix used to denote external repository properties.
     */
    public static final String EXTERNAL_REPO_PREFIX = "EXTREPO.";
}
