package com.ibm.urbancode.zos.deploy.xml.utils;

import com.ibm.torrotix.zos.deploy.common.Member;

import java.util.Collections;
import java.util.Map;

/**
 * A resource element of a manifest container: a PDS member, the dataset of a sequential container or a file.
 */
public class Resource {

    private static final String LAST_MODIFIED_TIMESTAMP_ATTRIBUTE = "lastModifiedTimestamp";

    private final Member member;

    Resource(Member member) {
        this.member = member;
    }

    public String getName() {
        return member.getName();
    }

    public String getLastModifiedTimestamp() {
        return member.getAttributes() == null ? null : member.getAttributes().get(LAST_MODIFIED_TIMESTAMP_ATTRIBUTE);
    }

    /**
     * The resource's deployType, else its container's.
     */
    public String getDeployType() {
        return member.getDeployType();
    }

    /**
     * The property elements of the resource; empty when it has none.
     */
    public Map<String, String> getCustomerProperties() {
        return member.getCustomerProperties() == null ? Collections.<String, String>emptyMap() : member.getCustomerProperties();
    }

    public Inputs getInputs() {
        return member.getInputs();
    }
}
