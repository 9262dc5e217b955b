package com.ibm.torrotix.zos.common.util;

/**
 * Unchecked; thrown by SystemEnv when a required environment variable is not set.
 */
public class SystemEnvironmentVariableNotFoundException extends RuntimeException {

    public SystemEnvironmentVariableNotFoundException(String message) {
        super(message);
    }
}
