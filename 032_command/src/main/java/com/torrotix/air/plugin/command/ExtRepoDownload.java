/*
 * Downloads a zip from an external repository into a fresh ./resourceId/versionName directory,
 * unpacks it, and requires packageManifest.xml among the unpacked files. Inputs come from
 * ExtRepoDownloadInputs, the download from ExtRepoHelper and the unpacking from ZipExtractor. If
 * the unpacked files hold package.zip and the manifest is judged version 2, a z/OS host also
 * unpacks package.zip with pax and renames it to processed_package.zip, while other hosts leave
 * both files in place. execute returns 0 on success and ERR_CODE on any exception.
 */
package com.torrotix.air.plugin.command;

import java.io.File;
import java.util.Locale;
import java.util.Properties;

/**
 * This class downloads package from given external repository and extracts all the files from package.
 */
public class ExtRepoDownload {
    private final Properties inputProperties;
    /**
     * Status that execute returns on every failure path.
     */
    private static final int ERR_CODE = 8;
    private static final String PACKAGE_ZIP = "package.zip";
    private static final String PACKAGE_MANIFEST_XML = "packageManifest.xml";

    public ExtRepoDownload(Properties inputProperties, Properties ignoredOutputProperties) {
        this.inputProperties = inputProperties;
    }

    public int execute() {
        try {
            // Parse the inputs
            ExtRepoDownloadInputs pluginInputs = ExtRepoDownloadInputs.getValidatedInputs(inputProperties);
            // Lowercased with a fixed locale so the result does not depend on the default locale,
            // and the later comparison ignores case anyway.
            String osName = System.getProperty("os.name").toLowerCase(Locale.US);

            // If user selects API key check-box, then read API key as password.
            // Else read actual password
            String extRepoPassword = pluginInputs.isApiKeyPassed()
                    ? pluginInputs.getApiKey()
                    : pluginInputs.getPassword();

            // Only with the proxy box checked is an empty host an error, and the port may stay
            // empty; the host and port are passed to ExtRepoHelper either way.
            if (pluginInputs.isProxyEnabled()) {
                if (!pluginInputs.getHttpProxyHost().isEmpty()) {
                    System.out.println(" [Info] Using Proxy Host " + pluginInputs.getHttpProxyHost());
                } else {
                    throw new MissingInputException("Proxy is enabled but Http Proxy Host is empty");
                }
                if (!pluginInputs.getHttpProxyPort().isEmpty()) {
                    System.out.println(" [Info] Using Proxy Port " + pluginInputs.getHttpProxyPort());
                }
            }

            // Resolved against the process working directory, so resourceId 'r1' and versionName
            // '1.0' give ./r1/1.0, turned into an absolute canonical path.
            File versionDirectory = new File("." + File.separator + pluginInputs.getResourceId() + File.separator
                    + pluginInputs.getVersionName())
                    .getCanonicalFile();
            // An existing path is cleared only if it is a writable directory, so a rerun of the
            // same version starts from an empty directory and earlier contents are lost.
            if (versionDirectory.exists()) {
                if (!versionDirectory.isDirectory()) {
                    throw new IllegalArgumentException(versionDirectory + " is not a directory.");
                }

                if (!versionDirectory.canWrite()) {
                    throw new IllegalArgumentException("User doesn't have WRITE permission to directory " +
                            versionDirectory.getCanonicalPath());
                }

                System.out.println(" [Info] Deleting work directory - " + versionDirectory);
                if (!FileHelper.deleteDirectory(versionDirectory)) {
                    throw new IllegalArgumentException("Failed to delete directory " + versionDirectory);
                }
            }

            FileHelper.createDirectory(versionDirectory);

            // Download the Zip
            ExtRepoHelper extRepoHelper = new ExtRepoHelper(pluginInputs.getUsername(), extRepoPassword,
                    pluginInputs.getHttpProxyHost(), pluginInputs.getHttpProxyPort(),
                    pluginInputs.isInsecureConnectionAllowed());
            extRepoHelper.createClient();
            File downloadedZipFile = extRepoHelper.downloadZOSZip(pluginInputs.getExtRepoURL(), versionDirectory);
            // Removal is deferred to JVM exit, so the zip stays readable for the extraction below.
            downloadedZipFile.deleteOnExit();
            String destDirectory = versionDirectory.getCanonicalPath();
            ZipExtractor.extract(downloadedZipFile.getCanonicalPath(), destDirectory);
            File pkgManifestFile = new File(destDirectory + File.separator + PACKAGE_MANIFEST_XML);
            // The manifest must sit at the top level of the extracted files, and without it the
            // step fails before any pax work.
            if (!pkgManifestFile.exists()) {
                throw new IllegalArgumentException(PACKAGE_MANIFEST_XML + " not found in external repository");
            }
            System.out.println(" [Info] Extracted version files from the downloaded zip file");

            String packageZipFilePath = destDirectory + File.separator + PACKAGE_ZIP;
            File packageZipFile = new File(packageZipFilePath);

            // Both conditions must hold; package.zip without a v2 manifest, or a v2 manifest
            // without package.zip, ends the step with success and no further unpacking.
            if (packageZipFile.exists() && PackageVersion.isV2(pkgManifestFile.getCanonicalPath())) {
                if (osName.equalsIgnoreCase("z/OS")) {
                    PaxExtractor.extract(packageZipFilePath, new File(destDirectory));

                    // On successful extraction, rename package.zip file to processed_package.zip.
                    if (packageZipFile.renameTo(new File(destDirectory + "/processed_" + PACKAGE_ZIP))) {
                        System.out.println(" [Info] Deployment package extracted successfully to " + destDirectory);
                    } else {
                        throw new IllegalArgumentException("Failed to rename package zip file");
                    }
                } else {
                    System.out.println(
                            " [Info] Downloaded " + PACKAGE_ZIP + " and " + PACKAGE_MANIFEST_XML + " to the directory " + destDirectory);
                }
            }

            return 0;
        }
        // Known errors: print only the message, no stack trace.
        catch (MissingInputException | IllegalArgumentException knownRuntimeException) {
            System.out.println(" [Error] " + knownRuntimeException.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ERR_CODE;
    }
}
