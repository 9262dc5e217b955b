/*
 * Merges several component versions into one new version. It downloads each version's archive,
 * combines their package manifests and bundles their package files. It then creates the new
 * version on the server, uploads the result to an external repository and sets the new version's
 * properties. execute runs these steps in a fixed order, using the current directory as work
 * directory with one subdirectory per version name. versionPropertiesMap collects properties along
 * the way and is sent to the server only at the end.
 */
package com.torrotix.air.plugin.command.merge.common;

import com.ibm.urbancode.zos.helpers.FileHelper;
import com.ibm.urbancode.zos.xml.utils.deploy.PackageManifest;
import com.torrotix.air.plugin.command.FileUtil;
import com.torrotix.air.plugin.command.ZipExtractor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.stream.XMLStreamException;

import org.codehaus.jettison.json.JSONObject;

public class MergeVersions {

    private static final String PACKAGE_VERSION_ZIP = "packageVersion.zip";
    private static final String VERSION_TYPE_INCREMENTAL = "Incremental";
    private static final String PACKAGE_ZIP = "package.zip";
    private static final String PACKAGE_MANIFEST_XML = "packageManifest.xml";
    private static final String PACKAGE_MANIFEST_PREFIX = "packageManifest_";
    private static final String XML_EXTENSION = ".xml";
    private static final String PACKAGE_PREFIX = "package_";
    private static final String ZIP_EXTENSION = ".zip";
    private static final String UTF_8_EXTENSION = ".utf8";
    private static final String UCD_VERSION_ISMERGED = "ucd.version.ismerged";
    private static final String EXT_REPO_URL_VERSION_PROPERTY_NAME = "extRepoURL";
    private static final String VERSION_TYPE_FULL = "FULL";
    private static final String HTTPS = "HTTPS";
    private static final String HTTP = "HTTP";

    /**
     * Properties applied to the merged version at the end of execute. The constructor,
     * setMergedVersionsProperty and the upload step each add entries.
     */
    private final Map<String, String> versionPropertiesMap = new HashMap<>();
    private final File workDir;
    private final MergeVersionsInput pluginInputs;
    /**
     * Created at the start of execute, so every private step that uses it must run from within
     * execute.
     */
    private VersionClientUtil versionClientUtil;

    public MergeVersions(final MergeVersionsInput mergeVersionsInput) {
        this.pluginInputs = mergeVersionsInput;
        // The work directory is the process's current directory, and execute passes it to
        // FileHelper.cleanDirectory before any download.
        this.workDir = new File(".");
        versionPropertiesMap.put(UCD_VERSION_ISMERGED, Boolean.TRUE.toString());
    }

    public void execute() throws Exception {

        versionClientUtil = new VersionClientUtil();

        System.out.println(" [Info] Cleaning work directory - " + workDir.getCanonicalPath());
        // mkdirs returns false when a directory already exists, and the later steps treat that as
        // an error, so they rely on this cleaning running first.
        FileHelper.cleanDirectory(workDir.getCanonicalPath());

        List<Version> versions = getOrderedVersions(pluginInputs.getComponent(), pluginInputs.getVersionsToMerge());
        setMergedVersionsProperty(versions);
        downloadVersionsToBeMerged(versions, pluginInputs);

        createMergedVersionDirectory(pluginInputs.getMergedVersion());

        // The manifest must be merged before createMergedPackageZip runs, because that step
        // renames each version's packageManifest.xml out of its directory.
        createMergedPackageManifestXml(versions, pluginInputs.getMergedVersion());
        createMergedPackageZip(versions, pluginInputs);

        String mergedVersionManifestPathInUTF8 = getVersionPackageManifestPath(pluginInputs.getMergedVersion()) + UTF_8_EXTENSION;
        String mergedVersionType = getMergedVersionType(versions);
        // The version is created from the .utf8 manifest copy written by
        // createMergedPackageManifestXml, with type "FULL" or "Incremental".
        UUID versionId = versionClientUtil.createZosVersion(mergedVersionManifestPathInUTF8, pluginInputs, mergedVersionType);

        // Upload runs after the version exists, because a failed upload deletes it by this ID.
        // Properties are set only after importing is marked finished, and they include the
        // download URL stored by the upload.
        uploadVersionArtifactsToExternalRepository(pluginInputs, versionId);
        versionClientUtil.markVersionImportingAsFinished(pluginInputs.getComponent(), versionId);
        versionClientUtil.setVersionProperties(pluginInputs, versionPropertiesMap);

        printVersionSummary(versions);
    }

    private void printVersionSummary(List<Version> versions) {
        System.out.println(" [Info] Created merged version " + pluginInputs.getMergedVersion() + " with below versions:");
        versions.forEach(version -> System.out.println("\tId: " + version.getId() + "\tName: " + version.getName()));
    }

    /**
     * Orders the list of versions in descending order.
     */
    private List<Version> getOrderedVersions(final String component, final String versionsToMerge) throws Exception {

        Set<Version> versions = new HashSet<>();

        // The input holds one version name per line; each line is trimmed and blank lines are
        // skipped. For example, "v1\n\n v2 " yields v1 and v2.
        String[] versionLines = versionsToMerge.split("\\n");
        for (String versionLine : versionLines) {
            versionLine = versionLine.trim();
            if (!versionLine.isEmpty()) {
                // Each name is resolved to its server ID and full JSON record before its Version
                // is built.
                final String versionId = versionClientUtil.getVersionId(component, versionLine);
                final JSONObject jsonObject = versionClientUtil.getVersion(versionId);
                final Version version = new Version(versionLine.trim(), versionId, jsonObject);

                // Set.add returns false for a version equal, by Version's own equals, to one
                // already added, and that raises IllegalArgumentException.
                if (!versions.add(version)) {
                    throw new IllegalArgumentException("Duplicate version " + versionLine);
                }
            }
        }

        List<Version> list = new ArrayList<>(versions);
        // Sorting uses the reverse of Version's natural ordering, and the first element becomes
        // the base manifest in createMergedPackageManifestXml.
        list.sort(Comparator.reverseOrder());
        return list;
    }

    /**
     * Stores the list of versions to be merged as the version property "ucd.version.mergefromversions".
     * Each version to be merged is comma separated.
     */
    private void setMergedVersionsProperty(final List<Version> versions) {
        // Names are joined in list order with commas, so a list of x then y gives "x,y". The value
        // reaches the server only in setVersionProperties at the end of execute.
        String mergeFromVersions = versions.stream().map(Version::getName).collect(Collectors.joining(","));
        versionPropertiesMap.put("ucd.version.mergefromversions", mergeFromVersions);
    }

    private void downloadVersionsToBeMerged(final List<Version> versions, final MergeVersionsInput pluginInputs)
            throws Exception {

        final ExtRepoVersionDownloader extRepoVersionDownloader = new ExtRepoVersionDownloader(pluginInputs);
        for (Version version : versions) {
            File versionDir = getVersionDir(version.getName());
            // Each archive is saved as workDir/<version name>/packageVersion.zip and extracted
            // into the same directory. The later steps read that directory's packageManifest.xml
            // and, if present, its package.zip.
            String downloadZipFilePath = versionDir.getCanonicalPath() + File.separator + PACKAGE_VERSION_ZIP;

            if (!versionDir.mkdirs()) {
                throw new RuntimeException("Failed to create version directory " + versionDir.getCanonicalPath());
            }

            // With AT-TLS enabled, every occurrence of the uppercase text "HTTPS" in the download
            // URL becomes "HTTP", and the match is case-sensitive.
            String url = pluginInputs.isAtTlsEnabled() ? version.getDownloadUrl().replace(HTTPS, HTTP) :
                    version.getDownloadUrl();

            extRepoVersionDownloader.download(url, downloadZipFilePath);
            ZipExtractor.extract(downloadZipFilePath, versionDir.getCanonicalPath());
        }
    }

    /**
     * Returns {@value VERSION_TYPE_FULL}, if any of the versions to be merged are Full.
     * Otherwise, {@value VERSION_TYPE_INCREMENTAL}.
     */
    private String getMergedVersionType(List<Version> versions) {
        // The match ignores case, so a type of "full" or "Full" also makes the merged version
        // "FULL". If no version has that type, the result is "Incremental".
        boolean containsFullVersion = versions.stream().anyMatch(version -> version.getType().equalsIgnoreCase(VERSION_TYPE_FULL));
        return containsFullVersion ? VERSION_TYPE_FULL : VERSION_TYPE_INCREMENTAL;
    }

    private void uploadVersionArtifactsToExternalRepository(MergeVersionsInput pluginInputs, UUID versionId) throws IOException {

        // The uploaded archive holds the merged packageManifest.xml and, if present, the merged
        // package.zip.
        String versionZipPath = createArtifactsZipForExternalRepository(pluginInputs.getMergedVersion());
        ExternalRepoUploader externalRepoUploader = new ExternalRepoUploader(pluginInputs, versionZipPath);

        // Any exception from upload deletes the newly created server version and is rethrown. This
        // covers both an IOException for a non-2xx status and a connection failure, and execute
        // then stops before marking the import finished.
        try {
            externalRepoUploader.upload();
        } catch (Exception exception) {
            //Delete the version from the server for upload failures
            if (externalRepoUploader.getResponseBody() != null) {
                System.out.println(externalRepoUploader.getResponseBody());
            }
            versionClientUtil.deleteVersion(versionId);
            throw exception;
        }

        // The stored URL is the one the uploader built from the inputs, not the AT-TLS rewritten
        // URL used for the PUT.
        versionPropertiesMap.put(EXT_REPO_URL_VERSION_PROPERTY_NAME, externalRepoUploader.getUrlToDownloadZip());
    }

    private void createMergedVersionDirectory(String mergedVersion) throws IOException {
        File mergedVersionDir = new File(workDir, mergedVersion);

        // mkdirs returns false if the directory already exists, so a merged version name equal to
        // one of the versions being merged fails here, because that directory was created during
        // download.
        if (!mergedVersionDir.mkdirs()) {
            throw new RuntimeException("Failed to create merged version directory " + mergedVersionDir.getCanonicalPath());
        }
    }

    private void createMergedPackageManifestXml(List<Version> versions, String mergedVersion) throws IOException, XMLStreamException {
        // The first version in the sorted list is the base, and only its manifest is checked for
        // the v2 package format.
        Version firstVersion = versions.get(0);
        String firstVersionPackageManifestPath = getVersionPackageManifestPath(firstVersion.getName());
        PackageManifest mergedPackageManifest = PackageManifest.from(firstVersionPackageManifestPath);

        if (mergedPackageManifest.isNewPackageFormat()) {
            throw new IllegalArgumentException("Version " + firstVersion.getName()
                    + " is in new package format v2. Merging is not supported for v2 format.");
        }

        for (int i = 1; i < versions.size(); i++) {
            Version version = versions.get(i);
            String versionPackageManifestPath = getVersionPackageManifestPath(version.getName());
            PackageManifest packageManifest = PackageManifest.from(versionPackageManifestPath);

            // Later versions are merged into the base one at a time, in list order.
            mergedPackageManifest.merge(packageManifest);

            //The merge modifies the package manifest, so write it back to the version's manifest file as well.
            FileUtil.writeStringToFile(packageManifest.getXml(), versionPackageManifestPath);
        }

        String mergedPackageManifestXml = mergedPackageManifest.getXml();

        String mergedPackageManifestPath = getVersionPackageManifestPath(mergedVersion);
        System.out.println(" [Info] Creating packageManifest XML - " + mergedPackageManifestPath);
        FileUtil.writeStringToFile(mergedPackageManifestXml, mergedPackageManifestPath);

        //Create a copy with .utf8 extension for the manifest which can be used to import to UCD.
        final String packageManifestInUTF8 = mergedPackageManifestXml.replace("encoding=\"IBM-1047\"", "");
        final String mergedPackageManifestPathInUTF8 = getVersionPackageManifestPath(mergedVersion)
                + UTF_8_EXTENSION;

        FileUtil.writeStringToFile(packageManifestInUTF8, mergedPackageManifestPathInUTF8, StandardCharsets.UTF_8);
    }

    /**
     * Merged package.zip contains each version's package zip and package manifest xml
     */
    private void createMergedPackageZip(final List<Version> versions, MergeVersionsInput pluginInputs)
            throws IOException {

        // Files are renamed into the merged directory, so after this call each version directory
        // no longer holds its package.zip or manifest.
        List<String> versionFilesToBeMerged =
                moveFilesToMergedVersionDirectory(versions, pluginInputs.getMergedVersion());

        String packageZipPath = getVersionPackageZipFilePath(pluginInputs.getMergedVersion());

        System.out.println(" [Info] Creating package zip file " + packageZipPath);
        // The merged package.zip is written into the merged version directory from the listed
        // package and manifest files.
        ZipCompressor.compress(packageZipPath, versionFilesToBeMerged);
    }

    /**
     * Moves package zip and package manifest xml files to merged version directory
     */
    private List<String> moveFilesToMergedVersionDirectory(final List<Version> versions, String mergedVersion) throws IOException {

        List<String> versionsFilesToBeMerged = new ArrayList<>();
        File mergedVersionDir = getVersionDir(mergedVersion);

        for (Version version : versions) {
            String packageZipFilePath = getVersionPackageZipFilePath(version.getName());

            // A version's package.zip is optional, but its manifest is always moved. Target names
            // carry the version ID, as in package_<id>.zip and packageManifest_<id>.xml, so files
            // stay apart as long as the IDs differ.
            if (FileHelper.isFileExist(packageZipFilePath)) {
                final String mergedVersionPackageZipFilePath = mergedVersionDir.getCanonicalPath() + File.separator + PACKAGE_PREFIX
                        + version.getId() + ZIP_EXTENSION;

                FileHelper.renameFile(packageZipFilePath, mergedVersionPackageZipFilePath);
                versionsFilesToBeMerged.add(mergedVersionPackageZipFilePath);
            }

            String mergedVersionPackageManifestXmlFilePath = mergedVersionDir.getCanonicalPath() + File.separator
                    + PACKAGE_MANIFEST_PREFIX + version.getId() + XML_EXTENSION;

            String versionPackageManifestPath = getVersionPackageManifestPath(version.getName());
            FileHelper.renameFile(
                    versionPackageManifestPath,
                    mergedVersionPackageManifestXmlFilePath);

            versionsFilesToBeMerged.add(mergedVersionPackageManifestXmlFilePath);
        }

        return versionsFilesToBeMerged;
    }

    private String createArtifactsZipForExternalRepository(String mergedVersion) throws IOException {

        ArrayList<String> versionFiles = new ArrayList<>();

        // The merged manifest is always included, while its .utf8 copy and the per-version files
        // stay out of this archive.
        versionFiles.add(getVersionPackageManifestPath(mergedVersion));

        String versionPackageZipFilePath = getVersionPackageZipFilePath(mergedVersion);

        if (FileHelper.isFileExist(versionPackageZipFilePath)) {
            versionFiles.add(versionPackageZipFilePath);
        }

        // The archive is named after the merged version, so "v9" gives v9/v9.zip inside the work
        // directory.
        String versionZipPath = getVersionDir(mergedVersion).getCanonicalPath() + File.separator
                + mergedVersion
                + ZIP_EXTENSION;

        try (FileOutputStream fileOutputStream = new FileOutputStream(versionZipPath);
             ZipOutputStream zipOutputStream = new ZipOutputStream(fileOutputStream)) {

            for (String versionFile : versionFiles) {
                addFileToZip(versionFile, zipOutputStream);
            }
        }

        return versionZipPath;
    }

    private void addFileToZip(String versionFilePath, ZipOutputStream zipOutputStream) throws IOException {

        File versionFile = new File(versionFilePath);

        try (FileInputStream fis = new FileInputStream(versionFile)) {
            // Entries use only the file name, so the archive is flat, with packageManifest.xml and
            // package.zip at its root.
            ZipEntry zipEntry = new ZipEntry(versionFile.getName());
            zipOutputStream.putNextEntry(zipEntry);
            byte[] bytes = new byte[1024];
            int length;
            // Reads 1024 bytes at a time until read returns -1, and closes the entry before the
            // next file is added.
            while ((length = fis.read(bytes)) >= 0) {
                zipOutputStream.write(bytes, 0, length);
            }
            zipOutputStream.closeEntry();
        }
    }

    private String getVersionPackageZipFilePath(String versionName) throws IOException {
        return getVersionDir(versionName).getCanonicalPath() + File.separator + PACKAGE_ZIP;
    }

    private String getVersionPackageManifestPath(String versionName) throws IOException {
        return getVersionDir(versionName).getCanonicalPath() + File.separator + PACKAGE_MANIFEST_XML;
    }

    /**
     * Paths are relative to workDir, and the callers' getCanonicalPath resolves them against the
     * current directory.
     */
    private File getVersionDir(String versionName) {
        return new File(workDir, versionName);
    }

}
