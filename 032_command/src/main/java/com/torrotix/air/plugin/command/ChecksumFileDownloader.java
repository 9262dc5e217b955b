/*
 * Fetches the versionChecksum.properties file of a component version into a working directory
 * through a VersionClient, whose URL and credentials come from the AH_WEB_URL and AUTH_TOKEN
 * environment variables.
 */
package com.torrotix.air.plugin.command;

import com.torrotix.commons.util.ssl.XTrustProvider;
import com.torrotix.ud.client.VersionClient;

import java.net.URI;
import java.net.URISyntaxException;

public final class ChecksumFileDownloader {
    private static final String PASSWORD_IS_AUTH_TOKEN = "PasswordIsAuthToken";

    private ChecksumFileDownloader() {
    }

    public static void downloadFromCodestation(String componentName, String versionName, String versionWorkingDir) throws Exception {
        VersionClient versionClient = ChecksumFileDownloader.getVersionClient();

        XTrustProvider.install();
        versionClient.downloadFiles(componentName, versionName, versionWorkingDir, "versionChecksum.properties");
    }

    private static VersionClient getVersionClient() throws URISyntaxException {
        String udUser = PASSWORD_IS_AUTH_TOKEN;
        // The token is wrapped in a JSON object. If AUTH_TOKEN is unset, System.getenv returns
        // null and the text "null" is embedded instead.
        String udPass = "{\"token\" : \"" + System.getenv("AUTH_TOKEN") + "\"}";
        String webUrl = System.getenv("AH_WEB_URL");
        return new VersionClient(new URI(webUrl), udUser, udPass);
    }
}
