/*
 * Downloads a version archive over HTTP into a local file. download builds a client from the
 * builder taken from the plugin inputs and requests the URL. A 200 response body is streamed to
 * disk in 2 MiB chunks, and any other status is raised as an IOException.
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
     * 2 * 1024 * 1024 = 2,097,152 bytes, the size of the copy buffer in writeToZipFile.
     */
    private static final int BYTE_SIZE = 2 * 1024 * 1024;
    
    private final HttpClientBuilder2 builder;
    
    public ExtRepoVersionDownloader(MergeVersionsInput pluginInputs) {
        builder = pluginInputs.getHttpClientBuilder();
    }
    
    public void download(String versionZipUrl, String downloadZipFilePath) throws IOException {
        // A fresh client is built for each call and closed when that download ends, so a caller
        // looping over several versions opens one client per file.
        try (CloseableHttpClient client = builder.buildClient()) {
            downloadZipFromExternalRepo(client, versionZipUrl, downloadZipFilePath);
        }
    }

    private void downloadZipFromExternalRepo(CloseableHttpClient client, String externalRepoUrl, String downloadZipFilePath)
        throws IOException {
        System.out.println(" [Info] Attempting to download version from external repository...");
        HttpResponse response = getOkResponse(client, externalRepoUrl);
        File downloadZipFile = new File(downloadZipFilePath);
        // The zip is marked for deletion when the JVM exits, so it lasts only as long as the
        // process that extracts it.
        downloadZipFile.deleteOnExit();
        try (final InputStream inputStream = response.getEntity().getContent()) {
            writeToZipFile(inputStream, downloadZipFile);
        }
        System.out.println(" [Info] Downloaded compressed version file from external repository to " + downloadZipFilePath);
    }
    
    private HttpResponse getOkResponse(CloseableHttpClient client, String url) throws IOException {
        HttpGet get = new HttpGet(url);
        get.addHeader("accept", "application/octet-stream");
        HttpResponse response = client.execute(get);
        // Only status 200 counts as success, so a 404 fails and so does another 2xx code such as
        // 206. Line breaks are removed from the response text so the message stays on one line.
        if (response.getStatusLine().getStatusCode() != 200) {
            throw new IOException("HTTP response error code =" + response.getStatusLine().getStatusCode() + "\nResponse=" + response.toString().replace("\n", ""));
        } else {
            System.out.println(" [Info] HTTP response is success");
            return response;
        }
    }
    
    private void writeToZipFile(InputStream inputStream, File downloadZipFile) throws IOException {
        try (FileOutputStream fileOutputStream = new FileOutputStream(downloadZipFile)) {
            final byte[] buffer = new byte[BYTE_SIZE];
            int length;
            // read returns -1 at end of stream, which ends the loop. The file was opened fresh, so
            // an existing file at the path is overwritten.
            while ((length = inputStream.read(buffer)) > 0) {
                fileOutputStream.write(buffer, 0, length);
            }
        }
    }
}
