/*
 * Wraps one version's JSON record, which the constructor reads once into final fields: its type,
 * its created timestamp, and the value of the extRepoURL entry in its properties array. Instances
 * sort by created timestamp, so sorting a list of them puts the oldest first.
 */
package com.torrotix.air.plugin.command.merge.common;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

class Version implements Comparable<Version> {

    private static final String VERSION_CREATED_DATE = "created";
    private static final String VERSION_TYPE = "type";
    private static final String PROPERTIES = "properties";
    private static final String EXT_REPO_URL = "extRepoURL";
    private static final String PROPERTY_NAME = "name";
    private static final String PROPERTY_VALUE = "value";

    private final String name;
    private final String id;
    private final Long createdDate;
    private final String type;

    private final String downloadUrl;

    public Version(String name, String id, JSONObject version) throws JSONException {
        this.name = name;
        this.id = id;
        this.type = version.get(VERSION_TYPE).toString();
        // The created value must already be a Long in the JSON object; any other numeric type
        // makes this cast throw ClassCastException.
        this.createdDate = (Long) version.get(VERSION_CREATED_DATE);
        // Runs last so that name is already set for the error message in getDownloadUrl.
        this.downloadUrl = getDownloadUrl(version);

    }

    /**
     * Scans the properties array in order and returns the value of the first entry whose name is
     * extRepoURL; if no entry matches, construction fails with IllegalArgumentException.
     */
    private String getDownloadUrl(JSONObject jsonObject) throws JSONException {
        JSONArray versionProperties = (JSONArray) jsonObject.get(PROPERTIES);
        for (int i = 0; i < versionProperties.length(); i++) {
            JSONObject property = (JSONObject) versionProperties.get(i);
            if (property.get(PROPERTY_NAME).toString().equals(EXT_REPO_URL)) {
                return property.get(PROPERTY_VALUE).toString();
            }
        }
        throw new IllegalArgumentException("Version property " + EXT_REPO_URL + " not found for version " + this.name);
    }

    public String getName() {
        return name;
    }

    public String getId() {
        return id;
    }

    public Long getCreatedDate() {
        return createdDate;
    }

    public String getType() {
        return type;
    }

    @Override
    public int compareTo(Version other) {
        // Orders by created timestamp alone, so two versions with the same timestamp compare as
        // equal.
        return this.createdDate.compareTo(other.getCreatedDate());
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }
}
