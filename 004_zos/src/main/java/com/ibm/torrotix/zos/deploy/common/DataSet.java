package com.ibm.torrotix.zos.deploy.common;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.TreeSet;

/**
 * A dataset (container) entry of the package xml files with its members, kept in name order. Two
 * entries are the same dataset when name and delete flag match, as DataSetComparator tells.
 */
public class DataSet {

    private String name;
    private String type;
    private String deployType;
    private String srcDataSetName;
    private boolean delete;
    private final Collection<Member> members = new TreeSet<Member>();
    private final Map<String, String> customerProperties = new HashMap<String, String>();
    private Map<String, String> attributes = new HashMap<String, String>();

    public DataSet() {
    }

    public DataSet(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getDeployType() {
        return deployType;
    }

    public void setDeployType(String deployType) {
        this.deployType = deployType;
    }

    public String getSrcDataSetName() {
        return srcDataSetName;
    }

    public void setSrcDataSetName(String srcDataSetName) {
        this.srcDataSetName = srcDataSetName;
    }

    public boolean isDelete() {
        return delete;
    }

    public void setDelete(boolean delete) {
        this.delete = delete;
    }

    /**
     * A member whose name is already present is not added again.
     */
    public void addMember(Member member) {
        members.add(member);
    }

    public Collection<Member> getMembers() {
        return members;
    }

    public void addCustomerProperty(String name, String value) {
        customerProperties.put(name, value);
    }

    public Map<String, String> getCustomerProperties() {
        return customerProperties;
    }

    /**
     * The XML attributes of the container element (e.g. copyType, missing).
     */
    public Map<String, String> getAttributes() {
        return attributes;
    }

    public void setAttributes(Map<String, String> attributes) {
        this.attributes = attributes;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DataSet && Objects.equals(name, ((DataSet) o).name) && delete == ((DataSet) o).delete;
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, delete);
    }
}
