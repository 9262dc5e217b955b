/*
 * Runs the external-repository download step and maps its outcome to an exit code: 0 on success
 * and 8 on any failure. execute validates inputs, recreates a version directory under the working
 * directory, then downloads and extracts the version zip. It verifies checksums when a checksum
 * file can be fetched, and for a new-format package manifest it extracts package.zip with
 * PaxExtractor and renames it. The pluginInputs and versionDirPath fields are set at the start of
 * execute and read by the checksum helpers, so those helpers must run after that.
 */
package com.torrotix.air.plugin.command.download;

import com.ibm.urbancode.zos.checksum.ChecksumVerifier;
import com.ibm.urbancode.zos.helpers.FileHelper;
import com.ibm.urbancode.zos.helpers.PaxExtractor;
import com.ibm.urbancode.zos.xml.utils.deploy.PackageManifest;
import com.torrotix.air.plugin.command.ChecksumFileDownloader;
import com.torrotix.air.plugin.command.ExtRepoHelper;
import com.torrotix.air.plugin.command.utils.MissingInputException;
import com.torrotix.air.plugin.command.ZipExtractor;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

public class ExtRepoDownload {
    private static final int EXIT_CODE_8 = 8;
    private static final int EXIT_CODE_0 = 0;
    private static final String PACKAGE_VERSION_ZIP = "packageVersion.zip";
    public static final String PACKAGE_ZIP = "package.zip";
    private static final String PACKAGE_MANIFEST_XML = "packageManifest.xml";

    private String versionDirPath;

    ExtRepoDownloadInputs pluginInputs;
    private final Properties inputProperties;

    public ExtRepoDownload(Properties inputProperties, Properties ignoredOutputProperties) {
        this.inputProperties = inputProperties;
    }

    public int execute() {
        try {
            pluginInputs = ExtRepoDownloadInputs.getValidatedInputs(inputProperties);

            versionDirPath = getVersionDirPath(pluginInputs);
            createVersionDirectory(versionDirPath);

            String packageVersionZipPath = versionDirPath + File.separator + PACKAGE_VERSION_ZIP;

            ExtRepoHelper.download(pluginInputs, packageVersionZipPath);

            ZipExtractor.extract(packageVersionZipPath, versionDirPath);
            System.out.println(" [Info] Extracted version files from the downloaded zip file");

            // Checksums are checked after extraction because ChecksumVerifier is given
            // versionDirPath, which is also where the checksum properties file is downloaded.
            validateChecksum();

            String packageZipPath = versionDirPath + File.separator + PACKAGE_ZIP;
            String packageManifestPath = versionDirPath + File.separator + PACKAGE_MANIFEST_XML;
            // The manifest is parsed whether or not package.zip exists.
            PackageManifest packageManifest = PackageManifest.from(packageManifestPath);
            if (FileHelper.isFileExist(packageZipPath)) {
                if(packageManifest.isNewPackageFormat()) {
                    PaxExtractor.extract(packageZipPath, versionDirPath);
                    System.out.println(" [Info] Deployment package extracted successfully to " + versionDirPath);

                    // For example, /work/r1/1.0/package.zip is renamed to
                    // /work/r1/1.0/processed_package.zip after extraction.
                    String processedPackageZipPath = versionDirPath + "/processed_" + PACKAGE_ZIP;
                    FileHelper.renameFile(packageZipPath, processedPackageZipPath);
                }
            }
            return EXIT_CODE_0;
        } catch (MissingInputException | IllegalArgumentException knownRuntimeException) {
            System.out.println(" [Error] " + knownRuntimeException.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return EXIT_CODE_8;
    }

    private void validateChecksum() throws Exception {
        if (isChecksumFileAvailable()) {
            ChecksumVerifier.verify(versionDirPath);
        }
    }

    private boolean isChecksumFileAvailable() throws Exception {
        try {
            ChecksumFileDownloader.downloadFromCodestation(pluginInputs.getComponentName(), pluginInputs.getVersionName(), versionDirPath);
            return true;
        } catch (Exception e) {
            // Only a failure whose message contains "404: File not found" means the version has no
            // checksum file. The null check covers exceptions without a message, and every other
            // error is rethrown, so execute returns 8.
            if (e.getMessage() != null && e.getMessage().contains("404: File not found")) {
                System.out.println("No checksum properties found for this version, will ignore checksum validation");
                return false;
            }

            throw e;
        }
    }

    private String getVersionDirPath(ExtRepoDownloadInputs pluginInputs) throws IOException {
        String currentWorkDir = new File(".").getCanonicalPath();
        // For example, working directory /work, resource id r1 and version 1.0 give /work/r1/1.0.
        // getCanonicalPath resolves "." and symbolic links.
        return currentWorkDir + File.separator + pluginInputs.getResourceId() + File.separator + pluginInputs.getVersionName();
    }

    private void createVersionDirectory(String versionDirPath) throws IOException {
        // An existing directory is cleaned first so that files from an earlier run are not mixed
        // into extraction or checksum verification.
        if (FileHelper.isDirectoryExist(versionDirPath)) {
            System.out.println(" [Info] Deleting existing version directory - " + versionDirPath);
            FileHelper.cleanDirectory(versionDirPath);
        }
        System.out.println(" [Info] Creating version directory - " + versionDirPath);
        FileHelper.createDir(versionDirPath);
    }
}
