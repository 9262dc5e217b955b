/*
 * Names of the environment variables set for the ISPF gateway child process.
 */
package com.ibm.torrotix.zos.common.util;

public final class EnvVariableName {

    public static final String PATH = "PATH";
    public static final String ISPF_LOG_DIR = "ISPF_LOG_DIR";
    public static final String CGI_ISPPREF = "CGI_ISPPREF";

    private EnvVariableName() {}
}
