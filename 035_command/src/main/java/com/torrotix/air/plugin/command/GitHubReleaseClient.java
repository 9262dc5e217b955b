/*
 * Fetches release metadata for one repository from a GitHub-style releases API and fills a
 * `Release` with the id, tag, name, archive URLs and asset download URLs. `getLatestVersion` calls
 * the single-object "latest" endpoint or searches the full release list by tag, and keeps the
 * result in `latestRelease`. `downloadFiles` later reads that field to build its URL list, so it
 * must run after `getLatestVersion`. It saves each file into a temporary directory that is created
 * lazily and shared across downloads. Metadata requests go through an Apache `HttpClient` with
 * Basic credentials that is shut down after each call; downloads use `HttpURLConnection` with a
 * Bearer header.
 */
package com.torrotix.air.plugin.command;

import com.torrotix.commons.httpcomponentsutil.HttpClientBuilder;
import com.torrotix.commons.util.IO;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class GitHubReleaseClient
{

	// Fields
	private static final Logger log = Logger.getLogger(GitHubReleaseClient.class);

	/**
	 * Base URL that "/releases/latest" or "/releases" is appended to by plain concatenation, so a
	 * trailing slash here yields a double slash in the request path.
	 */
	private final String repoUrl;
	private final String githubUser;
	/**
	 * Used twice: as the Basic-auth password for metadata requests and as the Bearer token for
	 * file downloads.
	 */
	private final String githubPassword;
	/**
	 * Null until `getTempDir` first runs; after that the same directory receives every download of
	 * this instance.
	 */
	private File tempDir;
	/**
	 * Set by each `getLatestVersion` call and read by `getDownloadUrls`, which relies on it being
	 * non-null.
	 */
	private Release latestRelease;
	

	// Constructor
	public GitHubReleaseClient(String repoUrl, String githubUser, String githubPassword) throws IOException
	{
		this.repoUrl = repoUrl;
		this.githubUser = githubUser;
		this.githubPassword = githubPassword;
		

	}

	
	// Method to get the latest version of a GitHub repo
	public Release getLatestVersion(String versionToImport) throws IOException
	{
		if (versionToImport != null) {
			System.out.println("Importing version: " + versionToImport);
		}

        // With no requested version the single-release endpoint is used; otherwise the whole list
        // is fetched and searched by `tag_name` below.
        String url = versionToImport == null ? "/releases/latest" : "/releases";
 		try {
			URIBuilder uri = new URIBuilder(repoUrl + url);
			// Round-tripping through `URIBuilder` only validates the syntax; a bad URL becomes an
			// unchecked exception rather than an `IOException`.
			url =uri.build().toString();
		} catch (URISyntaxException e) {
			throw new RuntimeException("Release URL is invalid: " + url, e);
		}
		latestRelease = new Release();
		HttpClient client = getHttpClient(githubUser, githubPassword);
		try {
			String base64Data = githubUser + ":" + githubPassword;
			HttpGet method = new HttpGet(url);
			// The header is built by hand as Base64 of "user:password", e.g. "a" and "b" give
			// "a:b" and then "YTpi". This sits alongside the builder's own preemptive-auth
			// settings.
			byte[] encodedBytes = Base64.encodeBase64(base64Data.getBytes());
			method.setHeader("Accept", "application/json");
			method.setHeader("Authorization", "Basic " + new String(encodedBytes));
			HttpResponse response = client.execute(method);

			// error handling/reporting
			int status = response.getStatusLine().getStatusCode();
			// Any status other than 200 (redirect, 404, 401) aborts with a runtime exception after
			// printing the status line.
			if (status != HttpStatus.SC_OK) {
				System.out.println("[Info] HTTP Status Line: " + response.getStatusLine());
				throw new RuntimeException("[Error] Could not identify GitHub release: " + url);

			}
			
			try {
				String responseJson = EntityUtils.toString(response.getEntity(), "UTF-8");
				JSONObject releaseObject = new JSONObject();
				if (versionToImport != null) {
					boolean versionFound = false;
					JSONArray releases = new JSONArray(responseJson);
					// The loop does not stop at a match, so if several releases share the tag the
					// last one wins; only the requested version is trimmed, not the tag.
					for (int i = 0; i < releases.length(); i++) {
						JSONObject release = releases.getJSONObject(i);
						if (release.get("tag_name").equals(versionToImport.trim())) {
							releaseObject = release;
							versionFound = true;
						}
					}
					// The process terminates with status 1 here instead of returning or throwing
					// to the caller.
					if (!versionFound) {
						System.out.println("Version not found");
						System.exit(1);
					}
				}
				else {
					releaseObject = new JSONObject(responseJson);
				}
				// Each key is read with `get`, so a missing key throws `JSONException` and ends in
				// the "Unable to parse" error below.
				latestRelease.setId(releaseObject.get("id").toString());
				latestRelease.setTagName(releaseObject.get("tag_name").toString());
				latestRelease.setVersionName(releaseObject.get("name").toString());				
				latestRelease.setTarballUrl(releaseObject.get("tarball_url").toString());	
				latestRelease.setZipballUrl(releaseObject.get("zipball_url").toString());
				JSONArray assets = releaseObject.getJSONArray("assets");
				String[] assetsUrls = new String[assets.length()];
				for (int i = 0; i < assets.length(); i++) {
					JSONObject asset = assets.getJSONObject(i);
					assetsUrls[i]=asset.get("browser_download_url").toString();
				}
				latestRelease.setAssetsUrls(assetsUrls);
			} 
			catch (JSONException e) {
				e.printStackTrace();
				// Only a JSON failure clears the release; an `IOException` while reading the body
				// is just printed, so a partly filled `Release` is returned.
				latestRelease = null;
			} 
			catch (IOException e) {
				e.printStackTrace();
			}
			
			if (latestRelease == null) {
				throw new RuntimeException("[Error] Unable to parse GitHub Latest Release information.");
			}
		}
		finally {
			// Runs on every path, including the thrown errors above, so the connection manager is
			// always shut down.
			closeClient(client);
		}
		return latestRelease;
	}// end getLatestVersion
	

	public File downloadFiles(boolean tarball, boolean zipball) throws IOException {
		
		String[] downloadUrls = getDownloadUrls(tarball, zipball);
		
		for (String url : downloadUrls) {
			download(url);
		}
		// Returns the directory even when no URLs were downloaded, creating it if needed.
		return getTempDir();
	}
	
	private File getTempDir() throws IOException{
		File result = tempDir;
		if(result == null) {
			// Relative path, so the random-UUID directory is created under the process's working
			// directory.
			tempDir = new File(UUID.randomUUID().toString());
			IO.mkdirs(tempDir);
			result = tempDir;
		}
		return result;
	}
	
	private void download(String fileURL) throws IOException {
		
		System.out.println("Asset downloading  :" + fileURL);
		URL url = new URL(fileURL);
		HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
		try {
		String basicAuth = "Bearer " + githubPassword;
		httpConn.setRequestProperty("Authorization", basicAuth);
		
		int responseCode = httpConn.getResponseCode();
		
		// always check HTTP response code first
		if (responseCode == HttpURLConnection.HTTP_OK) {
			String fileName = "";
			String disposition = httpConn.getHeaderField("Content-Disposition");

			if (disposition != null) {
				// extracts file name from header field
				int index = disposition.indexOf("filename=");
				if (index > 0) {
					fileName = disposition.substring(index + 9,
							disposition.length());
				}
			} else {
				// extracts file name from URL
				fileName = fileURL.substring(fileURL.lastIndexOf("/") + 1,
						fileURL.length());
			}

			//saves the file
			File file = new File(getTempDir(), fileName);
			IO.copy(httpConn.getInputStream(), file);
			System.out.println("File downloaded");
		} else {
			System.out.println("No file to download. Server replied HTTP code: " + responseCode);
		}
		} finally {
			httpConn.disconnect();
		}
	
	}
	
	private String[] getDownloadUrls(boolean tarball, boolean zipball) {
		// Extra slots for the archives: 0 if neither flag is set, 1 if one is, 2 if both.
		int countForTarZipDownload = (!tarball && !zipball) ? 0 : 1;
		if(tarball && zipball) {
			countForTarZipDownload = 2;
		}
		
		// Filled in order: all asset URLs, then the tarball URL, then the zipball URL, each only
		// if requested.
		String[] result = new String[latestRelease.getAssetsUrls().length + countForTarZipDownload];
				
		int i = 0;
		for (String url : latestRelease.getAssetsUrls()) {
			result[i++] = url;
		}
		
		if(tarball) {
			result[i++] = latestRelease.getTarballUrl();
		}
		
		if(zipball) {
			result[i++] = latestRelease.getZipballUrl();
		}
		return result;
	}


	/**
	 * Writes each zip entry under `dest`, creating directories for directory entries and parent
	 * directories for files; the stream is closed even on failure.
	 */
	private void unzip(InputStream in, File dest) throws IOException
	{
		ZipInputStream zin = new ZipInputStream(in);
		try {
			for (ZipEntry entry; (entry = zin.getNextEntry()) != null; ) {
				File file = new File(dest, entry.getName());
				if (entry.isDirectory()) {
					IO.mkdirs(file);
				}
				else {
					IO.mkdirs(file.getParentFile());
					IO.copy(zin, file);
				}
				zin.closeEntry();
			}
		}
		finally {
			zin.close();
		}
	}

	/**
	 * Creates an HTTP client that authenicates all connections.
	 */
	public HttpClient getHttpClient(String user, String password)
	{
		HttpClientBuilder builder = new HttpClientBuilder();
		// A 60-second timeout, with certificate checking left on.
		builder.setTimeoutMillis(60000);
		builder.setTrustAllCerts(false);
		builder.setUsername(user);
		builder.setPassword(password);
		builder.setPreemptiveAuthentication(true);

		return builder.buildClient();
	}


	public void closeClient(HttpClient client)
	{
		ClientConnectionManager connectionManager = client.getConnectionManager();
		// Closing idle connections with zero wait and then shutting down releases every pooled
		// connection of this client.
		connectionManager.closeIdleConnections(0, TimeUnit.MILLISECONDS);
		connectionManager.shutdown();
	}
}
