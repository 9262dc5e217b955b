package com.torrotix.commons.util.environment;

import java.util.Map;

/**
 * A change to an {@link Environment}: it edits the given copy of the variables.
 */
public interface EnvironmentUpdate {

    void update(Map<String, String> view);
}
