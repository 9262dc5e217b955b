/*
 * Deploys a package of the newer manifest format from a working directory. deploy() extracts
 * package.zip if present and reads the deploy manifest with its container mapper. It maps each
 * source to a temporary dataset name, creates those datasets and copies the files into them with a
 * generated shell script. It then writes two record datasets: member statistics, then deployment
 * actions. A REXX program runs on each, the statistics one first, and the finally block deletes
 * the record datasets and every temporary dataset in the map.
 */
package com.ibm.team.enterprise.deployment.toolkit.manifest;

import com.ibm.team.enterprise.deployment.dataset.record.DatasetRecord;
import com.ibm.team.enterprise.deployment.dataset.record.DatasetRecordsWriter;
import com.ibm.team.enterprise.deployment.dataset.record.DeploymentRecord;
import com.ibm.team.enterprise.deployment.dataset.record.MemberStatsRecord;
import com.ibm.urbancode.zos.common.util.Console;
import com.ibm.urbancode.zos.common.util.FileHelper;
import com.ibm.urbancode.zos.common.util.PluginFilesHelper;
import com.ibm.urbancode.zos.dataset.util.DatasetHelper;
import com.ibm.urbancode.zos.dataset.util.TempDsnNameHelper;
import com.ibm.urbancode.zos.deploy.xml.utils.PackageManifest;
import com.ibm.urbancode.zos.rexx.RexxExecutor;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class NewFormatPackageDeployer {

	private final String manifestDeployFilePath;
	private final String containerMapperFilePath;
	private final String tempDsnPrefix;
	private final String componentVersionWorkingDir;
	private final String ispfGatewayBinPath;

	public NewFormatPackageDeployer(String componentVersionWorkingDir, String tempDsnPrefix, String ispfGatewayBinPath) {
		this.componentVersionWorkingDir = componentVersionWorkingDir;
		this.tempDsnPrefix = tempDsnPrefix;
		this.ispfGatewayBinPath = ispfGatewayBinPath;

		// Both file names are fixed inside the working directory, so the manifest and mapper must
		// sit there, either beforehand or after the zip is extracted.
		manifestDeployFilePath = componentVersionWorkingDir+File.separator+"packageManifest_deploy.xml";
		containerMapperFilePath = componentVersionWorkingDir+File.separator+"containerMapper.xml";
	}

	public void deploy() throws Exception {
		// Extraction runs before the manifest is read, so a manifest shipped inside package.zip
		// becomes readable; with no zip the files must already be present.
		extractPackageZip();
		PackageManifest packageManifestDeploy = PackageManifest.from(manifestDeployFilePath, containerMapperFilePath);
		
		// The same map drives dataset creation, the copy commands, both record sets and the final
		// cleanup, so they all agree on which temp dataset holds which source.
		Map<String, String> sourceTempDsnMap = SourceTempDsnMap.from(packageManifestDeploy, tempDsnPrefix);
		// Runs before the try, so a failure here skips the finally cleanup.
		createTemporaryDatasets(packageManifestDeploy, sourceTempDsnMap);

		// Declared outside the try so finally can reach them; either stays null if a step fails
		// before it is assigned.
		String statsUpdaterRexxInput = null, deploymentRexxInput = null;
		try {
			copyFilesToDatasets(packageManifestDeploy, sourceTempDsnMap);
			RexxExecutor rexxExecutor = new RexxExecutor(tempDsnPrefix, ispfGatewayBinPath);

			statsUpdaterRexxInput = getStatsUpdaterRexxInput(packageManifestDeploy, sourceTempDsnMap);
			// Member statistics are applied first, then the deployment program runs, both reading
			// the temp datasets filled by the copy step.
			rexxExecutor.execute(PluginFilesHelper.getPdsMemberStatsUpdaterRexxFilePath(), statsUpdaterRexxInput);

			deploymentRexxInput = getDeploymentRexxInput(packageManifestDeploy, sourceTempDsnMap);
			rexxExecutor.execute(PluginFilesHelper.getDeploymentRexxFilePath(), deploymentRexxInput);
		} finally {
			DatasetHelper.deleteDataset(deploymentRexxInput);
			DatasetHelper.deleteDataset(statsUpdaterRexxInput);
			Collection<String> tempDatasets = sourceTempDsnMap.values();
			for(String tempDataset : tempDatasets) {
				DatasetHelper.deleteDataset(tempDataset);
			}
		}
	}

	private String getDeploymentRexxInput(PackageManifest packageManifestDeploy,
			Map<String, String> sourceTempDsnMap) throws IOException {
		List<DatasetRecord> deploymentRecords = DeploymentRecord.generateRecordsFrom(packageManifestDeploy, sourceTempDsnMap);
		// The dataset name comes from the temp prefix; the records are written to it and the name
		// is returned as the REXX input.
		String deploymentRexxInput = TempDsnNameHelper.getActionDsnName(tempDsnPrefix);
		DatasetRecordsWriter.write(deploymentRecords, deploymentRexxInput);
		return deploymentRexxInput;
	}

	private String getStatsUpdaterRexxInput(PackageManifest packageManifestDeploy,
			Map<String, String> sourceTempDsnMap) throws IOException {
		String statsDataset = TempDsnNameHelper.getStatsDsnName(tempDsnPrefix);
		List<DatasetRecord> statsRecords = MemberStatsRecord.generateRecords(packageManifestDeploy, sourceTempDsnMap);
		DatasetRecordsWriter.write(statsRecords, statsDataset);
		return statsDataset;
	}

	private void createTemporaryDatasets(PackageManifest packageManifestDeploy,
			Map<String, String> sourceTempDsnMap) {
		Console.printActionTitle("Creating Temporary Datasets");
		CpTempDatasetCreator.create(packageManifestDeploy, componentVersionWorkingDir, sourceTempDsnMap);
		System.out.println();
	}

	private void extractPackageZip() throws IOException, InterruptedException {
		String packageZipFilePath = componentVersionWorkingDir+File.separator+"package.zip";
		if(FileHelper.isFileExist(packageZipFilePath)){
			ProcessExecutor.extractUsingPaxCommand(componentVersionWorkingDir, "package.zip");
		}
	}

	private void copyFilesToDatasets(PackageManifest packageManifestDeploy,
			Map<String, String> sourceTempDsnMap) throws Exception {
		List<String> cpCommands = CpCommand.generateCommands(packageManifestDeploy, sourceTempDsnMap);
		// The script is written into the working directory under a fixed name, so a later deploy
		// in the same directory overwrites it.
		String cpScriptFilePath = componentVersionWorkingDir+File.separator+"temp_copy_file_to_dataset.sh";
		CpScriptFile.create(cpScriptFilePath, cpCommands);
		ProcessExecutor.executeScript(componentVersionWorkingDir, "temp_copy_file_to_dataset.sh");
	}

}
