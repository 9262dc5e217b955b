/*
 * Holds how the server displays one step property: its UI type, label, description, default value
 * and hidden flag. All of these are fixed at construction except the description, which
 * setDescription can replace. apiEquals compares two such extensions by UI type alone, so changes
 * to label, description, default value or visibility never count as an API difference.
 */
package com.torrotix.air.plugin.server.ext.ubuild;

import com.torrotix.air.plugin_command.Extension;

/**
 * The property-ui of a step property: how the server shows it.
 */
public class PluginCommandPropertyUIExtension implements Extension {
    private final PluginCommandPropertyUIType type;
    private final String label;
    /**
     * Not final, unlike the other fields, because setDescription may replace it after
     * construction.
     */
    private String description;
    private final String defaultValue;
    private final boolean hidden;

    public PluginCommandPropertyUIExtension(PluginCommandPropertyUIType type, String label,
            String description, String defaultValue, boolean hidden) {
        this.type = type;
        this.label = label;
        this.description = description;
        this.defaultValue = defaultValue;
        this.hidden = hidden;
    }

    public PluginCommandPropertyUIType getType() {
        return type;
    }

    public String getLabel() {
        return label;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public boolean isHidden() {
        return hidden;
    }

    /**
     * Only the UI type counts for the API, as for PropertyGroupPropertyUI.
     */
    public boolean apiEquals(Extension that) {
        // Any argument that is not a PluginCommandPropertyUIExtension, null included (instanceof
        // is false for null), returns true. Only two property-UI extensions whose types differ
        // under == return false.
        return !(that instanceof PluginCommandPropertyUIExtension)
                || type == ((PluginCommandPropertyUIExtension) that).type;
    }
}
