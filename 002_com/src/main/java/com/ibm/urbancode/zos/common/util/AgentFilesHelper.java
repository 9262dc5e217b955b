/*
 * Builds absolute paths to two agent-side executables from roots supplied by SystemEnv:
 * startispf.sh under the toolkit home's bin directory and checkaccess under the agent bin home's
 * auth directory.
 */
package com.ibm.urbancode.zos.common.util;

import java.io.File;

public final class AgentFilesHelper {
    
    private static final String BIN_DIRECTORY = "bin";
    private static final String CHECK_ACCESS_EXE = "checkaccess"; 
    private static final String AUTH_DIRECTORY = "auth";
    
    
    private AgentFilesHelper() { }
    
    public static String getStartIspfScriptPath() {
        return SystemEnv.getBuzToolkitHome() + File.separator + BIN_DIRECTORY + File.separator + "startispf.sh";
    }
    
    public static String getCheckAccessExecPath() {
        return SystemEnv.getAgentBinHome() + File.separator + AUTH_DIRECTORY + File.separator + CHECK_ACCESS_EXE;
    }
    
}
