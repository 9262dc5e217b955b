package com.torrotix.air.plugin.runtime;

/**
 * Replaces the ${...} property references in a string.
 */
public interface PropertyResolver {
    String resolve(String in);
}
