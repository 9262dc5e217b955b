/*
 * Downloads a file from an external repository URL to a local path, using an Apache HttpClient
 * built from the plugin inputs. download creates a throwaway helper and configures an
 * HttpClientBuilder2 with optional credentials, proxy and certificate settings. It then issues one
 * GET, which must answer 200, and streams the body to disk. The client is closed by
 * try-with-resources only after the body has been written.
 */
package com.torrotix.air.plugin.command;

import com.torrotix.air.plugin.command.download.ExtRepoDownloadInputs;
import com.torrotix.commons.httpcomponentsutil.HttpClientBuilder2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;

public class ExtRepoHelper {
    //2 MEGABYTES
    private static final int BYTE_SIZE = 2097152;

    private ExtRepoHelper() {
    }

    public static void download(ExtRepoDownloadInputs pluginInputs, String downloadZipFilePath) throws IOException {
        ExtRepoHelper extRepoHelper = new ExtRepoHelper();
        HttpClientBuilder2 clientBuilder = extRepoHelper.getInitializedBuilder(pluginInputs);

        try (CloseableHttpClient client = clientBuilder.buildClient()) {
            extRepoHelper.downloadZipFromExternalRepo(client, pluginInputs.getExtRepoURL(), downloadZipFilePath);
        }
    }

    private HttpClientBuilder2 getInitializedBuilder(ExtRepoDownloadInputs pluginInputs) {
        HttpClientBuilder2 builder = new HttpClientBuilder2();
        builder.setPreemptiveAuthentication(true);

        // Credentials are applied only when a username is given, so a password or API key without
        // a username is ignored. When both a password and an API key are present, the API key is
        // sent: apiKey "k1" with password "p1" sends "k1".
        if (!pluginInputs.getUsername().isEmpty()) {
            builder.setUsername(pluginInputs.getUsername());
            String password = pluginInputs.getApiKey().isEmpty() ? pluginInputs.getPassword() : pluginInputs.getApiKey();
            builder.setPassword(password);
        }

        // Proxy host and port are applied whenever their strings are non-empty. The proxy check
        // box is only consulted by input validation.
        if (!pluginInputs.getHttpProxyHost().isEmpty()) {
            System.out.println(" [Info] Using Proxy Host " + pluginInputs.getHttpProxyHost());
            builder.setProxyHost(pluginInputs.getHttpProxyHost());
        }

        if (!pluginInputs.getHttpProxyPort().isEmpty()) {
            System.out.println(" [Info] Using Proxy Port " + pluginInputs.getHttpProxyPort());
            // A non-numeric port makes Integer.parseInt throw NumberFormatException, which
            // ExtRepoDownload reports through its IllegalArgumentException branch.
            builder.setProxyPort(Integer.parseInt(pluginInputs.getHttpProxyPort()));
        }

        if (pluginInputs.isInsecureConnectionAllowed()) {
            System.out.println("[Info] Allowing insecure connections. Review with your security admins before allowing insecure connections...");
            builder.setTrustAllCerts(true);
        }

        return builder;
    }

    private HttpResponse getOkResponse(CloseableHttpClient client, String url) throws IOException {
        HttpGet get = new HttpGet(url);
        get.addHeader("accept", "application/json");

        HttpResponse response = client.execute(get);

        // Any status other than exactly 200 raises an IOException carrying the code. Newlines are
        // stripped from the response text so the message stays on one line.
        if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
            throw new IOException("HTTP response error code =" + response.getStatusLine().getStatusCode() + "\n" +
                    "Response=" + response.toString().replace("\n", ""));
        }

        System.out.println(" [Info] HTTP response is success");

        return response;
    }

    private void downloadZipFromExternalRepo(CloseableHttpClient client, String externalRepoUrl, String downloadZipFilePath) throws IOException {
        System.out.println(" [Info] Attempting to download version from external repository...");
        HttpResponse response = getOkResponse(client, externalRepoUrl);

        File downloadZipFile = new File(downloadZipFilePath);
        // The downloaded zip is scheduled for deletion when the JVM exits normally, so it only
        // lives through the extraction step.
        downloadZipFile.deleteOnExit();

        try (InputStream inputStream = response.getEntity().getContent()) {
            writeToZipFile(inputStream, downloadZipFile);
        }

        System.out.println(" [Info] Downloaded compressed version file from external repository to " + downloadZipFilePath);
    }

    private void writeToZipFile(InputStream inputStream, File downloadZipFile) throws IOException {
        try (FileOutputStream fileOutputStream = new FileOutputStream(downloadZipFile)) {
            byte[] buffer = new byte[BYTE_SIZE];
            int len;
            // read returns -1 at end of stream, which ends the loop, and each chunk of up to 2 MB
            // is written as it arrives. FileOutputStream truncates any existing file at this path.
            while ((len = inputStream.read(buffer)) > 0) {
                fileOutputStream.write(buffer, 0, len);
            }
        }
    }
}
