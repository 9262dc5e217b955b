/*
 * Deploys old-format packages, or restores from a backup, by calling one REXX program with a
 * quoted argument string. deploy() extracts package.zip and deployFromBackup() extracts
 * backup.zip, each only when that archive exists in the working directory. Both then pass their
 * manifest path to executeRexxProgram, so the only difference between them is the archive and the
 * manifest used.
 */
package com.ibm.team.enterprise.deployment.toolkit.manifest;

import com.ibm.urbancode.zos.common.util.AgentInstalledProperties;
import com.ibm.urbancode.zos.common.util.FileHelper;
import com.ibm.urbancode.zos.common.util.PluginFilesHelper;
import com.ibm.urbancode.zos.rexx.RexxExecutor;

import java.io.File;

public class OldPackageFormatDeployer {

	public static final String SPACE = " ";
	public static final String DOUBLE_QUOTE = "\"";

	private final String zosToolkitTraceOn;
	private final String tempDsnPrefix;
	private final String ispfGatewayBinPath;
	/**
	 * Shared across instances; its three values close the argument string.
	 */
	private static final AgentInstalledProperties agentInstalledProperties = new AgentInstalledProperties();

	public OldPackageFormatDeployer(String isTraceOn, String tempDsnPrefix, String ispfGatewayPath) {
		this.zosToolkitTraceOn = isTraceOn;
		this.tempDsnPrefix = tempDsnPrefix;
		ispfGatewayBinPath = ispfGatewayPath;
	}

	public void deploy(String manifestDeployFilePath, String containerMapperFilePath, String componentVersionWorkingDir) throws Exception{
		String packageZipFilePath = componentVersionWorkingDir+File.separator+"package.zip";
		if(FileHelper.isFileExist(packageZipFilePath)){
			ProcessExecutor.extractUsingPaxCommand(componentVersionWorkingDir, "package.zip");
		}
		executeRexxProgram(manifestDeployFilePath, containerMapperFilePath, componentVersionWorkingDir);
	}

	/**
	 * The rollback manifest path is passed in as is; only the archive name differs from deploy().
	 */
	public void deployFromBackup(String rollbackManifestFilePath, String containerMapperFilePath, String componentVersionWorkingDir) throws Exception {	
		String backupZipFilePath = componentVersionWorkingDir+File.separator+"backup.zip";
		if(FileHelper.isFileExist(backupZipFilePath)){
			ProcessExecutor.extractUsingPaxCommand(componentVersionWorkingDir, "backup.zip");
		}
		executeRexxProgram(rollbackManifestFilePath, containerMapperFilePath,componentVersionWorkingDir);
	}

	private void executeRexxProgram(String manifestFilePath, String containerMapperFilePath ,String componentVersionWorkingDir) throws Exception {
		RexxExecutor rexxExecutor = new RexxExecutor(tempDsnPrefix, ispfGatewayBinPath);
		// A new executor is built for each call from the prefix and gateway path fixed at
		// construction.
		String rexxArguments = getRexxArguments(manifestFilePath, containerMapperFilePath, componentVersionWorkingDir);
		rexxExecutor.execute(PluginFilesHelper.getOldFormatDeploymentRexxFilePath(), rexxArguments);
	}

	private String getRexxArguments(String manifestFilePath, String containerMapperFilePath, String componentVersionWorkingDir) {
		// The program name is followed by eight space-separated double-quoted values: manifest,
		// container mapper, trace flag, temp prefix, working dir, sysout class, temp unit and temp
		// volser. tempDsnPrefix goes both to the executor and into this string.
		return "BUZDEPZP"+SPACE
			    +DOUBLE_QUOTE+manifestFilePath+DOUBLE_QUOTE+SPACE
			    +DOUBLE_QUOTE + containerMapperFilePath + DOUBLE_QUOTE+SPACE
		        +DOUBLE_QUOTE+zosToolkitTraceOn+DOUBLE_QUOTE+SPACE
		        +DOUBLE_QUOTE+tempDsnPrefix+DOUBLE_QUOTE+SPACE
		        +DOUBLE_QUOTE+componentVersionWorkingDir+DOUBLE_QUOTE+SPACE
			    +DOUBLE_QUOTE+agentInstalledProperties.getSysoutClass()+DOUBLE_QUOTE+SPACE
				+DOUBLE_QUOTE+agentInstalledProperties.getTempUnit()+DOUBLE_QUOTE+SPACE
				+DOUBLE_QUOTE+agentInstalledProperties.getTempVolser()+DOUBLE_QUOTE;
	}

		
}
