/*
 * Merge inputs for the NEXUS repository type. On top of the shared fields it requires a raw
 * directory and builds the repository URL from the base URL, the fixed segment repository, the
 * repository name and that directory. It configures an HTTP client builder with preemptive
 * credentials and optional trust of every certificate, with no proxy settings.
 */
package com.torrotix.air.plugin.command.merge.nexus;

import com.torrotix.air.plugin.command.utils.MissingInputException;
import com.torrotix.air.plugin.command.merge.ExtRepoType;
import com.torrotix.air.plugin.command.merge.common.MergeVersionsInput;
import com.torrotix.commons.httpcomponentsutil.HttpClientBuilder2;

import java.util.Properties;

final class MergeNexusVersionsInputs extends MergeVersionsInput {

    private static final String REPOSITORY = "repository";

    public static final String EXT_RAW_DIRECTORY = "extRawDirectory";

    private final String extRawDirectory;

    private MergeNexusVersionsInputs(Properties inputProperties) {
        super(inputProperties);
        // The extRawDirectory key must be present; an empty or all-blank value gets past the
        // constructor but fails validate.
        extRawDirectory = inputProperties.getProperty(EXT_RAW_DIRECTORY).trim();
    }

    public static MergeVersionsInput getValidatedInputs(Properties inputProperties) {
        MergeVersionsInput mergeNexusVersionsInputs = new MergeNexusVersionsInputs(inputProperties);
        mergeNexusVersionsInputs.validate();
        return mergeNexusVersionsInputs;
    }

    @Override
    public void validate() {
        super.validate();
        if (extRawDirectory.isEmpty()) {
            throw new MissingInputException("Raw Directory is empty");
        }
    }

    @Override
    public ExtRepoType getExtRepoType() {
        return ExtRepoType.NEXUS;
    }
    
    @Override
    public String getExtRepoUrl() {
        // For example, base repo-host, repository raw-hosted and directory builds give
        // repo-host/repository/raw-hosted/builds.
        return extRepoUrl + "/" + REPOSITORY + "/" + extRepository + "/"
                + extRawDirectory;
    }

    @Override
    public HttpClientBuilder2 getHttpClientBuilder() {
        HttpClientBuilder2 builder = new HttpClientBuilder2();

        builder.setPreemptiveAuthentication(true);
        builder.setUsername(username);
        builder.setPassword(password);

        if (allowInsecureConnection) {
            System.out.println("[Info] Allowing insecure connections. Review with your security admins "
                    + "before allowing insecure connections...");
            builder.setTrustAllCerts(true);
        }

        return builder;
    }

}
