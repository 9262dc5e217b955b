package com.ibm.urbancode.zos.deploy.xml.utils;

/**
 * How the files of a container are copied into its dataset (the container's copyType attribute).
 */
public enum CopyType {
    EXEC, BINARY, TEXT
}
