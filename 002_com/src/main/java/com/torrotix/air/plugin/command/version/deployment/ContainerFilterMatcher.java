/*
 * Picks the dataset names that match a list of container filter lines. A line wrapped in slashes
 * is a regular expression; any other line must equal a dataset name exactly.
 */
package com.torrotix.air.plugin.command.version.deployment;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public final class ContainerFilterMatcher {

    private ContainerFilterMatcher() {

    }

    private static final String FORWARD_SLASH = "/";

    /**
     * Results follow the order of the filters and may hold a name more than once when several
     * filters match it; within one regex filter, the order is the set's iteration order.
     */
    public static List<String> getFilteredDatasets(String[] containerFilters, Set<String> containerDatasets) {
        List<String> filteredDsNames = new ArrayList<>();
        for (String containerFilterLine : containerFilters) {
            containerFilterLine = containerFilterLine.trim();
            if (isRegEx(containerFilterLine)) {
                String regexPattern = containerFilterLine.substring(1, containerFilterLine.length() - 1);
                for (String dsName : containerDatasets) {
                    if (dsName.matches(regexPattern)) {
                        filteredDsNames.add(dsName);
                    }
                }
            } else {
                if (containerDatasets.contains(containerFilterLine)) {
                    filteredDsNames.add(containerFilterLine);
                }
            }
        }
        return filteredDsNames;
    }

    private static boolean isRegEx(String containerFilterLine) {
        return containerFilterLine.startsWith(FORWARD_SLASH) && containerFilterLine.endsWith(FORWARD_SLASH);
    }
}
