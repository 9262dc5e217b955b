/*
 * Uploads a version zip to an Artifactory or Nexus repository over HTTP and records where the zip
 * can later be downloaded. upload picks the branch from the repository type, then sets the
 * expected success status, the download URL and the post URL before calling the matching upload
 * method. Both upload methods share responseHandler, which reads the expected status and returns
 * the body that is stored in responseBody. getUrlToDownloadZip and getResponseBody return null
 * until upload has set them.
 */
package com.ibm.torrotix.zos.packaging.common.extrepo;

import com.ibm.torrotix.zos.packaging.common.Console;
import com.torrotix.commons.httpcomponentsutil.HttpClientBuilder2;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

public class ExternalRepoUploader {

  private static final String FILE_SEPARATOR = "/";
  private static final String ZIP_EXTENSION = ".zip";
  private static final String REPOSITORY_LOWERCASE = "repository";
  private static final String NEXUS_REST_END_POINT = "/service/rest/v1/components?repository=";

  private final String versionName;
  private final File versionZip;
  private String urlToDownloadZip;
  private String postUrl;
  /**
   * Expected success status for the chosen repository, set by upload before any request;
   * responseHandler compares against it only to decide whether to log success.
   */
  private int RESPONSE_CODE;
  private String responseBody;
  /**
   * Zero means no proxy port is configured; see uploadToArtifactory.
   */
  private final int httpProxyPort;
  private final String httpProxyHost;
  private final String username;
  private final String password;
  private final String url;
  private final String rawDirectory;
  private final String repositoryName;
  private final String repositoryType;

  public ExternalRepoUploader(ExternalRepoInputs externalRepoInputs, String versionZipPath,
      String versionName) {

    this.httpProxyHost = externalRepoInputs.getHttpProxyHost();
    this.httpProxyPort = externalRepoInputs.getHttpProxyPort();
    this.username = externalRepoInputs.getUsername();
    this.url = externalRepoInputs.getUrl();
    this.repositoryType = externalRepoInputs.getRepositoryType();
    this.password = externalRepoInputs.getPassword();
    this.repositoryName = externalRepoInputs.getRepositoryName();
    this.rawDirectory = externalRepoInputs.getRawDirectory();
    this.versionName = versionName;
    // Only wraps the path; the file is not checked here.
    this.versionZip = new File(versionZipPath);

  }

  public String getUrlToDownloadZip() {
    return urlToDownloadZip;
  }

  public String getResponseBody() {
    return responseBody;
  }

  public void upload() throws IOException {
    // Type matching is exact and case-sensitive; any other string, including a lower-case form,
    // ends in IllegalArgumentException.
    if (this.repositoryType.equals(ExternalRepoType.ARTIFACTORY.getValue())) {
      this.RESPONSE_CODE = HttpURLConnection.HTTP_CREATED;
      // With url U, repository R and version V this gives U/R/V.zip.
      this.urlToDownloadZip =
          this.url
              + FILE_SEPARATOR
              + this.repositoryName
              + FILE_SEPARATOR
              + this.versionName
              + ZIP_EXTENSION;
      // The PUT target appends /V.zip to this, giving the same U/R/V.zip as the download URL.
      this.postUrl = this.url + FILE_SEPARATOR + this.repositoryName;
      Console.printLogMessage("Uploading artifacts to " + this.repositoryType);
      this.uploadToArtifactory(versionZip);
    } else if (this.repositoryType.equals(ExternalRepoType.NEXUS.getValue())) {
      // For Nexus, success is expected as 204 No Content.
      this.RESPONSE_CODE = HttpURLConnection.HTTP_NO_CONTENT;
      // With url U, repository R, raw directory D and version V this gives U/repository/R/D/V.zip.
      this.urlToDownloadZip =
          this.url
              + FILE_SEPARATOR
              + REPOSITORY_LOWERCASE
              + FILE_SEPARATOR
              + this.repositoryName
              + FILE_SEPARATOR
              + this.rawDirectory
              + FILE_SEPARATOR
              + this.versionName
              + ZIP_EXTENSION;
      // Nexus is posted to a single endpoint, e.g. U/service/rest/v1/components?repository=R; the
      // directory and file name travel in the form fields.
      this.postUrl = this.url + NEXUS_REST_END_POINT + this.repositoryName;
      Console.printLogMessage("Uploading artifacts to " + this.repositoryType);
      this.uploadToNexus(versionZip);
    } else {
      throw new IllegalArgumentException(
          "Unsupported repository type " + this.repositoryType
              + ". Artifactory (or) Nexus are valid values");
    }
  }


  private void uploadToArtifactory(File componentZip) throws IOException {

    HttpClientBuilder2 clientBuilder = new HttpClientBuilder2();

    clientBuilder.setPreemptiveAuthentication(true);
    clientBuilder.setUsername(this.username);
    clientBuilder.setPassword(this.password);

    // Host and port are set independently: a null host or a zero port leaves that setting to the
    // builder.
    if (this.httpProxyHost != null) {
      Console.printLogMessage("Using Proxy Host : " + this.httpProxyHost);
      clientBuilder.setProxyHost(this.httpProxyHost);
    }

    if (this.httpProxyPort != 0) {
      Console.printLogMessage("Using Proxy Port : " + this.httpProxyPort);
      clientBuilder.setProxyPort(this.httpProxyPort);
    }

    final ContentType contentType = ContentType
        .create(ContentType.APPLICATION_OCTET_STREAM.getMimeType());
    final FileEntity fileEntity = new FileEntity(componentZip, contentType);

    final String finalPostUrl = this.postUrl + FILE_SEPARATOR + this.versionName + ZIP_EXTENSION;
    final HttpPut putRequest = new HttpPut(finalPostUrl);

    putRequest.addHeader("Content-Type", "application/octet-stream");
    putRequest.setEntity(fileEntity);

    Console.printLogMessage("Executing request " + putRequest.getRequestLine());

    // try-with-resources closes the client after the response handler has read the body.
    try (CloseableHttpClient httpClient = clientBuilder.buildClient()) {
      this.responseBody = httpClient.execute(putRequest, responseHandler);
    }
  }

  /**
   * Runs at response time, so it sees the RESPONSE_CODE that upload set for the current repository
   * type.
   */
  private final ResponseHandler<String> responseHandler = response -> {
    final int status = response.getStatusLine().getStatusCode();

    // Any 2xx counts as success: Artifactory's expected 201 logs a success line, while a 200
    // returns the body without that log.
    if (status >= HttpStatus.SC_OK && status < HttpStatus.SC_MULTIPLE_CHOICES) {
      if (status == RESPONSE_CODE) {
        Console.printLogMessage("Version artifacts stored in External Repository server");
      }
      final HttpEntity entity = response.getEntity();
      // A response with no entity leaves responseBody null.
      return entity != null ? EntityUtils.toString(entity) : null;
    } else {
      System.out.println("HTTP response error code =" + response.getStatusLine().getStatusCode());
      // Any status outside 200-299 ends here; newlines are stripped from the response text so the
      // message stays on one line.
      throw new IOException(
          "Bad request status code" + response.getStatusLine().getStatusCode() + response
              .toString()
              .replace("\n", ""));
    }
  };

  private void uploadToNexus(final File componentZip) throws IOException {

    // Builds the Basic Authorization header by hand as Base64 of the UTF-8 string
    // "username:password".
    String auth = this.username + ":" + this.password;
    String encodedAuth = Base64.getEncoder().encodeToString(auth.getBytes(StandardCharsets.UTF_8));
    String authHeader = "Basic " + encodedAuth;

    // The binary part carries the local file name, while the text parts send V.zip and the raw
    // directory as separate fields.
    final HttpEntity multiPartEntityWithZip = MultipartEntityBuilder.create()
        .setMode(HttpMultipartMode.BROWSER_COMPATIBLE)
        .addBinaryBody(
            "raw.assetN",
            componentZip,
            ContentType.DEFAULT_BINARY,
            componentZip.getName())
        .addTextBody("raw.assetN.filename", this.versionName + ZIP_EXTENSION, ContentType.DEFAULT_TEXT)
        .addTextBody("raw.directory", this.rawDirectory, ContentType.DEFAULT_TEXT)
        .build();

    final HttpUriRequest httpUriRequest = RequestBuilder.post(this.postUrl)
        .setEntity(multiPartEntityWithZip).addHeader("Authorization", authHeader).build();

    Console.printLogMessage("Executing request " + httpUriRequest.getRequestLine());
    // Built with HttpClients defaults; authentication comes only from the header added above.
    try (final CloseableHttpClient httpClient = HttpClients.createDefault()) {
      this.responseBody = httpClient.execute(httpUriRequest, responseHandler);
    }

  }
}
