/*
 * Unchecked exception that BuztoolPropertyValidator throws for an unrecognized property key.
 */
package com.ibm.torrotix.zos.packaging.common.properties;

public class InvalidBuztoolPropertyException extends RuntimeException {
    public InvalidBuztoolPropertyException(String s) {
        super(s);
    }
}
