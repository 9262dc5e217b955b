/*
 * Accepted deploy-type values. DeployTypeValidator compares each value ignoring case.
 */
package com.ibm.torrotix.zos.packaging.common.properties;

public enum DeployType {
    TEXT("TEXT"),
    EXEC("EXEC"),
    BINARY("BINARY");

    private final String value;

    DeployType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
