/*
 * Merges several versions of a component into one new version. Each listed version is resolved and
 * its archive is downloaded and extracted into its own folder under the current directory. Their
 * package manifests and package archives are then combined into a folder named after the merged
 * version, which is registered, uploaded to the external repository and given properties. The work
 * directory is wiped first, and every later step finds its files by version name below it.
 * Versions are handled newest first, so the newest manifest is the base the others merge into. The
 * manifest step sets isNewPackageFormat, which picks how the package archive is built, and
 * versionPropertiesMap collects values from several steps before they are applied at the end.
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
     * Properties written to the merged version at the end of execute. The constructor adds the
     * merged flag, and later steps add the source version names and the external repository URL.
     */
    private final Map<String, String> versionPropertiesMap = new HashMap<>();
    private final File workDir;
    private final MergeVersionsInput pluginInputs;
    private VersionClientUtil versionClientUtil;
    
    private boolean isNewPackageFormat = false;
    
    public MergeVersions(MergeVersionsInput mergeVersionsInput) {
        this.pluginInputs = mergeVersionsInput;
        // Relative to the process's current directory; execute empties it before anything is
        // downloaded.
        this.workDir = new File(".");
        versionPropertiesMap.put(UCD_VERSION_ISMERGED, Boolean.TRUE.toString());
    }
    
    public void execute() throws Exception {
        this.versionClientUtil = new VersionClientUtil();
        System.out.println(" [Info] Cleaning work directory - " + workDir.getCanonicalPath());
        FileHelper.cleanDirectory(workDir.getCanonicalPath());
        // Returns the versions newest first, and every later step relies on this order.
        List<Version> versions = getOrderedVersions(pluginInputs.getComponent(), pluginInputs.getVersionsToMerge());
        setMergedVersionsProperty(versions);
        downloadVersionsToBeMerged(versions, pluginInputs);
        createMergedVersionDirectory(pluginInputs.getMergedVersion());
        // Must run before createMergedPackageZip, because that step reads the isNewPackageFormat
        // flag set here.
        createMergedPackageManifestXml(versions, pluginInputs.getMergedVersion());
        createMergedPackageZip(versions, pluginInputs);
        String packageManifestInUTF8Path = getVersionPackageManifestPath(pluginInputs.getMergedVersion()) + UTF_8_EXTENSION;
        String mergedVersionType = getMergedVersionType(versions);
        // The version is registered from the UTF-8 manifest copy, with FULL or Incremental as its
        // type.
        UUID versionId = versionClientUtil.createZosVersion(packageManifestInUTF8Path, pluginInputs, mergedVersionType);
        uploadVersionArtifactsToExternalRepository(pluginInputs, versionId); 
        versionClientUtil.markVersionImportingAsFinished(pluginInputs.getComponent(), versionId);
        // Runs after the upload so the map also holds the external repository URL.
        versionClientUtil.setVersionProperties(pluginInputs, versionPropertiesMap);
        printVersionSummary(versions);
    }

    private void printVersionSummary(List<Version> versions) {
        System.out.println(" [Info] Created merged version " + pluginInputs.getMergedVersion() + " with below versions:");
        versions.forEach(version -> System.out.println("\tId: " + version.getId() + "\tName: " + version.getName()));
    }
    
    private List<Version> getOrderedVersions(String component, String versionsToMerge) throws Exception {
        Set<Version> versions = new HashSet<>();
        // Takes one version name per line and skips blank or whitespace-only lines. Each name is
        // resolved to an id and its JSON details through the version client.
        String[] versionLines = versionsToMerge.split("\\n");
        for (String versionLine : versionLines) {
            versionLine = versionLine.trim();
            if (!versionLine.isEmpty()) {
                String versionId = versionClientUtil.getVersionId(component, versionLine);
                JSONObject jsonObject = versionClientUtil.getVersion(versionId);
                Version version = new Version(versionLine.trim(), versionId, jsonObject);
                // Version equality is by id, so listing the same version twice, or two names that
                // resolve to the same id, throws before anything is downloaded.
                if (!versions.add(version)) {
                    throw new IllegalArgumentException("Duplicate version " + versionLine);
                }
            }
        }
        List<Version> list = new ArrayList<>(versions);
        // Version compares by creation time, so reverse order puts the newest first. For versions
        // created at 100, 300 and 200 the list becomes 300, 200, 100.
        list.sort(Comparator.reverseOrder());
        return list;
    }
    
    private void setMergedVersionsProperty(List<Version> versions) {
        // Names are joined in newest-first order, for example "v3,v2,v1".
        final String mergeFromVersions = versions.stream().map(Version::getName).collect(Collectors.joining(","));
        versionPropertiesMap.put("ucd.version.mergefromversions", mergeFromVersions);
    }
    
    private void downloadVersionsToBeMerged(List<Version> versions, MergeVersionsInput pluginInputs) throws Exception {
        ExtRepoVersionDownloader extRepoVersionDownloader = new ExtRepoVersionDownloader(pluginInputs);
        for (final Version version : versions) {
            File versionDir = getVersionDir(version.getName());
            String downloadZipFilePath = versionDir.getCanonicalPath() + File.separator + PACKAGE_VERSION_ZIP;
            // mkdirs returns false when the folder already exists, so two entries sharing a folder
            // name stop the run. The work directory was cleaned first, so no older folders remain.
            if (!versionDir.mkdirs()) {
                throw new RuntimeException("Failed to create version directory " + versionDir.getCanonicalPath());
            }
            // With AT-TLS enabled, the secure scheme of the URL, in any letter case, is
            // replaced with http.
            String url = pluginInputs.isAtTlsEnabled() ? version.getDownloadUrl().replaceFirst("(?i)^" + HTTPS + ":", HTTP.toLowerCase() + ":") : version.getDownloadUrl();
            extRepoVersionDownloader.download(url, downloadZipFilePath);
            ZipExtractor.extract(downloadZipFilePath, versionDir.getCanonicalPath());
        }
    }

    private String getMergedVersionType(List<Version> versions) {
        // One FULL version, in any letter case, makes the merged version FULL; otherwise the
        // result is Incremental.
        boolean containsFullVersion = versions.stream().anyMatch(version -> version.getType().equalsIgnoreCase(VERSION_TYPE_FULL));
        return containsFullVersion ? VERSION_TYPE_FULL : VERSION_TYPE_INCREMENTAL;
    }

    private void uploadVersionArtifactsToExternalRepository(MergeVersionsInput pluginInputs, UUID versionId) throws IOException {
        // The archive holds the merged manifest and, when it exists, the merged package.zip.
        String versionZipPath = createArtifactsZipForExternalRepository(pluginInputs.getMergedVersion());
        ExternalRepoUploader externalRepoUploader = new ExternalRepoUploader(pluginInputs, versionZipPath);
        try  {
            externalRepoUploader.upload();
        } catch (Exception exception) {
            // Printing the uploader's response body, when there is one, puts the repository's
            // reply into the log next to the failure.
            if (externalRepoUploader.getResponseBody() != null) {
                System.out.println(externalRepoUploader.getResponseBody());  
            }
            // The version already created through the version client is deleted so a failed upload
            // leaves no registered version without artifacts. The same exception is then rethrown.
            versionClientUtil.deleteVersion(versionId);
            throw exception;
        }
        // Saved only after a successful upload; execute writes it to the version together with the
        // other properties.
        versionPropertiesMap.put(EXT_REPO_URL_VERSION_PROPERTY_NAME, externalRepoUploader.getUrlToDownloadZip());
    }

    private void createMergedVersionDirectory(String mergedVersion) throws IOException {
        File mergedVersionDir = new File(workDir, mergedVersion);
        // Fails if the folder exists, which happens when one of the versions being merged has the
        // same name as the merged version.
        if (!mergedVersionDir.mkdirs()) {
            throw new RuntimeException("Failed to create merged version directory " + mergedVersionDir.getCanonicalPath());
        }
    }

    private void createMergedPackageManifestXml(List<Version> versions, String mergedVersion) throws IOException, XMLStreamException { 
        // The newest version's manifest is the base. With an empty version list, get(0) throws
        // here.
        Version firstVersion = versions.get(0);
        final String firstVersionPackageManifestPath = getVersionPackageManifestPath(firstVersion.getName());
        PackageManifest mergedPackageManifest = PackageManifest.from(firstVersionPackageManifestPath);
        for (int ii = 1; ii < versions.size(); ii++) {
            Version version = versions.get(ii);
            final String versionPackageManifestPath = getVersionPackageManifestPath(version.getName());
            final PackageManifest packageManifest = PackageManifest.from(versionPackageManifestPath);
            // Every manifest must have the same manifest version value, compared without regard to
            // case, and the first mismatch stops the merge.
            if (!packageManifest.getVersion().equalsIgnoreCase(mergedPackageManifest.getVersion())) {
                throw new IllegalArgumentException("Merging versions with different package formats is not supported.");
            }
            mergedPackageManifest.merge(packageManifest);

            // write the version's manifest back after merging
            FileUtil.writeStringToFile(packageManifest.getXml(), versionPackageManifestPath);
        }          
        // Read only after every merge; createMergedPackageZip uses it to choose between the tar
        // merge and the per-version zip bundle.
        isNewPackageFormat = mergedPackageManifest.isNewPackageFormat();
        String mergedPackageManifestXml = mergedPackageManifest.getXml();
        String mergedPackageManifestPath = getVersionPackageManifestPath(mergedVersion);
        System.out.println(" [Info] Creating packageManifest XML - " + mergedPackageManifestPath);
        
        FileUtil.writeStringToFile(mergedPackageManifestXml, mergedPackageManifestPath);
        // create a UTF-8 encoded packageManifest XML file with the 'encoding="IBM-1047"' declaration removed
        String packageManifestInUTF8 = mergedPackageManifestXml.replace("encoding=\"IBM-1047\"", "");
        String mergedPackageManifestPathInUTF8 = getVersionPackageManifestPath(mergedVersion) + UTF_8_EXTENSION;
        FileUtil.writeStringToFile(packageManifestInUTF8, mergedPackageManifestPathInUTF8, StandardCharsets.UTF_8);
    }

    private void createMergedPackageZip(List<Version> versions, MergeVersionsInput pluginInputs) throws IOException { 
        // In the new format the package archives are merged entry by entry. In the old format each
        // version's package.zip and manifest are moved into the merged folder and all of them are
        // zipped into one package.zip.
        if (isNewPackageFormat) {
            PackageZipMerger zipMerger = new PackageZipMerger(workDir);
            zipMerger.merge(versions, pluginInputs.getMergedVersion());
        } else {
            List<String> versionFilesToBeMerged = moveFilesToMergedVersionDirectory(versions, pluginInputs.getMergedVersion());
            String packageZipPath = getVersionPackageZipFilePath(pluginInputs.getMergedVersion());
            System.out.println(" [Info] Creating package zip file " + packageZipPath);
            ZipCompressor.compress(packageZipPath, versionFilesToBeMerged);
        }
    }

    private List<String> moveFilesToMergedVersionDirectory(List<Version> versions, String mergedVersion) throws IOException {
        List<String> versionsFilesToBeMerged = new ArrayList<>();
        File mergedVersionDir = getVersionDir(mergedVersion);
        for (Version version : versions) {
            final String packageZipFilePath = getVersionPackageZipFilePath(version.getName());
            // A version without a package.zip contributes only its manifest.
            if (FileHelper.isFileExist(packageZipFilePath)) {
                // Moved files are named after the version id, so files from different versions
                // cannot collide in the merged folder.
                final String mergedVersionPackageZipFilePath = mergedVersionDir.getCanonicalPath() + File.separator + PACKAGE_PREFIX + version.getId() + ZIP_EXTENSION;
                FileHelper.renameFile(packageZipFilePath, mergedVersionPackageZipFilePath);
                versionsFilesToBeMerged.add(mergedVersionPackageZipFilePath);
            }
            String mergedVersionPackageManifestXmlFilePath = mergedVersionDir.getCanonicalPath() + File.separator + PACKAGE_MANIFEST_PREFIX + version.getId() + XML_EXTENSION;
            String versionPackageManifestPath = getVersionPackageManifestPath(version.getName());
            // The manifest is renamed rather than copied, so it leaves the version folder. For
            // every version but the newest, the manifest moved is the one rewritten after merging.
            FileHelper.renameFile(versionPackageManifestPath, mergedVersionPackageManifestXmlFilePath);
            versionsFilesToBeMerged.add(mergedVersionPackageManifestXmlFilePath);
        }
        return versionsFilesToBeMerged;
    }

    private String createArtifactsZipForExternalRepository(String mergedVersion) throws IOException {
        ArrayList<String> versionFiles = new ArrayList<>();
        versionFiles.add(getVersionPackageManifestPath(mergedVersion));
        final String versionPackageZipFilePath = getVersionPackageZipFilePath(mergedVersion);
        if (FileHelper.isFileExist(versionPackageZipFilePath)) {
            versionFiles.add(versionPackageZipFilePath);
        } 
        // Named after the merged version, for example v4.zip inside folder v4, next to the files
        // it contains.
        final String versionZipPath = getVersionDir(mergedVersion).getCanonicalPath() + File.separator + mergedVersion + ZIP_EXTENSION;
        try (final FileOutputStream fileOutputStream = new FileOutputStream(versionZipPath);
            final ZipOutputStream zipOutputStream = new ZipOutputStream(fileOutputStream)) {
            for (String versionFile : versionFiles) {
                addFileToZip(versionFile, zipOutputStream);
            }
        }
        return versionZipPath;
    }
    
    private void addFileToZip(String versionFilePath, ZipOutputStream zipOutputStream) throws IOException {
        File versionFile = new File(versionFilePath);
        try (FileInputStream fis = new FileInputStream(versionFile)) {
            // Entries are stored flat under the file's own name, without folders.
            ZipEntry zipEntry = new ZipEntry(versionFile.getName());
            zipOutputStream.putNextEntry(zipEntry);

            byte[] bytes = new byte[1024];
            int length;
            while ((length = fis.read(bytes)) >= 0) {
                zipOutputStream.write(bytes, 0, length);
            }
            zipOutputStream.closeEntry();
        }
    }
    
    private String getVersionPackageZipFilePath(String versionName) throws IOException {
        // Paths are built from the canonical work directory plus the version name, so a version's
        // archive is always at <name>/package.zip.
        return getVersionDir(versionName).getCanonicalPath() + File.separator + PACKAGE_ZIP;
    }

    private String getVersionPackageManifestPath(String versionName) throws IOException {
        // Same layout as the package archive: a version's manifest is always at
        // <name>/packageManifest.xml.
        return getVersionDir(versionName).getCanonicalPath() + File.separator + PACKAGE_MANIFEST_XML;
    }
    
    private File getVersionDir(String versionName) {
        return new File(workDir, versionName);
    }
}
