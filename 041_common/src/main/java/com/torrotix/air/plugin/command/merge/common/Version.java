/*
 * Holds one component version's name, id, type, creation time and external repository download
 * URL, read from the version's JSON when it is built. Versions order by creation time and are
 * equal when their ids match. That lets a set reject duplicates and a sort put versions in time
 * order.
 */
package com.torrotix.air.plugin.command.merge.common;

import java.util.Objects;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class Version implements Comparable<Version> {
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
    
    public Version(String name, String id, JSONObject jsonObject) throws JSONException {
        this.name = name;
        this.id = id;
        // The JSON must have a type, a created value that is a Long, and a properties array
        // holding extRepoURL, or the constructor throws.
        this.type = jsonObject.get(VERSION_TYPE).toString();
        this.createdDate = (Long) jsonObject.get(VERSION_CREATED_DATE);
        // Runs after name is set, because the not-found error message includes the name.
        this.downloadUrl = getDownloadUrl(jsonObject);
    }

    private String getDownloadUrl(JSONObject jsonObject) throws JSONException {
        JSONArray versionProperties = (JSONArray) jsonObject.get(PROPERTIES);
        // Returns the value of the first property named extRepoURL, matched case-sensitively.
        for (int ii = 0; ii < versionProperties.length(); ii++) {
            JSONObject property = (JSONObject) versionProperties.get(ii);
            if (property.get(PROPERTY_NAME).toString().equals(EXT_REPO_URL)) {
                return property.get(PROPERTY_VALUE).toString();
            }
        }
        throw new IllegalArgumentException("Version property " + EXT_REPO_URL + " not found for version " + name);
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
        // Ascending by creation time, so a version created at 100 sorts before one created at 200.
        return createdDate.compareTo(other.getCreatedDate());
    }

    // versions are the same when they resolve to the same id
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Version)) {
            return false;
        }
        return Objects.equals(id, ((Version) other).id);
    }

    @Override
    public int hashCode() {
        // Hashes the id alone, which keeps it consistent with equals.
        return Objects.hashCode(id);
    }
    
    public String getDownloadUrl() {
        return downloadUrl;
    }
}
