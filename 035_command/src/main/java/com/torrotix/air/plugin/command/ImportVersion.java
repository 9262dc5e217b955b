/*
 * Imports one GitHub release as a component version. It loads logging and agent settings from the
 * `AGENT_HOME` directory, reads the step inputs, and fetches release metadata through
 * `GitHubReleaseClient`. If the component has no version named after the release tag, it creates
 * one, records the release fields as version properties, optionally downloads the release files
 * and uploads them, and marks the import finished. `execute` returns 0 on success or when the
 * version already exists, and 1 on any exception; downloaded files are deleted in all cases.
 */
package com.torrotix.air.plugin.command;

import com.torrotix.commons.fileutils.FileUtils;
import com.torrotix.ud.client.ComponentClient;
import com.torrotix.ud.client.VersionClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.PropertyConfigurator;

public class ImportVersion {
	/**
	 * Step inputs such as repo URL, credentials, version and download flags.
	 */
	private Properties inputProperties;
	/**
	 * Receives "VersionID" when a new version is created.
	 */
	private Properties outputProperties;

	public ImportVersion(Properties inputProperties, Properties outputProperties) {
		this.inputProperties = inputProperties;
		this.outputProperties = outputProperties;

	}

	public int execute() {
		File tempDir = null;
		Release releaseObj = new Release();
		try {

			Properties props = new Properties();
			// `AGENT_HOME` must point at an agent install; a missing file throws here and leads to
			// exit code 1.
			FileInputStream propsIn = new FileInputStream(new File(System.getenv("AGENT_HOME"), "conf/agent/log4j.properties"));
			try {
				props.load(propsIn);
			} finally {
				propsIn.close();
			}
			PropertyConfigurator.configure(props);


			Properties agentProps = new Properties();
			FileInputStream agentPropsIn = new FileInputStream(new File(System.getenv("AGENT_HOME"), "conf/agent/installed.properties"));
			try {
				agentProps.load(agentPropsIn);
			} finally {
				agentPropsIn.close();
			}
			// May be absent, in which case a null charset is passed on to the upload.
			String charsetName = agentProps.getProperty("system.default.encoding");


			String extensionString = inputProperties.getProperty("extensions");
			String[] extensions = new String[]{};
			if(extensionString != null) {
				// Comma-separated and trimmed, e.g. " jar, war" gives ["jar", "war"]; an absent
				// property gives an empty array.
				extensions = extensionString.split(",");
				for(int i=0; i < extensions.length; i++) {
					extensions[i] = extensions[i].trim();
				}
			}
			
			Charset charset = null;
			if(charsetName != null){
				charset = Charset.forName(charsetName);
			}

			String componentName = inputProperties.getProperty("componentName");
			
			//Github inputs
			String repoUrl = inputProperties.getProperty("githubRepoUrl");
			String githubUsername = inputProperties.getProperty("user");
			String githubPassword = inputProperties.getProperty("password");
			// `parseBoolean` is true only for "true" in any case, so an absent flag means no
			// archive download.
			boolean downloadTarBall = Boolean.parseBoolean(inputProperties.getProperty("downloadTarball"));
			boolean downloadZipBall = Boolean.parseBoolean(inputProperties.getProperty("downloadZipball"));
			
			String versionToImport = inputProperties.getProperty("version");
			// An empty version input is treated like none, selecting the latest release.
			if ("".equals(versionToImport)){
				versionToImport = null;
			}
			
			String[] includes = new String[]{"**/*"};
			String[] excludes = new String[0];
			boolean preserveExecutePermissions = Boolean.valueOf(inputProperties.getProperty("saveFileExecuteBits"));
			boolean isUseVFS = Boolean.valueOf(inputProperties.getProperty("isUseVFS"));
			// setup some config stuff
			// we use the auth token as a password to the web api			
			String username = "PasswordIsAuthToken";
			// The web API expects the auth token as a JSON password, e.g. token "abc" gives
			// {"token": "abc"}.
			String password = String.format("{\"token\": \"%s\"}", System.getenv("AUTH_TOKEN"));
			String webUrl = System.getenv("AH_WEB_URL");
			// An unset `AH_WEB_URL` makes this throw, which is reported as exit code 1.
			URI url = new URI(webUrl);
			
			VersionClient versionClient = new VersionClient(url, username, password);
			ComponentClient componentClient = new ComponentClient(url, username, password);
			
			GitHubReleaseClient client = new GitHubReleaseClient(repoUrl, githubUsername, githubPassword);

			releaseObj = client.getLatestVersion(versionToImport);

			String version = releaseObj.getTagName();
			List<String> versions = componentClient.getComponentVersions(componentName, false);
			// Exact string match of the release tag against existing version names, so an existing
			// tag skips the import entirely.
			boolean hasVersion = versions.contains(version);

			if (!hasVersion) {
				System.out.println("Creating new version " + version + ".");
				String versionId = versionClient.createVersion(componentName, version, " ", true).toString();
				outputProperties.setProperty("VersionID", versionId);

				// Failures to set these properties only print a warning; the import continues.
				try {
					versionClient.setVersionProperty(version, componentName, "id", releaseObj.getId(), false);
					versionClient.setVersionProperty(version, componentName, "versionName", releaseObj.getVersionName(), false);
					versionClient.setVersionProperty(version, componentName, "tagName", releaseObj.getTagName(), false);
					versionClient.setVersionProperty(version, componentName, "tarballUrl", releaseObj.getTarballUrl(), false);
					versionClient.setVersionProperty(version, componentName, "zipballUrl", releaseObj.getZipballUrl(), false);
				} catch (IOException ex) {
					System.out.println("");
					System.out.println("[Warn] Unable to assign 'id', 'versionName', 'tagName', 'tarballUrl', 'zipballUrl', 'assets.");
					System.out.println("Manually create these properties in the Version Properties Definitions section of the `" + componentName + "` component's configuration tab.");
				}
				if(isUseVFS) {
					System.out.println("Uploading files to VFS");
					// Assigned to the local so the finally block can delete the downloaded files
					// after upload.
					tempDir = client.downloadFiles(downloadTarBall, downloadZipBall);
	
					versionClient.addVersionFiles(componentName, versionId, tempDir, "", includes, excludes, preserveExecutePermissions, true, charset, extensions);
				}
				else {
					System.out.println(String.format("Not uploading version %s to VFS because using VFS was not selected.", versionId));
				}
				// Runs whether or not files were uploaded, so a version created without file
				// upload is still marked finished.
				versionClient.markImportFinished(componentName, versionId);
				System.out.println("Successfully imported version " + version + ".");
			}
			else {
				System.out.println(String.format("UCD already contains version %s", version));
			}
		} catch(Exception e) {
			System.err.println(String.format("Error Creating New Version: %s", e.getMessage()));
			e.printStackTrace();
			// Every failure, including runtime errors thrown by the release client, maps to exit
			// code 1.
			return 1;
		} finally {
			// Non-null only when files were downloaded, so nothing is deleted otherwise.
			if(tempDir != null) {
				FileUtils.deleteFile(tempDir);
			}
		}
		return 0;
	}
}
