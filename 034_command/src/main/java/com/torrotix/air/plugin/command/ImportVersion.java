/*
 * Imports one build version into a component on the version server, using the step's input
 * properties and the agent's own configuration. It first loads log4j settings and the default
 * encoding from files under AGENT_HOME, then builds version and component clients for AH_WEB_URL,
 * authenticating with the AUTH_TOKEN variable. If the component lacks the named version, it
 * creates it, publishes its id as the "VersionID" output and marks the import finished. When VFS
 * is selected, it first downloads the artifacts through LuntbuildClient into a temporary directory
 * and uploads them. Any exception makes execute return 1, and the finally block deletes the
 * download directory in every case.
 */
package com.torrotix.air.plugin.command;

import com.torrotix.air.plugin.PluginExecutionException;
import com.torrotix.commons.util.IO;
import com.torrotix.ud.client.ComponentClient;
import com.torrotix.ud.client.VersionClient;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class ImportVersion {                                    
    private static final Logger log = Logger.getLogger(ImportVersion.class);
    /**
     * Step inputs read by execute; outputProperties receives the created version id.
     */
    private Properties inputProperties;
    private Properties outputProperties;
    
    public ImportVersion(Properties inputProperties, Properties outputProperties) {
        this.inputProperties = inputProperties;
        this.outputProperties = outputProperties;
    }
    
    public int execute() {
        File tempDir = null;
        try {
            Properties props = new Properties();
            // A missing AGENT_HOME or configuration file throws here, and the catch below turns
            // that into exit code 1.
            try (FileInputStream logIn = new FileInputStream(new File(System.getenv("AGENT_HOME"), "conf/agent/log4j.properties"))) { props.load(logIn); }
            PropertyConfigurator.configure(props);
            
            Properties agentProps = new Properties();
            try (FileInputStream agentIn = new FileInputStream(new File(System.getenv("AGENT_HOME"), "conf/agent/installed.properties"))) { agentProps.load(agentIn); }
            // Without this property charset stays null, and that null is passed unchanged to
            // addVersionFiles.
            String charsetName = agentProps.getProperty("system.default.encoding");
            Charset charset = null;
            if (charsetName != null) {
                charset = Charset.forName(charsetName);
            }
            
            String extensionString = inputProperties.getProperty("extensions");
            // An absent input gives an empty array; otherwise each comma-separated item is
            // trimmed, so " jar , war" becomes ["jar", "war"].
            String[] extensions = new String[0];
            if (extensionString != null) {
                extensions = extensionString.split(",");
                for (int i = 0; i < extensions.length; i++) {
                    extensions[i] = extensions[i].trim();
                }
            }
            
            String componentName = inputProperties.getProperty("componentName");
            String repoUrl = inputProperties.getProperty("baseUrl");
            String luntbuildUser = inputProperties.getProperty("user");
            String luntbuildPassword = inputProperties.getProperty("password");
            String projectName = inputProperties.getProperty("project");
            String artifactPath = inputProperties.getProperty("filePath");
            String[] includes = splitLines(inputProperties.getProperty("includes"));
            // When no include pattern is given, every file is included.
            if (includes.length == 0) {
                includes = new String[] {"**/*"};
            }
            String[] excludes = splitLines(inputProperties.getProperty("excludes"));
            String scheduleName = inputProperties.getProperty("scheduleName");
            String versionName = inputProperties.getProperty("versionName");
            // Boolean.valueOf is true only for "true" in any case, so an absent or misspelled
            // value means false.
            boolean preserveExecutePermissions = Boolean.valueOf(inputProperties.getProperty("saveFileExecuteBits"));
            boolean isUseVFS = Boolean.valueOf(inputProperties.getProperty("isUseVFS"));
            
            // Connection Information arguments
            String username = "PasswordIsAuthToken";
            // The token is wrapped as a JSON object, so a token abc gives {"token": "abc"} as the
            // password.
            String password = String.format("{\"token\": \"%s\"}", System.getenv("AUTH_TOKEN"));
            String webUrl = System.getenv("AH_WEB_URL");
            // A null AH_WEB_URL makes this constructor throw, which ends the step with exit code
            // 1.
            URI url = new URI(webUrl);
            
            VersionClient versionClient = new VersionClient(url, username, password);
            ComponentClient componentClient = new ComponentClient(url, username, password);
            
            // Both values must be present, though empty strings still pass this check.
            if (!(versionName != null & scheduleName != null)) {
                throw new PluginExecutionException("The version name or build schedule was not provided. Version name and build schedule must be provided for version import.\nLuntbuild does not support automatic version import.");
            }
             
            LuntbuildClient luntbuildClient = new LuntbuildClient(repoUrl, luntbuildUser, luntbuildPassword,
                    projectName, scheduleName, versionName, artifactPath);
             
            List<String> versions = componentClient.getComponentVersions(componentName, false);
            // Matching is by exact name, so only an absent version triggers creation.
            boolean hasVersion = versions.contains(versionName);
            System.out.println("Version from luntbuild: " + versionName);
            if (!hasVersion) {
                System.out.println("Creating new version");
                String versionId = versionClient.createVersion(componentName, versionName, " ", true).toString();
                // The id is published before any upload, so it stays set even if a later step
                // fails and 1 is returned.
                outputProperties.setProperty("VersionID", versionId);
                if (isUseVFS) {
                    System.out.println("Uploading files to VFS");
                    tempDir = luntbuildClient.downloadFiles();
                    versionClient.addVersionFiles(componentName, versionId, tempDir, "", includes, excludes, preserveExecutePermissions, true, charset, extensions);
                }
                else {
                    System.out.println(String.format("Not uploading version %s to VFS because using VFS was not selected.", versionId));
                }
                // This runs whether or not files were uploaded.
                versionClient.markImportFinished(componentName, versionId);
            }
            else {
                System.out.println(String.format("UCD already contains version %s", versionName));
            }
        }
        catch (Exception e) {
            // Only the message is printed; the finally block still runs before 1 is returned.
            System.err.println(String.format("Error creating new version: %s", e.getMessage()));
            return 1;
        }
        finally {
            try {        
                // tempDir is non-null only once downloadFiles has returned; a failed delete is
                // printed but leaves the exit code unchanged.
                if (tempDir != null &&
                    tempDir.exists()) {
                    IO.delete(tempDir);
                }
            }
            catch (IOException e) {
                System.err.println(String.format("Unable to delete download directory: %s", e));
            }
        }
        return 0;
    }
    
    /**
     * Splits multi-line input into trimmed, non-blank lines, so "a\n\n b " gives ["a", "b"] and
     * null gives an empty array.
     */
    private String[] splitLines(String string) {
        List<String> lines = new ArrayList<>();
        if (string != null) {
            BufferedReader in = IO.buffer(IO.reader(string));
            String line;
            try {
                while ((line = in.readLine()) != null) {
                    line = line.trim();
                    if (line.length() > 0) {
                        lines.add(line);
                    }
                }
            }
            catch (IOException impossible) {
                // The checked exception is rethrown unchecked, so callers need not declare it.
                throw new RuntimeException(impossible);
            }
        }
        return lines.toArray(new String[lines.size()]);
    }
}
