package com.torrotix.air.agent.codestation;

import com.ibm.uclab.csrepl.client.CodestationClient;
import com.ibm.uclab.csrepl.client.ops.Download;
import com.ibm.uclab.csrepl.http.HttpClientWrapper;
import com.torrotix.commons.httpcomponentsutil.HttpClientBuilder2;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Objects;
import java.util.UUID;

/**
 * The class that can interface with codestation.
 *
 */
public class CodestationHelper {

    /**
     * Timeouts below are in milliseconds, derived from SECOND = 1000.
     */
    private static final int SECOND = 1000;

    private static final int MINUTE = 60 * SECOND;

    private static final int CONNECT_TIMEOUT = MINUTE;

    /**
     * Connect waits up to 60,000 ms; socket reads wait up to 300,000 ms (5 * 60 * 1000).
     */
    private static final int SOCKET_TIMEOUT = 5 * MINUTE;

    private static final int MAX_DOWNLOAD_ATTEMPTS = 5;

    /**
     * Fixed user name; the agent token is sent as the password.
     */
    private static final String AUTH_TOKEN_USER = "PasswordIsAuthToken";

    private final CodestationConfig codestationConfig;

    /**
     * Constructor
     *
     * @param codestationConfig Config used to connect to codestation and use proxy settings
     */
    public CodestationHelper(CodestationConfig codestationConfig) {
        this.codestationConfig = Objects.requireNonNull(codestationConfig);
    }

    /***
     * Downloads a codestation package from codestation and puts it in the specified destination
     *
     * @param serverUrl Server URL to download the package from. (Currently used if codestation is hosted on the server)
     * @param authToken Agent token used to authenticate to codestation
     * @param pkgId Package version id to download
     * @param destination Directory the package to be downloaded into
     * @throws IOException if there is an issue downloading the package from codestation
     */
    public void downloadJavaPackage(String serverUrl, String authToken, UUID pkgId, Path destination) throws IOException {

        // try-with-resources closes the client even when the download throws.
        try (CodestationClient csClient = createCodestationClient(serverUrl, authToken)) {
            Download op = new Download(csClient, destination.toFile(), pkgId);
            // Caps the download at 5 attempts before the error surfaces as the thrown exception.
            op.setMaxDownloadAttempts(MAX_DOWNLOAD_ATTEMPTS);
            op.run();
        }
    }

    private CodestationClient createCodestationClient(String serverUrl, String authToken) {
        CodestationClient codestationClient;
        HttpClientBuilder2 builder = new HttpClientBuilder2();
        String proxyHost = codestationConfig.getProxyHost();
        int proxyPort = codestationConfig.getProxyPort();

        // A proxy is used only when talking to the main server; a dedicated codestation URL is
        // reached directly. A null host means no proxy, and the port is then ignored.
        if (proxyHost != null && codestationConfig.isUseMainServer()) {
            builder.setProxyHost(proxyHost);
            builder.setProxyPort(proxyPort);
        }

        builder.setUsername(AUTH_TOKEN_USER);
        builder.setPassword(authToken);

        // invert
        builder.setTrustAllCerts(!codestationConfig.isVerifyCerts());

        // Sends credentials on the first request instead of waiting for an authentication
        // challenge.
        builder.setPreemptiveAuthentication(true);

        HttpClientWrapper httpClientWrapper = new HttpClientWrapper(builder.buildClientPackage());
        httpClientWrapper.setTimeout(CONNECT_TIMEOUT, SOCKET_TIMEOUT);

        String url;
        if (codestationConfig.isUseMainServer()) {
            // communicating directly with the server
            url = serverUrl;
        }
        else {
            // communicating with a specific instance of codestation
            url = codestationConfig.getCodestationUrl();
        }
        url = sanitizeUrl(url);
        codestationClient = new CodestationClient(url, httpClientWrapper);
        // The client is started before it is returned; the caller owns it and must close it.
        codestationClient.start();

        return codestationClient;
    }

    /**
     * A URL of only "/" becomes ""; a null URL throws NullPointerException.
     */
    private String sanitizeUrl(String url) {
        while (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        return url;
    }
}
