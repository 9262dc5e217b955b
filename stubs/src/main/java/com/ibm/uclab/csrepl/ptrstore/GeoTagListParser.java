// Stand-in for the artifact-store library com.ibm.uclab.csrepl (not available): parses a comma-separated list of geo tags.
package com.ibm.uclab.csrepl.ptrstore;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Tags are separated by commas and trimmed; a blank list has none. A tag holds letters, digits and
 * "-_.:" and may hold "*" as a wildcard; wildcard tags are left out when excludeWildcards is set.
 */
public class GeoTagListParser {
    private final Set<String> geoTags = new LinkedHashSet<>();

    public GeoTagListParser(String list, boolean excludeWildcards) throws ParseException {
        if (list == null || list.trim().isEmpty()) {
            return;
        }
        for (String tag : list.split(",", -1)) {
            tag = tag.trim();
            if (!tag.matches("[\\p{Alnum}\\-_.:*]+")) {
                throw new ParseException("bad geo tag \"" + tag + "\" in: " + list);
            }
            if (!(excludeWildcards && tag.contains("*"))) {
                geoTags.add(tag);
            }
        }
    }

    public Set<String> getGeoTags() {
        return Collections.unmodifiableSet(geoTags);
    }
}
