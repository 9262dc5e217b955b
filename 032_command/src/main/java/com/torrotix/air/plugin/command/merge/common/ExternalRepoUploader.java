/*
 * Uploads a merged version archive to an external repository with an HTTP PUT and keeps the
 * response body. The constructor fixes the target URL from the plugin inputs, and upload sends the
 * file through a client built for that one call. The response handler turns any non-2xx status
 * into an IOException. After upload, the caller reads the results through getUrlToDownloadZip and
 * getResponseBody.
 */
package com.torrotix.air.plugin.command.merge.common;

import com.torrotix.air.plugin.command.merge.ExtRepoType;
import com.torrotix.commons.httpcomponentsutil.HttpClientBuilder2;

import java.io.File;
import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;

class ExternalRepoUploader {

    private final static String ZIP_EXTENSION = ".zip";
    private final static String HTTPS = "HTTPS";
    private final static String HTTP = "HTTP";

    private final File versionZip;
    private final String versionZipUrl;
    private final HttpClientBuilder2 builder;
    private final boolean isAtTlsEnabled;
    /**
     * Set only when the response handler returns normally, so it stays null if upload has not run
     * or the handler threw.
     */
    private String responseBody;
    private final ExtRepoType repositoryType;

    public ExternalRepoUploader(final MergeVersionsInput pluginInputs, final String versionZipPath) {
        this.builder = pluginInputs.getHttpClientBuilder();
        this.repositoryType = pluginInputs.getExtRepoType();
        this.isAtTlsEnabled = pluginInputs.isAtTlsEnabled();
        this.versionZip = new File(versionZipPath);
        // The URL is the base repository URL, a slash, the merged version name and ".zip". For
        // example, base "repo/libs" and version "v3" give "repo/libs/v3.zip".
        this.versionZipUrl = pluginInputs.getExtRepoUrl() + "/" + pluginInputs.getMergedVersion()
                + ZIP_EXTENSION;
    }

    public String getUrlToDownloadZip() {
        return versionZipUrl;
    }

    public String getResponseBody() {
        return responseBody;
    }

    public void upload() throws IOException {
        System.out.println(" [Info] Uploading artifacts to " + repositoryType);

        final ContentType contentType = ContentType.create("application/octet-stream");
        final FileEntity fileEntity = new FileEntity(versionZip, contentType);
        // With AT-TLS enabled, the secure scheme of the URL, in any letter case, is replaced with
        // http. The stored download URL keeps the original text either way.
        String url = isAtTlsEnabled ? versionZipUrl.replaceFirst("(?i)^" + HTTPS + ":", HTTP.toLowerCase() + ":") : versionZipUrl;
        final HttpPut put = new HttpPut(url);
        put.addHeader("Content-Type", contentType.getMimeType());
        put.setEntity(fileEntity);
        System.out.println(" [Info] Executing request " + put.getRequestLine());

        // The client is built for this upload only and is closed after the handler has consumed
        // the response.
        try (CloseableHttpClient client = builder.buildClient()) {
            this.responseBody = client.execute(put, getResponseHandler());
        }
    }

    private ResponseHandler<String> getResponseHandler() {
        return response -> {
            final int status = response.getStatusLine().getStatusCode();
            // Any 2xx status is accepted and returns the body as a string, or null if there is no
            // entity. The storage message is printed only when the status equals the repository
            // type's code: 201 for ARTIFACTORY and 204 for NEXUS.
            if (status >= 200 && status < 300) {
                if (status == this.repositoryType.getSuccessStatusCode()) {
                    System.out.println("Version artifacts stored in External Repository server");
                }
                final HttpEntity entity = response.getEntity();
                return entity != null ? EntityUtils.toString(entity) : null;
            } else {
                System.out.println("HTTP response error code =" + response.getStatusLine().getStatusCode());
                // This IOException propagates out of client.execute, so upload fails and
                // responseBody is not assigned.
                throw new IOException("Bad request status code" +
                        response.getStatusLine().getStatusCode() + response.toString().replace("\n", ""));
            }
        };
    }
}
