/*
 * Downloads a version archive from an external repository into a local file with an HTTP GET.
 * download builds a new client from the plugin inputs' builder and closes it once the file is
 * written. getOkResponse rejects any status other than 200 before any file is opened, and
 * writeToZipFile then copies the response body to disk.
 */
package com.torrotix.air.plugin.command.merge.common;

import com.torrotix.commons.httpcomponentsutil.HttpClientBuilder2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;

class ExtRepoVersionDownloader {

    /**
     * Copy buffer size: 2 * 1024 * 1024 = 2,097,152 bytes per read.
     */
    private final static int BYTE_SIZE = 2 * 1024 * 1024;
    private final HttpClientBuilder2 builder;

    public ExtRepoVersionDownloader(final MergeVersionsInput pluginInputs) {
        this.builder = pluginInputs.getHttpClientBuilder();
    }

    public void download(final String versionZipUrl, final String downloadZipFilePath) throws IOException {
        try (CloseableHttpClient client = builder.buildClient()) {
            downloadZipFromExternalRepo(client, versionZipUrl, downloadZipFilePath);
        }
    }

    private void downloadZipFromExternalRepo(final CloseableHttpClient client,
                                             final String externalRepoUrl, final String downloadZipFilePath)
            throws IOException {
        System.out.println(" [Info] Attempting to download version from external repository...");

        // The status is checked before the output file is opened, so a failing request throws
        // without writing anything.
        final HttpResponse response = getOkResponse(client, externalRepoUrl);
        File downloadZipFile = new File(downloadZipFilePath);
        // The file is registered for removal when the JVM exits, so the downloaded archive only
        // lasts for the current run.
        downloadZipFile.deleteOnExit();

        try (final InputStream inputStream = response.getEntity().getContent()) {
            writeToZipFile(inputStream, downloadZipFile);
        }
        System.out.println(" [Info] Downloaded compressed version file from external repository to "
                + downloadZipFilePath);
    }

    private HttpResponse getOkResponse(final CloseableHttpClient client, final String url) throws IOException {

        final HttpGet get = new HttpGet(url);
        get.addHeader("accept", "application/json");
        final HttpResponse response = client.execute(get);
        // Only exactly 200 counts as success here. Other 2xx codes such as 204 also raise an
        // IOException carrying the status and the response text with its line breaks removed.
        if (response.getStatusLine().getStatusCode() != 200) {
            throw new IOException("HTTP response error code =" + response.getStatusLine().getStatusCode() +
                    "\nResponse=" + response.toString().replace("\n", ""));
        }
        System.out.println(" [Info] HTTP response is success");
        return response;
    }

    private void writeToZipFile(final InputStream inputStream, final File zipFile) throws IOException {
        try (FileOutputStream fileOutputStream = new FileOutputStream(zipFile)) {
            byte[] buffer = new byte[BYTE_SIZE];
            int length;
            // Copies until read returns -1 at the end of the stream. The caller's try block closes
            // the input stream, and this one closes the output file.
            while ((length = inputStream.read(buffer)) > 0) {
                fileOutputStream.write(buffer, 0, length);
            }
        }
    }

}
