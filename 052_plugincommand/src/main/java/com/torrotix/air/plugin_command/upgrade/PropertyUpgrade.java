package com.torrotix.air.plugin_command.upgrade;

/**
 * A property renamed (from oldName) or added with a default value in a version migration.
 */
public class PropertyUpgrade {

    private String name;
    private String oldName;
    private String defaultValue;

    public PropertyUpgrade(String name, String oldName, String defaultValue) {
        this.name = name;
        this.oldName = oldName;
        this.defaultValue = defaultValue;
    }

    public String getName() {
        return name;
    }

    public String getOldName() {
        return oldName;
    }

    public String getDefaultValue() {
        return defaultValue;
    }
}
