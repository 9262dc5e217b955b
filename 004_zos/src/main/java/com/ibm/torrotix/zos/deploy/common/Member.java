/*
 * Mutable holder for one resource entry of a manifest: its name, type, deploy type, raw
 * attributes, owning dataset names, custom properties, inputs and a missing flag. Parsers create
 * and fill it from XML. DeploymentResultHelper later rewrites dataSetName to the mapped target
 * while srcDataSetName keeps the source name.
 */
package com.ibm.torrotix.zos.deploy.common;

import com.ibm.urbancode.zos.deploy.xml.utils.Inputs;

import java.util.HashMap;
import java.util.Map;

/**
 * The Member represent the member entry for package xml files.
 * It is identified by its name only.
 */
public class Member implements Comparable<Member>{

    /**
     * Name is fixed at construction and is the only field compareTo uses. equals and hashCode are
     * not overridden, so hash sets tell members apart by identity and keep two members with the
     * same name.
     */
    final private String name;
    private String type;
    private String deployType;
    private Map<String, String> attributes;
    private String dataSetName;
    private String srcDataSetName;

    public Map<String, String> getCustomerProperties() {
        return customerProperties;
    }

    public void setCustomerProperties(Map<String, String> customerProperties) {
        this.customerProperties = customerProperties;
    }

    /**
     * Creates the map on first use; a repeated property name replaces the earlier value.
     */
    public void addCustomerProperty(String name, String value){
        if (null==customerProperties){
            customerProperties = new HashMap<String, String>();
        }

        customerProperties.put(name, value);
    }

    /**
     * Null until the first addCustomerProperty or setCustomerProperties, so getCustomerProperties
     * can return null.
     */
    private Map<String, String> customerProperties;

    /**
     * Creates Inputs on first call, so this getter never returns null. toString reads the field
     * and prints null until this is called.
     */
    public Inputs getInputs() {
        if (inputs==null){
            inputs=new Inputs();
        }
        return inputs;
    }

    private Inputs inputs;
    private boolean isMissing;

    public Member(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getDeployType() {
        return deployType;
    }

    public void setDeployType(String deployType) {
        this.deployType = deployType;
    }

    public Map<String, String> getAttributes() {
        return attributes;
    }

    public void setAttributes(Map<String, String> attributes) {
        this.attributes = attributes;
    }

    public String getDataSetName() {
        return dataSetName;
    }

    public void setDataSetName(String dataSetName) {
        this.dataSetName = dataSetName;
    }

    public String getSrcDataSetName() {
        return srcDataSetName;
    }

    public void setSrcDataSetName(String srcDataSetName) {
        this.srcDataSetName = srcDataSetName;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Override
    public int compareTo(Member o) {
        // Orders by String natural order of names, case-sensitive. A null name on either side
        // throws NullPointerException.
        return this.getName().compareTo(o.getName());
    }

    public boolean isMissing() {
        return isMissing;
    }

    /**
     * One-way flag: nothing here clears it once set.
     */
    public void setMissing() {
        isMissing=true;
    }

    @Override
    public String toString() {
        return "Member{" +
                "name='" + name + '\'' +
                ", type='" + type + '\'' +
                ", deployType='" + deployType + '\'' +
                ", attributes=" + attributes +
                ", dataSetName='" + dataSetName + '\'' +
                ", srcDataSetName='" + srcDataSetName + '\'' +
                ", customerProperties=" + customerProperties +
                ", inputs=" + inputs +
                ", isMissing=" + isMissing +
                '}';
    }
}
