package com.ibm.urbancode.zos.deploy.xml.utils;

/**
 * The type attribute of a container: "PDS", "sequential" or "directory".
 */
public enum ContainerType {
    PDS, SEQUENTIAL, DIRECTORY;

    /**
     * The type named by the attribute, ignoring case; null for none of them.
     */
    static ContainerType of(String type) {
        for (ContainerType containerType : values()) {
            if (containerType.name().equalsIgnoreCase(type)) {
                return containerType;
            }
        }
        return null;
    }
}
