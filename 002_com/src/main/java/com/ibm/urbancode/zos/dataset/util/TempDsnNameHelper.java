package com.ibm.urbancode.zos.dataset.util;

/**
 * Temporary dataset names of the deploy engine: the prefix, a middle qualifier naming the use, then unique low-level
 * qualifiers (as the toolkit's delete names, e.g. PFX.BUZCOPY.R4217.T090533.M127).
 */
public final class TempDsnNameHelper {

    private TempDsnNameHelper() {
    }

    public static String getRexxDsnName(String dsnPrefix) {
        return com.ibm.torrotix.zos.dataset.util.TempDsnNameHelper.getRexxDsnName(dsnPrefix);
    }

    public static String getActionDsnName(String dsnPrefix) {
        return com.ibm.torrotix.zos.dataset.util.TempDsnNameHelper.getActionDsnName(dsnPrefix);
    }

    public static String getCopyDsnName(String dsnPrefix) {
        return generate(dsnPrefix, ".BUZCOPY.");
    }

    public static String getStatsDsnName(String dsnPrefix) {
        return generate(dsnPrefix, ".BUZSTATS.");
    }

    public static String getXmitDsnName(String dsnPrefix) {
        return generate(dsnPrefix, ".BUZXMIT.");
    }

    public static String getXmitProgramInputDsnName(String dsnPrefix) {
        return generate(dsnPrefix, ".BUZXMITI.");
    }

    private static String generate(String dsnPrefix, String middleQualifier) {
        return com.ibm.torrotix.zos.dataset.util.TempDsnNameHelper.generateUniqueDatasetName(dsnPrefix, middleQualifier);
    }
}
