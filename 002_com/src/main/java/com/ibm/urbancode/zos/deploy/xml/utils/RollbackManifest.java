/*
 * Parses a rollback manifest once, in from, into a map from section name to that section's
 * datasets. Each request then builds a fresh read-only map of RollbackContainer wrappers for
 * either the deleted or the updated section, keyed by container name. The section key is compared
 * ignoring case, so "DELETED" and "deleted" both match, and entries of every matching key are
 * merged in map iteration order.
 */
package com.ibm.urbancode.zos.deploy.xml.utils;

import com.ibm.torrotix.zos.deploy.common.DataSet;
import com.ibm.torrotix.zos.deploy.common.RollbackManifestParser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.xml.stream.XMLStreamException;

/**
 * A rollback manifest (rollbackManifest.xml): the PDS and sequential containers of its deleted and updated sections,
 * by container name.
 */
public class RollbackManifest {

    private static final String DELETED_TAG = "deleted";
    private static final String UPDATED_TAG = "updated";

    /**
     * Keys are section names as the parser returned them; values are the datasets of each section.
     */
    private final Map<String, Set<DataSet>> sections;

    private RollbackManifest(Map<String, Set<DataSet>> sections) {
        this.sections = sections;
    }

    public static RollbackManifest from(String rollbackManifestFilePath) throws XMLStreamException, IOException {
        // The stream is closed after parsing, whether it succeeds or fails.
        try (InputStream inputStream = Files.newInputStream(Paths.get(rollbackManifestFilePath))) {
            return new RollbackManifest(RollbackManifestParser.parseDataFromRollbackXml(inputStream));
        }
    }

    public Map<String, RollbackContainer> getDeletedContainersMap() {
        return getContainersMap(DELETED_TAG);
    }

    public Map<String, RollbackContainer> getUpdatedContainersMap() {
        return getContainersMap(UPDATED_TAG);
    }

    private Map<String, RollbackContainer> getContainersMap(String section) {
        // A later dataset with a name already seen replaces the earlier wrapper but keeps the
        // first insertion position in the LinkedHashMap.
        Map<String, RollbackContainer> containers = new LinkedHashMap<>();
        for (Map.Entry<String, Set<DataSet>> entry : sections.entrySet()) {
            if (entry.getKey().equalsIgnoreCase(section)) {
                entry.getValue().forEach(dataSet -> containers.put(dataSet.getName(), new RollbackContainer(dataSet)));
            }
        }
        // Callers cannot add or remove entries; a section with no matching key gives an empty map.
        return Collections.unmodifiableMap(containers);
    }
}
