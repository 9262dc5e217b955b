package com.ibm.torrotix.zos.packaging.common.extrepo;

/**
 * The external repository settings (EXTREPO.* properties) the packaging tool hands to the
 * uploader and its validator. A missing value is null; a missing proxy port is 0.
 */
public interface ExternalRepoInputs {

    String getUsername();

    String getPassword();

    String getUrl();

    String getRepositoryType();

    String getRepositoryName();

    String getRawDirectory();

    String getHttpProxyHost();

    int getHttpProxyPort();
}
