/*
 * Restores datasets that were saved while a component version was deployed. It reads the rollback
 * manifest to find the deleted and updated containers and maps each one to a target dataset name.
 * It then unpacks backup.zip into a per-version work directory and rebuilds the datasets in two
 * REXX runs. The first run receives each mapped .bin file into its own temporary dataset, and the
 * second copies those temporaries onto the targets through PDS or sequential update records.
 * execute is the only public method and drives the whole sequence, and every helper relies on
 * pluginInputs and versionWorkDirectory, which execute sets first.
 */
package com.torrotix.air.plugin.command.restore.backup;

import com.ibm.jzos.ZFileException;
import com.ibm.team.enterprise.deployment.dataset.record.DatasetRecord;
import com.ibm.team.enterprise.deployment.dataset.record.DatasetRecordsWriter;
import com.ibm.team.enterprise.deployment.dataset.record.PdsUpdateRecordBuilder;
import com.ibm.team.enterprise.deployment.dataset.record.SeqUpdateRecordBuilder;
import com.ibm.team.enterprise.deployment.dataset.record.XmitReceiveRecord;
import com.ibm.team.enterprise.deployment.mappings.DatasetMapper;
import com.ibm.team.enterprise.deployment.toolkit.manifest.ProcessExecutor;
import com.ibm.urbancode.zos.common.util.AgentInstalledProperties;
import com.ibm.urbancode.zos.common.util.Console;
import com.ibm.urbancode.zos.common.util.DeploymentFilesHelper;
import com.ibm.urbancode.zos.common.util.FileHelper;
import com.ibm.urbancode.zos.common.util.PluginFilesHelper;
import com.ibm.urbancode.zos.dataset.util.DatasetHelper;
import com.ibm.urbancode.zos.dataset.util.TempDsnNameHelper;
import com.ibm.urbancode.zos.deploy.xml.utils.ContainerType;
import com.ibm.urbancode.zos.deploy.xml.utils.RollbackContainer;
import com.ibm.urbancode.zos.deploy.xml.utils.RollbackManifest;
import com.ibm.urbancode.zos.rexx.RexxExecutor;
import com.torrotix.air.plugin.exceptions.InvalidInputException;
import com.torrotix.air.plugin.exceptions.MissingInputException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.stream.Collectors;

import javax.xml.stream.XMLStreamException;

public class RestoreBackupDatasets {

    /**
     * Separator for the positional argument string passed to the xmit receiver REXX script.
     */
    private static final String COMMA = ",";
    /**
     * Appended to a source container name to form the name of its extracted file, so HLQ.LOAD
     * becomes HLQ.LOAD.bin.
     */
    private static final String BIN_EXTENSION = ".bin";

    private final Properties inputProperties;
    /**
     * Set at the start of execute, and every helper reads it, so no helper may run before execute
     * has validated the inputs.
     */
    private RestoreBackupDatasetsInputs pluginInputs;
    /**
     * Stays null until the path is resolved, so the finally block in execute skips cleanup when
     * input validation itself fails.
     */
    private String versionWorkDirectory = null;

    /**
     * The output properties are not used; this step reports its result only through the exit code
     * and console output.
     */
    public RestoreBackupDatasets(Properties inputProperties, Properties ignoredOutputProperties) {
        this.inputProperties = inputProperties;
    }

    /**
     * Returns 0 on success or when there is nothing to restore, and 1 for a MissingInputException
     * or InvalidInputException. Any other exception propagates to the caller after the work
     * directory is cleaned.
     */
    public int execute() throws Exception {
        int exitCode = 0;
        try {
            pluginInputs = RestoreBackupDatasetsInputs.getValidatedInputs(inputProperties);
            versionWorkDirectory = DeploymentFilesHelper.getVersionDirPathInWorkingDir(pluginInputs.getVersionName(), pluginInputs.getResourceId());
            // Starts from a freshly created directory, so files left by an earlier run for the
            // same version and resource are removed before backup.zip is extracted.
            setupVersionWorkDirectory();

            Map<String, RollbackContainer> backupDatasets = getBackupDatasetsFromRollbackManifest();
            // An empty result is not an error: the step exits with 0, and the finally block still
            // cleans the work directory.
            if(backupDatasets.isEmpty()){
                System.out.println(" [Warning] No backup of datasets found. This might be due to artifacts being created during deployment. No artifacts are restored.");
                return exitCode;
            }
            // This runs only after the manifest check, so a missing backup.zip is reported only
            // when there is something to restore.
            copyBackupZipToVersionWorkDirectory();
            printBackupDatasetsToConsole(backupDatasets);

            List<DatasetMapping> datasetMappings = getDatasetMapping(backupDatasets);
            // Unmapped datasets are skipped one by one, but if none is mapped, this
            // InvalidInputException becomes exit code 1.
            if (datasetMappings.isEmpty()) {
                throw new InvalidInputException("No mapping found for the backup datasets");
            }
            // When dataset creation is not allowed, the targets are checked before any temporary
            // dataset is written.
            if (!pluginInputs.isCreateDatasetAllowed()) {
                checkIfTargetDatasetsExist(datasetMappings);
            }

            // Extraction must come before the receive step, which reads the size of each
            // <name>.bin file from the work directory.
            ProcessExecutor.extractUsingPaxCommand(versionWorkDirectory, "backup.zip");
            printRestoreDatasetInfoToConsole(datasetMappings);
            xmitSourceBinFilesToTempDatasets(datasetMappings);
            // Runs only after the receive step has returned normally, since it copies from the
            // temporary datasets that step filled.
            copyTempDatasetsToTargetDatasets(datasetMappings);
        } catch (MissingInputException | InvalidInputException exception) {
            System.out.println(" [Error] " + exception.getMessage());
            exitCode = 1;
            return exitCode;
        } finally {
            if (versionWorkDirectory != null) {
                FileHelper.cleanDirectory(versionWorkDirectory);
            }
        }
        return exitCode;
    }

    /**
     * Clears any directory left for this version and resource, then creates it anew.
     */
    private void setupVersionWorkDirectory() throws IOException {
        if (FileHelper.isDirectoryExist(versionWorkDirectory)) {
            deleteWorkDirectory();
        }
        FileHelper.createDirectory(versionWorkDirectory);
    }

    private void deleteWorkDirectory() throws IOException {
        Console.printActionTitle("Deleting version working directory - " + versionWorkDirectory);
        FileHelper.cleanDirectory(versionWorkDirectory);
    }

    private void copyBackupZipToVersionWorkDirectory() throws IOException {
        String versionDeployBasePath = getVersionDeployBasePath();
        String backupZipFilePath = getBackupZipFilePath(versionDeployBasePath);

        String backupFilePathInWorkDir = versionWorkDirectory + File.separator + "backup.zip";
        FileHelper.copyFile(backupZipFilePath, backupFilePathInWorkDir);
    }

    /**
     * Combines the deploy base path, resource id, component name and version name. It throws
     * MissingInputException when that directory is absent, and it is called both when reading the
     * manifest and when copying the zip.
     */
    private String getVersionDeployBasePath() {
        String versionDeployBasePath = DeploymentFilesHelper.getVersionDeployBasePath(pluginInputs.getDeployBasePath(), pluginInputs.getResourceId(),
                pluginInputs.getComponentName(), pluginInputs.getVersionName());
        if (FileHelper.isDirectoryNotExist(versionDeployBasePath)) {
            throw new MissingInputException("Version deploy base path " + versionDeployBasePath
                    + " does not exist. Restore step runs for only deployed component version.");
        }
        return versionDeployBasePath;
    }

    /**
     * backup.zip must sit beside rollbackManifest.xml in the version deploy directory; if it is
     * absent, the restore stops with exit code 1.
     */
    private String getBackupZipFilePath(String versionDeployBasePath) {
        String backupZipFilePath = versionDeployBasePath + File.separator + "backup.zip";

        if (FileHelper.isFileNotExist(backupZipFilePath)) {
            throw new MissingInputException("Backup File " + backupZipFilePath + " does not exist. Restore step runs for only deployed component version with backup enabled during deployment.");
        }
        return backupZipFilePath;
    }

    /**
     * Keys are dataset names, and each value's name and type are used later to locate its .bin
     * file and to choose its update record. Updated containers are added after the deleted ones,
     * so a name found in both maps ends up with the updated entry.
     */
    private Map<String, RollbackContainer> getBackupDatasetsFromRollbackManifest() throws XMLStreamException, IOException {
        Map<String, RollbackContainer> backupDatasets = new HashMap<>();
        String rollbackManifestPath = getVersionDeployBasePath() + File.separator + "rollbackManifest.xml";
        RollbackManifest rollbackManifest = RollbackManifest.from(rollbackManifestPath);
        Map<String, RollbackContainer> deletedContainersMap = rollbackManifest.getDeletedContainersMap();

        for (String deletedContainer : deletedContainersMap.keySet()) {
            RollbackContainer rollbackContainer = deletedContainersMap.get(deletedContainer);
            // Deleted containers flagged as missing have nothing to restore
            if (rollbackContainer.isMissing()) {
                continue;
            }
            backupDatasets.put(deletedContainer, rollbackContainer);
        }
        backupDatasets.putAll(rollbackManifest.getUpdatedContainersMap());
        return backupDatasets;
    }

    private static void printBackupDatasetsToConsole(Map<String, RollbackContainer> backupDatasets) {
        Console.printActionTitle("Datasets present in backup - ");
        for (String dataset : backupDatasets.keySet()) {
            Console.printProcessOutput(dataset);
        }
        System.out.println();
    }

    /**
     * An exact mapping entry is checked before the wildcard patterns. Each mapped dataset gets its
     * own temporary dataset name built from the configured prefix. The list follows the backup
     * map's iteration order.
     */
    private List<DatasetMapping> getDatasetMapping(Map<String, RollbackContainer> backupDatasets) {
        DatasetMapper datasetMapper = DatasetMapper.from(pluginInputs.getDatasetMapping());
        Map<String, String> mappingWithoutWildCard = datasetMapper.getSourceToTargetMapWithoutWildcard();
        Map<String, String> mappingWithWildcard = datasetMapper.getSourceToTargetMapWithWildcard();

        List<DatasetMapping> datasetMappings = new ArrayList<>();
        for (String dataset : backupDatasets.keySet()) {
            // A name is generated for every dataset, including ones skipped below; only names
            // stored in a DatasetMapping reach the receive and cleanup steps.
            String tempXmitDsn = TempDsnNameHelper.getXmitDsnName(pluginInputs.getTempDsnPrefix());
            RollbackContainer source = backupDatasets.get(dataset);

            if (mappingWithoutWildCard.containsKey(dataset)) {
                datasetMappings.add(new DatasetMapping(source, mappingWithoutWildCard.get(dataset), tempXmitDsn));
                continue;
            }

            Optional<String> target = getMappedTarget(dataset, mappingWithWildcard);
            if (target.isPresent()) {
                datasetMappings.add(new DatasetMapping(source, target.get(), tempXmitDsn));
            } else {
                Console.printProcessOutput("Skipping restore for dataset " + dataset + " as target mapping not found.");
            }
        }
        return datasetMappings;
    }

    /**
     * All targets are checked in one call. When it returns false, the restore stops with exit code
     * 1 before any temporary dataset is written.
     */
    private void checkIfTargetDatasetsExist(List<DatasetMapping> datasetMappings) throws ZFileException {
        List<String> targetDatasets = datasetMappings.stream()
                .map(DatasetMapping::getTarget)
                .collect(Collectors.toList());

        if (!DatasetHelper.areDatasetsExist(targetDatasets)) {
            throw new InvalidInputException("Restore failed because target dataset is not found and Allow Creating Data Set is set to false.");
        }
    }

    private void printRestoreDatasetInfoToConsole(List<DatasetMapping> datasetMappings) {
        System.out.println();
        for (DatasetMapping datasetMapping : datasetMappings) {
            Console.printProcessOutput("Restoring dataset " + datasetMapping.getSource().getName() + " to " + datasetMapping.getTarget());
        }
    }

    /**
     * Receives every mapped .bin file into its temporary dataset in one REXX run, driven by an
     * input dataset that lists the files. On failure it deletes all temporary datasets before
     * rethrowing, because the copy step that normally removes them will not run. The input dataset
     * is deleted either way.
     */
    private void xmitSourceBinFilesToTempDatasets(List<DatasetMapping> datasetMappings) throws Exception {
        String xmitInputDataset = createInputDatasetForXmitProgram(datasetMappings);
        String rexxArguments = getXmitReceiverRexxArguments(xmitInputDataset);
        try {
            RexxExecutor rexxExecutor = new RexxExecutor(pluginInputs.getTempDsnPrefix(), pluginInputs.getIspfGatewayBinariesPath());
            rexxExecutor.execute(PluginFilesHelper.getXmitReceiverRexxFilePath(), rexxArguments);
        } catch (Exception exception) {
            for (DatasetMapping datasetMapping : datasetMappings) {
                DatasetHelper.deleteDataset(datasetMapping.getTempXmitDataset());
            }
            throw exception;
        } finally {
            DatasetHelper.deleteDataset(xmitInputDataset);
        }
    }

    /**
     * Writes one update record per mapping to a temporary action dataset and runs the deployment
     * REXX script against it. The finally block deletes the action dataset and every temporary
     * transmit dataset whether the copy succeeds or fails.
     */
    private void copyTempDatasetsToTargetDatasets(List<DatasetMapping> datasetMappings) throws Exception {
        String tempActionDataset = TempDsnNameHelper.getActionDsnName(pluginInputs.getTempDsnPrefix());

        try {
            List<DatasetRecord> actionRecords = createActionRecords(datasetMappings);
            DatasetRecordsWriter.write(actionRecords, tempActionDataset);

            RexxExecutor rexxExecutor = new RexxExecutor(pluginInputs.getTempDsnPrefix(), pluginInputs.getIspfGatewayBinariesPath());
            rexxExecutor.execute(PluginFilesHelper.getDeploymentRexxFilePath(), tempActionDataset);
        } finally {
            DatasetHelper.deleteDataset(tempActionDataset);
            for (DatasetMapping datasetMapping : datasetMappings) {
                DatasetHelper.deleteDataset(datasetMapping.getTempXmitDataset());
            }
        }
    }

    /**
     * The source type picks the record kind. A container that is neither PDS nor sequential gets
     * no record and so is not copied, although its temporary dataset was filled and is still
     * deleted afterwards.
     */
    private List<DatasetRecord> createActionRecords(List<DatasetMapping> datasetMappings) {
        List<DatasetRecord> datasetRecords = new ArrayList<>();
        for (DatasetMapping datasetMapping : datasetMappings) {
            if (datasetMapping.getSource().getType() == ContainerType.PDS) {
                DatasetRecord datasetRecord = new PdsUpdateRecordBuilder()
                        .withSourceDsn(datasetMapping.getTempXmitDataset())
                        .withTargetDsn(datasetMapping.getTarget()).build();
                datasetRecords.add(datasetRecord);
            } else if (datasetMapping.getSource().getType() == ContainerType.SEQUENTIAL) {
                DatasetRecord datasetRecord = new SeqUpdateRecordBuilder()
                        .withSourceDsn(datasetMapping.getTempXmitDataset())
                        .withTargetDsn(datasetMapping.getTarget()).build();
                datasetRecords.add(datasetRecord);
            }
        }
        return datasetRecords;
    }

    /**
     * Each key is used as a regular expression through String.matches, which must match the whole
     * name: PROD\..* matches PROD.LOAD but not TEST.PROD.LOAD. The first matching key in the map's
     * iteration order wins. An empty result makes getDatasetMapping skip the dataset.
     */
    private Optional<String> getMappedTarget(String dataset, Map<String, String> mappingWithWildcard) {
        for (String sourceWithRegEx : mappingWithWildcard.keySet()) {
            if (dataset.matches(sourceWithRegEx)) {
                return Optional.of(mappingWithWildcard.get(sourceWithRegEx));
            }
        }
        return Optional.empty();
    }

    /**
     * Builds one receive record per mapping from the .bin file name, its size in bytes and its
     * temporary dataset; source HLQ.LOAD, for example, reads HLQ.LOAD.bin from the work directory.
     * The records are written to a newly named temporary dataset, and that name is returned so the
     * caller can pass it to the script and delete it afterwards.
     */
    private String createInputDatasetForXmitProgram(List<DatasetMapping> datasetMappings) throws IOException {
        List<DatasetRecord> datasetRecords = new ArrayList<>();

        for (DatasetMapping datasetMapping : datasetMappings) {
            String xmitBinFileName = datasetMapping.getSource().getName() + BIN_EXTENSION;
            String xmitBinFilePath = versionWorkDirectory + File.separator + xmitBinFileName;
            long fileSizeInBytes = FileHelper.getFileSizeInBytes(xmitBinFilePath);
            XmitReceiveRecord xmitReceiveRecord = new XmitReceiveRecord(xmitBinFileName, fileSizeInBytes, datasetMapping.getTempXmitDataset());
            datasetRecords.add(xmitReceiveRecord);
        }

        String xmitInputDataset = TempDsnNameHelper.getXmitProgramInputDsnName(pluginInputs.getTempDsnPrefix());
        DatasetRecordsWriter.write(datasetRecords, xmitInputDataset);
        return xmitInputDataset;
    }

    /**
     * Builds five positional, comma-separated fields: the work directory, the input dataset name,
     * and then the sysout class, temporary unit and temporary volume serial from the agent's
     * installed properties.
     */
    private String getXmitReceiverRexxArguments(String xmitInputFile) {
        AgentInstalledProperties agentInstalledProperties = new AgentInstalledProperties();
        return versionWorkDirectory + COMMA
                + xmitInputFile + COMMA
                + agentInstalledProperties.getSysoutClass() + COMMA
                + agentInstalledProperties.getTempUnit() + COMMA
                + agentInstalledProperties.getTempVolser();
    }
}
