/*
 * Guards the upgrade entry point by reading the major Java version first. Below 11 it prints a
 * message and exits; otherwise it hands the arguments to Upgrade.main. Upgrade's static
 * initializer, which reads the manifest, only runs once that call is made.
 */
package com.torrotix.air.agentrelay.upgrade;

public class UpgradeJavaVersionCheckStub {
    private static final int MIN_VERSION = 11;

    public static void main(String[] args) throws Exception {
        int feature = parseJavaFeatureVersion(System.getProperty("java.version"));
        if (feature < MIN_VERSION) {
            // tell them to upgrade java, do nothing else
            System.err.println("Java " + MIN_VERSION + " or greater required.");
            // The process exits with status 0 even though nothing was installed.
            System.exit(0); // exit success
        }
        doUpgrade(args);
    }

    private static void doUpgrade(String[] args) throws Exception {
        Upgrade.main(args);
    }

    /**
     * Takes the text before the first dot: "11.0.2" gives 11, "21" has no dot and gives 21,
     * "1.8.0_292" gives 1. A null, a leading dot or non-numeric text gives -1.
     */
    private static int parseJavaFeatureVersion(String v) {
        if (v == null) {
            return -1;
        }
        int i = v.indexOf('.');
        if (i == 0) {
            return -1;
        }
        String feature = v;
        if (i > 0) {
            feature = v.substring(0, i);
        }
        feature = feature.trim();
        if (feature.length() == 0) {
            return -1;
        }
        try {
            return Integer.parseInt(feature);
        }
        catch(NumberFormatException e) {
            return -1;
        }
    }
}
