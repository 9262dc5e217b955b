package com.torrotix.air.plugin.server.ur.ext;

/**
 * A property-group of a release step: a titled set of properties shown together, optionally
 * depending on another property.
 */
public class URPluginCommandGroupProperty {
    private final String name;
    private final String title;
    private final String description;
    private final String depends;
    private final URPropertyGroupUIPropertyType type;

    public URPluginCommandGroupProperty(String name, String title, String description,
            String depends, URPropertyGroupUIPropertyType type) {
        this.name = name;
        this.title = title;
        this.description = description;
        this.depends = depends;
        this.type = type;
    }
}
