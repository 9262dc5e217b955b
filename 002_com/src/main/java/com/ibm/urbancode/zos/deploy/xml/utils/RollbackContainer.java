package com.ibm.urbancode.zos.deploy.xml.utils;

import com.ibm.torrotix.zos.deploy.common.DataSet;

/**
 * A container of a rollback manifest section.
 */
public class RollbackContainer {

    private static final String MISSING_ATTRIBUTE = "missing";

    private final DataSet dataSet;

    RollbackContainer(DataSet dataSet) {
        this.dataSet = dataSet;
    }

    /**
     * True when the container is flagged missing="true": the dataset did not exist when the backup was taken.
     */
    public boolean isMissing() {
        return Boolean.parseBoolean(dataSet.getAttributes().get(MISSING_ATTRIBUTE));
    }

    public String getName() {
        return dataSet.getName();
    }

    public ContainerType getType() {
        return ContainerType.of(dataSet.getType());
    }
}
