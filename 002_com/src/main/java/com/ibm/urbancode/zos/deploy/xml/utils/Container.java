package com.ibm.urbancode.zos.deploy.xml.utils;

import com.ibm.torrotix.zos.deploy.common.DataSet;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * A container element of a package manifest: a PDS, a sequential dataset or a directory, deployed or (inside the
 * deleted section) deleted.
 */
public class Container {

    private static final String COPY_TYPE_ATTRIBUTE = "copyType";

    private final DataSet dataSet;
    private final String targetContainerName;
    private final List<Resource> resources;

    Container(DataSet dataSet, String targetContainerName) {
        this.dataSet = dataSet;
        this.targetContainerName = targetContainerName;
        this.resources = dataSet.getMembers().stream().map(Resource::new).collect(Collectors.toList());
    }

    public boolean isDirectory() {
        return ContainerType.of(dataSet.getType()) == ContainerType.DIRECTORY;
    }

    public boolean isPds() {
        return ContainerType.of(dataSet.getType()) == ContainerType.PDS;
    }

    public boolean isSequential() {
        return ContainerType.of(dataSet.getType()) == ContainerType.SEQUENTIAL;
    }

    public boolean isDataset() {
        return isPds() || isSequential();
    }

    public boolean isDeleted() {
        return dataSet.isDelete();
    }

    public String getSourceContainerName() {
        return dataSet.getSrcDataSetName();
    }

    /**
     * Null when no container mapper was read or it does not map this container.
     */
    public String getTargetContainerName() {
        return targetContainerName;
    }

    public List<Resource> getResources() {
        return resources;
    }

    /**
     * Null when the container has no copyType attribute.
     */
    public CopyType getCopyType() {
        String copyType = dataSet.getAttributes().get(COPY_TYPE_ATTRIBUTE);
        return copyType == null || copyType.isEmpty() ? null : CopyType.valueOf(copyType.toUpperCase());
    }

    public String getDeployType() {
        return dataSet.getDeployType();
    }

    public Map<String, String> getCustomerProperties() {
        return dataSet.getCustomerProperties();
    }

    /**
     * The inputs of the container's first resource (a sequential container's one resource is the dataset itself);
     * null without resources.
     */
    public Inputs getInputs() {
        return resources.isEmpty() ? null : resources.get(0).getInputs();
    }
}
