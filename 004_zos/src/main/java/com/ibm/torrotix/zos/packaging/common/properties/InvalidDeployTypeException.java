/*
 * Unchecked exception that DeployTypeValidator throws when a value matches no DeployType.
 */
package com.ibm.torrotix.zos.packaging.common.properties;

public class InvalidDeployTypeException extends RuntimeException {
    public InvalidDeployTypeException(String s) {
        super(s);
    }
}
