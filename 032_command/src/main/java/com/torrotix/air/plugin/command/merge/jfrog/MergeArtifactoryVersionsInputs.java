/*
 * Merge inputs for the ARTIFACTORY repository type. On top of the shared fields it reads a proxy
 * host and port, builds the repository URL from the base URL and the repository name, and
 * configures an HTTP client builder with preemptive credentials, the proxy and, if requested,
 * trust of every certificate. Instances come only from getValidatedInputs, which constructs them
 * and then validates them.
 */
package com.torrotix.air.plugin.command.merge.jfrog;

import com.torrotix.air.plugin.command.merge.ExtRepoType;
import com.torrotix.air.plugin.command.merge.common.MergeVersionsInput;
import com.torrotix.commons.httpcomponentsutil.HttpClientBuilder2;

import java.util.Properties;

final class MergeArtifactoryVersionsInputs extends MergeVersionsInput {

    public static final String HTTP_PROXY_HOST = "httpProxyHost";
    public static final String HTTP_PROXY_PORT = "httpProxyPort";

    private final String httpProxyHost;
    private final String httpProxyPort;

    private MergeArtifactoryVersionsInputs(Properties inputProperties) {
        super(inputProperties);
        // Both proxy keys must exist in the properties, because getProperty returns null for a
        // missing key and trim would then throw NullPointerException; an empty value means no
        // proxy.
        httpProxyHost = inputProperties.getProperty(HTTP_PROXY_HOST).trim();
        httpProxyPort = inputProperties.getProperty(HTTP_PROXY_PORT).trim();
    }

    public static MergeVersionsInput getValidatedInputs(Properties inputProperties) {
        MergeVersionsInput mergeArtifactoryVersionsInputs = new MergeArtifactoryVersionsInputs(inputProperties);
        mergeArtifactoryVersionsInputs.validate();
        return mergeArtifactoryVersionsInputs;
    }

    @Override
    public void validate() {
        super.validate();
    }

    @Override
    public ExtRepoType getExtRepoType() {
        return ExtRepoType.ARTIFACTORY;
    }

    @Override
    public String getExtRepoUrl() {
        // For example, base repo-host and repository libs give repo-host/libs.
        return extRepoUrl + "/" + extRepository;
    }

    @Override
    public HttpClientBuilder2 getHttpClientBuilder() {
        HttpClientBuilder2 builder = new HttpClientBuilder2();
        builder.setPreemptiveAuthentication(true);
        builder.setUsername(username);
        builder.setPassword(password);
        if (!httpProxyHost.isEmpty()) {
            System.out.println("Using Proxy Host : " + httpProxyHost);
            builder.setProxyHost(httpProxyHost);
        }
        if (!httpProxyPort.isEmpty()) {
            System.out.println("Using Proxy Port : " + httpProxyPort);
            // The port must be a decimal integer, otherwise Integer.parseInt throws
            // NumberFormatException while the builder is being set up.
            builder.setProxyPort(Integer.parseInt(httpProxyPort));
        }
        if (allowInsecureConnection) {
            System.out.println("[Info] Allowing insecure connections. Review with your security admins "
                    + "before allowing insecure connections...");
            builder.setTrustAllCerts(true);
        }

        return builder;
    }

}
