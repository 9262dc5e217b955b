/*
 * Holds how the server displays one property-group property. Type, label and hidden are fixed at
 * construction, while description and default value can be replaced through their setters.
 * apiEquals treats two instances as equal when their UI types match.
 */
package com.torrotix.air.plugin.server.ext.ubuild;

/**
 * The property-ui of a property-group property: how the server shows it.
 */
public class PropertyGroupPropertyUI {
    private final PropertyGroupPropertyUIType type;
    private final String label;
    /**
     * description and defaultValue are not final so that their setters can replace them after
     * construction.
     */
    private String description;
    private String defaultValue;
    private final boolean hidden;

    public PropertyGroupPropertyUI(PropertyGroupPropertyUIType type, String label,
            String description, String defaultValue, boolean hidden) {
        this.type = type;
        this.label = label;
        this.description = description;
        this.defaultValue = defaultValue;
        this.hidden = hidden;
    }

    public PropertyGroupPropertyUIType getType() {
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

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public boolean isHidden() {
        return hidden;
    }

    /**
     * Only the UI type counts; label, description, default value and hidden may differ.
     */
    public boolean apiEquals(PropertyGroupPropertyUI that) {
        // A null argument counts as equal, so only a non-null instance whose type differs under ==
        // returns false.
        return that == null || type == that.type;
    }
}
