/*
 * Validates the inputs and finds the version's kept deployment files. It then replays the rollback
 * manifest through the old-format deployer, in a freshly emptied working directory that holds a
 * copy of backup.zip. The working directory is emptied again whether the replay succeeds or
 * throws. The kept files are removed only after a successful replay, and only when delBackUpFiles
 * is set.
 */
package com.torrotix.air.plugin.command.version.rollback;

import com.ibm.jzos.ZFile;
import com.ibm.team.enterprise.deployment.toolkit.manifest.OldPackageFormatDeployer;
import com.ibm.urbancode.zos.common.util.DeploymentFilesHelper;
import com.ibm.urbancode.zos.common.util.ExitCodes;
import com.ibm.urbancode.zos.common.util.FileHelper;
import com.torrotix.air.plugin.inputs.InputsValidator;
import com.torrotix.air.plugin.inputs.InvalidInputException;
import com.torrotix.air.plugin.inputs.MissingInputException;
import com.torrotix.air.plugin.inputs.RollbackPackageInputs;

import java.io.File;
import java.util.Properties;

/**
 * Rolls a deployed component version back: runs the rollback manifest kept at deployment against its backup.zip in
 * the working directory ./resourceId/versionName, and with delBackUpFiles deletes the kept files afterwards.
 */
public class RollbackPackage {

    private static final String ISPF_GATEWAY_PATH = "ispfGatewayPath";
    private static final String CONTAINER_MAPPER_XML = "containerMapper.xml";
    private static final String ROLLBACK_MANIFEST_XML = "rollbackManifest.xml";
    private static final String BACKUP_ZIP = "backup.zip";

    private final Properties inputProperties;

    public RollbackPackage(Properties inputProperties, Properties outputProperties) {
        this.inputProperties = inputProperties;
    }

    public int execute() throws Exception {
        RollbackPackageInputs inputs = new RollbackPackageInputs(inputProperties);
        String ispfGatewayPath = inputProperties.getProperty(ISPF_GATEWAY_PATH, "").trim();
        String versionDir;
        try {
            inputs.validateInputs();
            InputsValidator.checkIfEmpty(ispfGatewayPath, "ISPF Gateway Path");
            // Resolved inside the try, so any MissingInputException or InvalidInputException
            // thrown here is reported like the other input errors.
            versionDir = DeploymentFilesHelper.getVersionPathInDeployBasePath(inputs.getDeployBasePath(),
                    inputs.getResourceId(), inputs.getComponentName(), inputs.getVersionName(), true);
            // A version deployed without backup has no rollback manifest, so that case becomes an
            // input error with exit code 1 instead of a failed replay.
            if (FileHelper.isFileNotExist(versionDir + File.separator + ROLLBACK_MANIFEST_XML)) {
                throw new MissingInputException("Rollback manifest " + versionDir + File.separator + ROLLBACK_MANIFEST_XML
                        + " does not exist. Rollback runs for only deployed component versions with backup enabled.");
            }
        } catch (MissingInputException | InvalidInputException exception) {
            System.out.println(" [Error] " + exception.getMessage());
            return ExitCodes.CODE_1;
        }
        // An empty temp prefix falls back to the user's default high-level qualifier.
        String tempDsnPrefix = inputs.getTempDsnPrefix().isEmpty() ? ZFile.getDefaultHLQ() : inputs.getTempDsnPrefix();
        String workDir = DeploymentFilesHelper.getVersionDirPathInWorkingDir(inputs.getVersionName(), inputs.getResourceId());
        // Emptied, then created, so no files from an earlier run sit beside the copied backup.
        FileHelper.cleanDirectory(workDir);
        FileHelper.createDirectory(workDir);
        try {
            // A missing backup.zip is not an error here; the manifest and mapper are read in place
            // from the version directory, not copied.
            if (FileHelper.isFileExist(versionDir + File.separator + BACKUP_ZIP)) {
                FileHelper.copyFile(versionDir + File.separator + BACKUP_ZIP, workDir + File.separator + BACKUP_ZIP);
            }
            new OldPackageFormatDeployer(String.valueOf(inputs.isPrintLogsEnabled()), tempDsnPrefix, ispfGatewayPath)
                    .deployFromBackup(versionDir + File.separator + ROLLBACK_MANIFEST_XML,
                            versionDir + File.separator + CONTAINER_MAPPER_XML, workDir);
        } finally {
            // Runs even when the replay throws; the kept version files are left untouched on
            // failure.
            FileHelper.cleanDirectory(workDir);
        }
        if (inputs.isDeleteBackupFilesEnabled()) {
            // Reached only after a successful replay, so a failed rollback keeps its manifest and
            // backup for another attempt.
            FileHelper.cleanDirectory(versionDir);
        }
        return ExitCodes.CODE_0;
    }
}
