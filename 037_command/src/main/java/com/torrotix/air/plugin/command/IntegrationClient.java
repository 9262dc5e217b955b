/*
 * Reads a project's generic packages from a paginated REST registry and downloads a chosen
 * version's files, authenticating every request with a bearer token. Listing calls build a URL and
 * pass a response handler to get, which pages through results by following the "next" entry of the
 * Link header until the handler returns true or no next page exists. getVersionList,
 * containsVersion and getVersion return PackageVersion values, and downloadFiles uses a version's
 * id to list its files as FileHash values, checks every path, then fetches each file by name. The
 * HTTP client is held until close, so callers use this class in try-with-resources.
 */
package com.torrotix.air.plugin.command;

import com.torrotix.commons.httpcomponentsutil.HttpClientBuilder2;
import com.torrotix.commons.util.FilePatternFileFilter;
import com.torrotix.commons.util.IO;
import com.torrotix.commons.util.Paths;
import com.torrotix.vfs.common.Hash;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.ParseException;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class IntegrationClient implements AutoCloseable {
  private String serverUrl;
  private String authHeader;
  private String status;
  private String projectId;
  private String packageName;
  private CloseableHttpClient client;
  private Logger logger = Logger.getLogger(getClass());

  /**
   * Name holds the registry's "version" string used in download URLs, and id holds the package id
   * used to list that version's files.
   */
  class PackageVersion {
    String name, id;
    private PackageVersion(String name, String id) {
      this.name = name;
      this.id = id;
    }
    public String getName() {
      return name;
    }
    public String getId() {
      return id;
    }
  }

  /**
   * Pairs a file name with the SHA-256 value the registry lists for it, which download compares
   * after fetching.
   */
  private class FileHash {
    String filename, hash;

    public FileHash(String filename, String hash) {
      this.filename = filename;
      this.hash = hash;
    }

    public String getFilename() {
      return filename;
    }

    public String getHash() {
        return hash;
    }
}

  IntegrationClient(String serverUrl, String accessToken, String projectId, String packageName, String status) {
    this(serverUrl, accessToken, projectId, packageName, status, null);
  }

  IntegrationClient(String serverUrl, String accessToken, String projectId, String packageName, String status, CloseableHttpClient client) {
    // Trailing slashes are removed so the "/api/..." paths appended later do not double up, e.g.
    // "host//" becomes "host".
    while (serverUrl.endsWith("/")) {
      serverUrl = serverUrl.substring(0, serverUrl.length() - 1);
    }
    this.serverUrl = serverUrl;
    this.status = status;
    this.projectId = projectId;
    authHeader = "Bearer " + accessToken;
    this.packageName = packageName;
    // An injected client is used as is; otherwise one is built, and close() closes whichever
    // client is held.
    if (client != null) {
      this.client = client;
    } else {
      this.client = createHttpClient();
    }
  }

  private CloseableHttpClient createHttpClient() {
    HttpClientBuilder2 builder = new HttpClientBuilder2();

    // 60 second timeout
    builder.setTimeoutMillis(60000);

    return builder.buildClient();
  }

  /**
   * A null name selects the branch that collects every version of the configured package.
   */
  public List<PackageVersion> getVersionList() throws IOException, ParseException, JSONException {
    return getVersionList(null);
  }

  /**
   * Requests generic packages sorted newest first by creation time, optionally filtered by status
   * and package name.
   */
  public List<PackageVersion> getVersionList(String versionName) throws IOException, ParseException, JSONException {
    boolean specificVersion = StringUtils.isNotEmpty(versionName);
    StringBuilder url = new StringBuilder()
      .append(serverUrl).append("/api/v4/projects")
      .append("/").append(projectId)
      .append("/").append("packages")
      .append("?").append("package_type=generic")
      .append("&").append("sort=desc")
      .append("&").append("order_by=created_at")
      ;

    // Filter values are URL encoded, e.g. status "a b" is sent as "a+b".
    if (StringUtils.isNotEmpty(status)) {
      url.append("&status=").append(encode(status));
    }
    if (StringUtils.isNotEmpty(packageName)) {
      url.append("&package_name=").append(encode(packageName));
    }

    String curUrl = url.toString();

    List<PackageVersion> result = new ArrayList<>();
    get(curUrl, resp -> {
      try {
        JSONArray arr = new JSONArray(EntityUtils.toString(resp.getEntity(), Charset.forName("UTF-8")));
        for (int i = 0; i < arr.length(); i++) {
          JSONObject obj = arr.getJSONObject(i);
          // With a name, the first entry matching both package and version is added and returning
          // true stops paging, so at most one result comes back; without a name, every entry of
          // the package on every page is added.
          if (specificVersion && packageName.equals(obj.getString("name")) && versionName.equals(obj.getString("version"))) {
            result.add(new PackageVersion(obj.getString("version"), obj.getString("id")));
            return true;
          } else if (!specificVersion && packageName.equals(obj.getString("name"))) {
            result.add(new PackageVersion(obj.getString("version"), obj.getString("id")));
          }
        }
        return false;
      } catch (Exception e) {
        // Checked exceptions are wrapped because Function cannot throw them; get lets the
        // unchecked wrapper propagate to the caller.
        throw new RuntimeException(e.getMessage(), e);
      }
    });
    return result;
  }

  /**
   * Requests startUrl and then each next-page URL in turn, stopping when the handler returns true
   * or when no next link is found.
   */
  private void get(String startUrl, Function<CloseableHttpResponse, Boolean> handler) throws IOException {
    String curUrl = startUrl;

    while (StringUtils.isNotEmpty(curUrl)) {
      HttpGet get = new HttpGet(curUrl);
      get.addHeader("Authorization", authHeader);

      try (CloseableHttpResponse resp = client.execute(get)) {
          StatusLine sl = resp.getStatusLine();
          int code = sl.getStatusCode();
          // Any status outside 2xx ends paging with an IOException, whatever the listing being
          // fetched.
          if (!(code >= 200 && code <= 299)) {
            throw new IOException("Error getting version list: " + code + " " + sl.getReasonPhrase());
          }

          // call handler. stop paging if it returns true
          if (handler.apply(resp)) {
            break;
          }

          // A response without a Link header, or whose Link has no "next" entry, sets curUrl to
          // null and ends the loop.
          curUrl = resp.getFirstHeader("Link") == null ? null : getNextUrl(resp.getFirstHeader("Link").getValue());
      }
    }
  }

  /**
   * Each call runs a new query and stops at the first matching page.
   */
  public boolean containsVersion(String version) throws IOException, ParseException, JSONException {
    return getVersionList(version).size() > 0;
  }

  /**
   * Repeats the same query as containsVersion and returns its single match, or throws when there
   * is none.
   */
  public PackageVersion getVersion(String version) throws IOException, ParseException, JSONException {
    List<PackageVersion> list = getVersionList(version);
    if (list.size() < 1) {
      throw new IllegalArgumentException(String.format("Version with name \"%s\" not found.", version));
    }
    return list.get(0);
  }


  /**
   * For a Link value such as <u2>; rel="next", <u5>; rel="last", the entries are split on commas,
   * the first with rel "next" is kept and its URL u2 returned.
   */
  private String getNextUrl(String header) {
    if (StringUtils.isEmpty(header)) {
      return null;
    }
    String[] links = header.split(",");
    return Arrays.stream(links)
      .filter(it -> "next".equals(getRel(it)))
      .findFirst()
      .map(this::getUrl)
      .orElse(null)
      ;
  }
  /**
   * Parameters after the leading URL are split at their first "=" into a map with quotes trimmed,
   * so ' rel="next"' yields "next".
   */
  private String getRel(String link) {
    if (StringUtils.isEmpty(link)) {
      return null;
    }
    String[] params = link.split(";");
    return Arrays.stream(params)
      .skip(1) // skip url
      .map(it -> it.split("=", 2))
      .collect(Collectors.toMap(it -> it[0].trim(), it -> trimQuotes(it[1]).trim()))
      .get("rel")
      ;
  }

  /**
   * Drops the first and last characters, which are the angle brackets around the URL in a Link
   * entry.
   */
  private String getUrl(String link) {
    String url = link.split(";")[0].trim();
    url = url.substring(1, url.length() - 1).trim(); // strip first and last character
    return url;
  }

  /**
   * Strips every leading and trailing double quote, e.g. "\"\"x\"" becomes "x".
   */
  private String trimQuotes(String str) {
    while (str.startsWith("\"")) {
      str = str.substring(1);
    }
    while (str.endsWith("\"")) {
      str = str.substring(0, str.length() - 1);
    }
    return str;
  }

  private String encode(String str) {
    try {
      return URLEncoder.encode(str, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      // this platform must support UTF-8
      throw new RuntimeException("Platform must support UTF-8");
    }
  }

  @Override
  public void close() throws Exception {
    if (client != null) {
      client.close();
    }
  }

  /**
   * Every listed path is checked before any download, so one unsafe name rejects the whole version
   * and writes no files.
   */
  public void downloadFiles(File directory, PackageVersion version, Collection<String> includes, Collection<String> excludes, boolean checkHash) throws IOException, JSONException {
    List<FileHash> results = getFileListForVersion(version, includes, excludes);

    Predicate <String> safe = Paths::isPathSafe;

    String unsafePaths = results.stream()
        .map(FileHash::getFilename)
        .filter(safe.negate())
        .collect(Collectors.joining(","));

    if(unsafePaths.length() > 0) {
        StringBuilder mes = new StringBuilder();
        mes.append("Found files with unsafe paths: ").append(unsafePaths);
        throw new IOException(mes.toString());
    }

    logger.info("Downloading files in version: " + version.getName() + "...");

    // Files are fetched one after another; a failure stops the rest and leaves earlier files in
    // directory.
    for (FileHash result : results){
      download(directory, version, result.getFilename(), result.getHash(), checkHash);
    }
  }

  private void download(File directory, PackageVersion version, String filename, String storedDigest, boolean checkHash) throws IOException {
    // The file is addressed by package name, version name and file name rather than by package id.
    String url = serverUrl
        + "/api/v4/projects/" + projectId
        + "/packages/generic/" + packageName
        + "/" + version.getName() + "/" + filename
        ;

    HttpGet get = new HttpGet(url);
    get.addHeader("Authorization", authHeader);

    String expectedHash = storedDigest;
    try (CloseableHttpResponse resp = client.execute(get)) {
            StatusLine sl = resp.getStatusLine();
            int code = sl.getStatusCode();
            if (!(code >= 200 && code <= 299)) {
                throw new IOException("Error getting file \"" + url + "\": " + code + " " + sl.getReasonPhrase());
            }
            File file = new File(directory, filename);
            // The body is written to disk and hashed in one pass, then compared, ignoring case,
            // with the SHA-256 from the file listing.
            if (checkHash) {
                try {
                    MessageDigest digest = MessageDigest.getInstance("SHA-256");

                    IO.copyAndDigest(resp.getEntity().getContent(), file, digest);
                    String downloadedHash = Hash.hashForMessageDigest(digest).getValue();
                    if (!downloadedHash.equalsIgnoreCase(expectedHash)) {
                        throw new IOException("Error downloading file as hash verification failed for version: " + version.getName());
                    }
                } catch (IOException | NoSuchAlgorithmException algorithmFailure) {
                    throw new IOException("[Error] Algorithm to verify remote artifacts not supported: " + algorithmFailure.getMessage());
                }
            } else {
                IO.copy(resp.getEntity().getContent(), file);
            }
    }
  }


  /**
   * Lists the files of the version's package id across all pages, keeping only those the include
   * and exclude filter accepts.
   */
  private List<FileHash> getFileListForVersion(PackageVersion version, Collection<String> includes, Collection<String> excludes) throws IOException, JSONException {
          File workDir = new File(".");
          FilePatternFileFilter filt = new FilePatternFileFilter(workDir, includes, excludes);
          List<FileHash> fileHashObjs = new ArrayList<FileHash>();
          StringBuilder url = new StringBuilder()
                  .append(serverUrl).append("/api/v4/projects")
                  .append("/").append(projectId)
                  .append("/").append("packages")
                  .append("/").append(version.getId())
                  .append("/").append("package_files");
          get(url.toString(), resp -> {
                  try {
                          JSONArray res = new JSONArray(EntityUtils.toString(resp.getEntity(), Charset.forName("UTF-8")));
                          for (int i = 0; i < res.length(); i++) {
                                  String filename = res.getJSONObject(i).getString("file_name");
                                  String hash = res.getJSONObject(i).getString("file_sha256");
                                  // Each name is tested as a path under the working directory, so
                                  // patterns apply to file names exactly as listed.
                                  File f = new File(workDir, filename);
                                  if (filt.accept(f)) {
                                          fileHashObjs.add(new FileHash(filename, hash));
                                  }
                          }
                          // Returning false keeps paging so that files on every page are
                          // collected.
                          return false;
                  } catch (Exception e) {
                          throw new RuntimeException(e.getMessage(), e);
                  }
          });
          return fileHashObjs;
  }

}
