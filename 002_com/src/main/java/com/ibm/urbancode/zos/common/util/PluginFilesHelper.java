package com.ibm.urbancode.zos.common.util;

import java.io.File;

/**
 * The REXX programs of the plugin that the deploy engine copies into datasets and runs through the ISPF gateway.
 */
public final class PluginFilesHelper {

    private PluginFilesHelper() {
    }

    /**
     * Applies deployment records (dsn type;action;source;target;member): BUZDEPV2, which also applies delete records.
     */
    public static String getDeploymentRexxFilePath() {
        return getRexxFilePath("BUZDEPV2");
    }

    /**
     * Sets the ISPF statistics of PDS members (pds;member;timestamp;userid records).
     */
    public static String getPdsMemberStatsUpdaterRexxFilePath() {
        return getRexxFilePath("BUZMSTAT");
    }

    /**
     * Runs the toolkit program named by its first argument: BUZDEPZP (deploy a package or rollback manifest).
     */
    public static String getOldFormatDeploymentRexxFilePath() {
        return getRexxFilePath("BUZRUNZP");
    }

    /**
     * Runs the toolkit program named by its first argument: BUZBKPZP (back up the datasets a manifest changes).
     */
    public static String getBackupRexxFilePath() {
        return getRexxFilePath("BUZRUNZP");
    }

    /**
     * Receives XMIT files into datasets.
     */
    public static String getXmitReceiverRexxFilePath() {
        return getRexxFilePath("BUZRECV");
    }

    private static String getRexxFilePath(String program) {
        return SystemEnv.getPluginHome() + File.separator + program + ".rexx";
    }
}
