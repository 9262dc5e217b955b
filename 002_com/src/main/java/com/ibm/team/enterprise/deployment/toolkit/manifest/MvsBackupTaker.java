/*
 * Starts a backup of a component version's datasets by running a backup REXX program through
 * RexxExecutor. takeBackup first removes any backup.zip left in the working directory, then passes
 * the program one argument string. That string names the deploy manifest, the working directory,
 * the archive name, the container mapper, a fresh timestamp, the trace flag and three settings
 * read from the agent's installed properties.
 */
package com.ibm.team.enterprise.deployment.toolkit.manifest;

import com.ibm.urbancode.zos.common.util.AgentInstalledProperties;
import com.ibm.urbancode.zos.common.util.FileHelper;
import com.ibm.urbancode.zos.common.util.PluginFilesHelper;
import com.ibm.urbancode.zos.rexx.RexxExecutor;

import java.io.File;
import java.util.Date;

public class MvsBackupTaker {

	public static final String SPACE = " ";
	public static final String DOUBLE_QUOTE = "\"";
	
	private final String zosToolkitTraceOn;
	private final String tempDsnPrefix;
	private final String ispfGatewayBinPath;
	/**
	 * Shared by all instances; supplies the sysout class, temp unit and temp volser placed at the
	 * end of every argument string.
	 */
	private static final AgentInstalledProperties agentInstalledProperties = new AgentInstalledProperties();
	
	public MvsBackupTaker(String isTraceOn, String tempDsnPrefix, String ispfGatewayPath) {
		this.zosToolkitTraceOn = isTraceOn;
		this.tempDsnPrefix = tempDsnPrefix;
		ispfGatewayBinPath = ispfGatewayPath;
	}

	public void takeBackup(String componentVersionWorkingDir) throws Exception {
		// The old archive is removed before the REXX call so a leftover backup.zip cannot stand in
		// for a failed new backup.
		deleteOldBackupZipFile(componentVersionWorkingDir);
		RexxExecutor rexxExecutor = new RexxExecutor(tempDsnPrefix, ispfGatewayBinPath);
		String rexxArguments = getRexxArguments(componentVersionWorkingDir);
		rexxExecutor.execute(PluginFilesHelper.getBackupRexxFilePath(), rexxArguments);
	}

	private void deleteOldBackupZipFile(String componentVersionWorkingDir) {
		FileHelper.deleteFile(componentVersionWorkingDir + File.separator + "backup.zip"); 
	}
	
	private String getRexxArguments(String componentVersionWorkingDir) {
		// Milliseconds since the epoch at call time, so each backup call passes a different value.
		String timeStamp = String.valueOf(new Date().getTime());
		String packageManifestDeployFilePath = componentVersionWorkingDir+File.separator+"packageManifest_deploy.xml";
		String containerMapperFilePath = componentVersionWorkingDir+File.separator+"containerMapper.xml";
		
		// The program name is followed by nine space-separated double-quoted values, e.g. for
		// working dir /w: BUZBKPZP "/w/packageManifest_deploy.xml" "/w" "backup.zip"
		// "/w/containerMapper.xml" ...; the REXX side depends on this position order.
		return "BUZBKPZP "    
				    + DOUBLE_QUOTE+packageManifestDeployFilePath+DOUBLE_QUOTE+SPACE
				    + DOUBLE_QUOTE+componentVersionWorkingDir+DOUBLE_QUOTE+SPACE	
				    + DOUBLE_QUOTE+"backup.zip"+DOUBLE_QUOTE+SPACE
				    + DOUBLE_QUOTE+containerMapperFilePath+DOUBLE_QUOTE+SPACE
				    + DOUBLE_QUOTE+timeStamp+DOUBLE_QUOTE+SPACE
				    + DOUBLE_QUOTE+zosToolkitTraceOn+DOUBLE_QUOTE+SPACE
				    + DOUBLE_QUOTE+agentInstalledProperties.getSysoutClass()+DOUBLE_QUOTE+SPACE
					+ DOUBLE_QUOTE+agentInstalledProperties.getTempUnit()+DOUBLE_QUOTE+SPACE
					+ DOUBLE_QUOTE+agentInstalledProperties.getTempVolser()+DOUBLE_QUOTE;
	}
	
}
