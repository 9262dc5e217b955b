/*
 * Looks up each given property in a PropertyValueScope and throws a single
 * PropertyValueMissingException naming every property without a value, rather than stopping at the
 * first.
 */
package com.torrotix.air.plugin_command.properties;

import java.util.ArrayList;
import java.util.List;

/**
 * Checks that every required step property has a non-empty value in a scope.
 */
public class RequiredPropertyValidator {

    private final PropertyValueScope scope;

    public RequiredPropertyValidator(PropertyValueScope scope) {
        this.scope = scope;
    }

    public void validate(List<PluginCommandProperty> requiredProperties)
            throws PropertyValueMissingException {
        List<PluginCommandProperty> missing = new ArrayList<PluginCommandProperty>();
        for (PluginCommandProperty property : requiredProperties) {
            // get falls back through parent scopes, so a value set in any ancestor scope satisfies
            // the check.
            String value = scope.get(property.getName());
            // An empty string counts as missing, the same as an absent value: a property set to ""
            // is reported.
            if (value == null || value.length() == 0) {
                missing.add(property);
            }
        }
        // Throws only after the whole list has been checked; an empty input list never throws.
        if (!missing.isEmpty()) {
            throw new PropertyValueMissingException(missing);
        }
    }
}
