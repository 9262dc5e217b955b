/*
 * Accepts a version type only when it equals FULL or INCREMENTAL, ignoring case, and throws
 * InvalidInputException otherwise.
 */
package com.torrotix.air.plugin.inputs;

public class VersionTypeValidator {

    private final String versionType;

    public VersionTypeValidator(String versionType) {
        this.versionType = versionType;
    }

    /**
     * For example, "incremental" passes, while "DELTA" fails both checks and throws, with the
     * rejected value in the message.
     */
    public void validate() {
        if (versionTypeIsNotFull() && versionTypeIsNotIncremental()) {
            throw new InvalidInputException("Invalid version type - " + versionType + ". " +
                    "Version Type must be either " + "FULL" + " or " + "INCREMENTAL");
        }
    }

    private boolean versionTypeIsNotIncremental() {
        return !versionType.equalsIgnoreCase("INCREMENTAL");
    }

    private boolean versionTypeIsNotFull() {
        return !versionType.equalsIgnoreCase("FULL");
    }
}
