/*
 * Imports package versions from a remote package registry as versions of a component, reading its
 * settings from inputProperties and writing the created version id to outputProperties. execute
 * builds an IntegrationClient for the registry and two REST clients for the component server, then
 * takes one of two paths. If a version name is given, it imports that single version. Otherwise it
 * imports every registry version not already present or archived on the component and matching
 * versionPattern. integrate does one import, either downloading files into a temporary directory
 * (optionally unpacking archives with unzipRecursive and unzipFile) and uploading them, or only
 * creating an empty version.
 */
package com.torrotix.air.plugin.command;

import com.torrotix.commons.util.IO;
import com.torrotix.commons.util.Paths;
import com.torrotix.commons.util.UnsafePathException;
import com.torrotix.ud.client.ComponentClient;
import com.torrotix.ud.client.VersionClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class ImportVersion {

    /**
     * Read by every method as needed, so its keys must be set before execute runs;
     * outputProperties only receives the "VersionID" key.
     */
    private Properties inputProperties;
    private Properties outputProperties;
    private Logger logger;

    public ImportVersion(Properties inputProperties, Properties outputProperties) {
        this.inputProperties = inputProperties;
        this.outputProperties = outputProperties;
        this.logger = Logger.getLogger(getClass());
        // Sets the root logger level, so the chosen level applies to every logger in the process,
        // not just this class.
        String logLevel = inputProperties.getProperty("loggerLevel");
        Logger.getRootLogger().setLevel(Level.toLevel(logLevel));
    }

    /**
     * Url, token, project id and package name are trimmed, so each must be present or trim throws;
     * execute calls this inside its try, so that failure becomes exit code 1. Status is passed
     * untrimmed and may be null.
     */
    private IntegrationClient createClient() {
        String serverUrl = inputProperties.getProperty("serverUrl");
        String accessToken = inputProperties.getProperty("accessToken");
        String projectId = inputProperties.getProperty("projectId");
        String packageName = inputProperties.getProperty("packageName");
        String status = inputProperties.getProperty("status");
        return new IntegrationClient(serverUrl.trim(), accessToken.trim(), projectId.trim(), packageName.trim(), status);
    }

    /**
     * Returns 0 on success and 1 after logging any exception, so callers see failures only through
     * the code and the log.
     */
    public int execute() throws IOException {
        int result = 0;

        try {
            try (IntegrationClient integrationClient = createClient()) {
                Properties agentProps = new Properties();
                // The agent's installed.properties under AGENT_HOME supplies only the default
                // encoding used for the upload charset.
                try (FileInputStream agentPropsStream = new FileInputStream(new File(System.getenv("AGENT_HOME"), "conf/agent/installed.properties"))) {
                    agentProps.load(agentPropsStream);
                }

                String revision = inputProperties.getProperty("version");
                String charsetName = agentProps.getProperty("system.default.encoding");
                String componentName = inputProperties.getProperty("componentName");
                // Boolean.valueOf yields false both for an absent key and for any text other than
                // "true" in any case.
                boolean isUseVFS = Boolean.valueOf(inputProperties.getProperty("isUseVFS"));
                boolean unzipArchive = Boolean.valueOf(inputProperties.getProperty("unzipArchive"));
                boolean checkHash = Boolean.valueOf(inputProperties.getProperty("checkHash"));
                String versionPattern = inputProperties.getProperty("versionPattern");
                String[] includes = getIncludes();
                String[] excludes = getExcludes();
                String[] extensions = getExtensions();

                // Charset stays null when the agent defines no default encoding, and null is
                // passed through to the upload.
                Charset charset = null;
                if (charsetName != null) {
                    charset = Charset.forName(charsetName);
                }

                // The component server is reached with a fixed user name and a JSON password
                // carrying the AUTH_TOKEN environment value; both clients share the URL from
                // AH_WEB_URL.
                String ucdUser = "PasswordIsAuthToken";
                String ucdPass = String.format("{\"token\": \"%s\"}", System.getenv("AUTH_TOKEN"));
                String webUrl = System.getenv("AH_WEB_URL");
                URI ucdUrl = new URI(webUrl);
                VersionClient versionClient = new VersionClient(ucdUrl, ucdUser, ucdPass);
                ComponentClient componentClient = new ComponentClient(ucdUrl, ucdUser, ucdPass);

                if (StringUtils.isNoneEmpty(revision)) {
                    // If version provided in input prop then simply integrate that version
                    if (integrationClient.containsVersion(revision) && versionClient.getVersionId(componentName, revision) == null) {
                        integrate(integrationClient, componentClient, versionClient, componentName, integrationClient.getVersion(revision), isUseVFS, unzipArchive, checkHash, charset, extensions, includes, excludes);
                    }
                    else {
                        throw new IllegalArgumentException(String.format("Version with name \"%s\" not found.", revision));
                    }
                }
                else {

                    // pull compatible Pkg versions
                    List<IntegrationClient.PackageVersion> versions;
                    // The list holds every version of the configured package across all pages of
                    // the registry listing.
                    versions = integrationClient.getVersionList();

                    // pull existing and archived versions of the component
                    List<String> existingVersions = componentClient.getComponentVersions(componentName, false);
                    List<String> archivedVersions = componentClient.getArchivedComponentVersions(componentName);
                    // Archived names are merged in so that versions archived on the component are
                    // not imported again.
                    existingVersions.addAll(archivedVersions);

                    Pattern pattern;
                    // matches() requires the whole name to match, so "1\\..*" keeps "1.4" but
                    // drops "2.0"; a missing or empty pattern accepts every name.
                    if (versionPattern != null && !versionPattern.isEmpty()) {
                        pattern = Pattern.compile(versionPattern);
                    }
                    else {
                        pattern = Pattern.compile(".*");
                    }
                    versions = versions.stream()
                        .filter(it -> !existingVersions.contains(it.getName()))
                        .filter(candidate -> pattern.matcher(candidate.name.toString()).matches())
                        .collect(Collectors.toList());

                    // Foreach Filtered version
                    int importCount = 0;
                    // integrate returns true or throws, so one failed import aborts the remaining
                    // ones; VersionID ends up holding the id of the last version imported.
                    for (IntegrationClient.PackageVersion version : versions) {
                        if (integrate(integrationClient, componentClient, versionClient, componentName, version, isUseVFS, unzipArchive, checkHash, charset, extensions, includes, excludes)) {
                            importCount++;
                        }
                    }

                    // Empty after filtering means every registry version was already present,
                    // archived or rejected by the pattern.
                    if (versions.size() < 1) {
                        logger.info("Did not find any versions to import.");
                    }
                    else if (importCount == 0) {
                        logger.info("This component already contains all versions.");
                    }
                }
            }
        } catch (Exception exception) {
            logger.error(String.format("Error Creating New Version: %s", exception.getMessage()), exception);
            result = 1;
        }
        return result;
    }

    /**
     * Splits only on commas, unlike includes and excludes; an absent key gives an empty array.
     */
    private String[] getExtensions() {
        String extensionString = inputProperties.getProperty("extensions");
        String[] extensions = new String[0];
        if (extensionString != null) {
            extensions = extensionString.split(",");
            for (int i = 0; i < extensions.length; i++) {
                extensions[i] = extensions[i].trim();
            }
        }
        return extensions;
    }

    private String[] getExcludes() {
        String excludesString = inputProperties.getProperty("excludes");
        String[] excludes = new String[0];
        if (excludesString != null) {
            excludes = excludesString.split(",|\n");
            for (int i = 0; i < excludes.length; i++) {
                excludes[i] = excludes[i].trim();
            }
        }
        return excludes;
    }

    private String[] getIncludes() {
        String includesString = inputProperties.getProperty("includes");
        String[] includes = new String[0];
        if (includesString != null) {
            if (includesString.trim().length() == 0) {
                includesString = "**/*";
            }
            includes = includesString.split(",|\n");
            for (int i = 0; i < includes.length; i++) {
                includes[i] = includes[i].trim();
            }
        }
        return includes;
    }

    /**
     * create the version in UCD, optionally downloading its files and uploading them to VFS
     *
     * @param integrationClient  wrapped REST client for host server
     * @param componentClient   wrapped REST client for UCD
     * @param versionClient     wrapped REST client for UCD
     */
    public boolean integrate(IntegrationClient integrationClient, ComponentClient componentClient, VersionClient versionClient,
        String componentName, IntegrationClient.PackageVersion version, boolean isUseVFS, boolean unzipArchive, boolean checkHash, Charset charset, String[] extensions, String[] includes, String[] excludes) throws Exception {

        // Stays null on the non-VFS path, which is what lets both cleanup blocks skip deletion
        // there.
        File tempDir = null;
        boolean result = false;
        try {
            boolean saveExecuteBits = Boolean.valueOf(inputProperties.getProperty("saveFileExecuteBits"));

            if (isUseVFS) {
                logger.info("Creating new version: " + version.getName() + " and uploading files to VFS");
                // A random UUID name relative to the working directory keeps each imported
                // version's download apart from the others.
                tempDir = new File(UUID.randomUUID().toString());
                tempDir.mkdirs();

                // Only files accepted by the include and exclude patterns are downloaded; with
                // checkHash each is verified against its listed SHA-256.
                integrationClient.downloadFiles(tempDir, version, Arrays.asList(includes), Arrays.asList(excludes), checkHash);

                if (unzipArchive) {
                    // Unpacking happens before upload, so the contents of .zip and .jar files are
                    // uploaded instead of the archives.
                    unzipRecursive(tempDir);
                }

                // Everything left in tempDir is uploaded as the new version's files, filtered
                // again by includes, excludes and extensions.
                UUID versionId = versionClient.createAndAddVersionFiles(componentName, version.getName(), "", tempDir, "", includes, excludes, saveExecuteBits, true, charset, extensions);
                this.outputProperties.setProperty("VersionID", versionId.toString());
            }
            else {
                logger.info("Creating new version: " + version.getName());
                // Without isUseVFS only an empty version is created, with a single space as its
                // description.
                String versionId = versionClient.createVersion(componentName, version.getName(), " ").toString();
                this.outputProperties.setProperty("VersionID", versionId);
            }
        }
        catch (Throwable e) {
            // On any failure the download directory is removed before the original error is
            // rethrown; a failed delete is only logged so it cannot hide that error.
            try {
                if (tempDir != null && tempDir.exists()) {
                    IO.delete(tempDir);
                }
            }
            catch(IOException deleteFailure){
                logger.error(String.format("Unable to delete download directory: %s", deleteFailure.getMessage()));
            }
            throw e;
        }

        // Reached only after success, so the method returns true or throws; a failed cleanup here
        // is logged and does not change the result.
        try {
            result = true;
            if (tempDir != null && tempDir.exists()) {
                IO.delete(tempDir);
            }
        }
        catch(IOException e){
            logger.error(String.format("Unable to delete download directory: %s", e.getMessage()));
        }

        return result;
    }

    /**
     * Walks the tree depth first and replaces each .zip or .jar with a sibling folder named after
     * it without its extension, e.g. "lib.jar" becomes folder "lib".
     */
    public void unzipRecursive(File dir) throws IOException {
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    unzipRecursive(file);
                } else if (file.getName().endsWith(".zip") || file.getName().endsWith(".jar")) {
                    try {
                        String folderName = file.getName().substring(0, file.getName().lastIndexOf('.'));
                        File destDir = new File(dir, folderName);
                        boolean unzipped = unzipFile(file, destDir);

                        // The archive is deleted only when unzipFile saw at least one entry, so an
                        // empty archive stays in place.
                        if (unzipped) {
                            System.out.println("[Info] File: '" + file.getName() + "' unzipped, deleting archive...");
                            file.delete();
                        }
                    } catch (IOException e) {
                        throw new IOException("[Error] Failed to unzip file: " + e.getMessage());
                    }
                }
            }
        }
    }

    /**
     * Returns true only if the archive had at least one entry; mkdir creates just the last folder
     * level, so its parent must already exist.
     */
    public boolean unzipFile(File zipFile, File outputFolder) throws IOException {
        boolean unzipped = false;
         try (ZipInputStream zis = new ZipInputStream(new FileInputStream(zipFile))) {
            ZipEntry zipEntry = null;

            if (!outputFolder.exists()) {
                outputFolder.mkdir();
            }
            while ((zipEntry = zis.getNextEntry()) != null) {
                unzipped = true;

                // if there was at least one entry in the zip, then we can consider that it was unzipped
                String entryName = zipEntry.getName();
                File newFile = new File(outputFolder, entryName);

                // The entry name is checked before anything is written for it, so an unsafe entry
                // stops extraction and leaves earlier entries on disk.
                if(!Paths.isPathSafe(zipEntry.getName())) {
                    throw new UnsafePathException("Unsafe path: " + zipEntry.getName());
                }

                if (zipEntry.isDirectory()) {
                    newFile.mkdirs();
                } else {
                    // Reading from the ZipInputStream ends at the current entry's end, so each
                    // copy writes exactly one entry's bytes.
                    IO.copy(zis, newFile);
                }
            }
            zis.closeEntry();
        }

        return unzipped;
    }
}
