/*
 * Checks a deploy-type value against every DeployType, ignoring case, and throws
 * InvalidDeployTypeException naming the valid values when none matches.
 */
package com.ibm.torrotix.zos.packaging.common.properties;

public class DeployTypeValidator {
    public static void validate(String deployTypePropertyName, String deployTypePropertyValue) {
        StringBuilder stringBuilder = new StringBuilder();

        for (DeployType deployType : DeployType.values()) {
            if (deployTypePropertyValue.equalsIgnoreCase(deployType.getValue())) {
                return;
            }
            // This line is reached only on a mismatch, so after a full miss the builder holds
            // "TEXT EXEC BINARY ".
            stringBuilder.append(deployType.getValue()).append(" ");
        }

        throw new InvalidDeployTypeException("Property " + deployTypePropertyName + " has a invalid deploy type - " + deployTypePropertyValue + "\n" +
                "Valid values of deploy types are " + stringBuilder);
    }
}
