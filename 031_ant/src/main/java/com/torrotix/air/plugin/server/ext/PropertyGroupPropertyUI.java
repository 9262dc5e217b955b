package com.torrotix.air.plugin.server.ext;

/**
 * Represents the UI info about a property of a plugin.
 *
 */
public class PropertyGroupPropertyUI {
    private PropertyGroupPropertyUIType type;
    private String label;
    private String description;
    /**
     * The five-argument constructor keeps this "" default. The six-argument one stores whatever it
     * is given, including null.
     */
    private String placeholder = "";
    private String defaultValue;
    private boolean hidden;
    
    /**
     * Creates a new UI definition for a plugin property with an empty placeholder.
     */
    public PropertyGroupPropertyUI(PropertyGroupPropertyUIType type,
            String label, String description,
            String defaultValue, boolean hidden) {
        super();
        this.type = type;
        this.label = label;
        this.description = description;
        this.defaultValue = defaultValue;
        this.hidden = hidden;
    }

    /**
     * Creates a new UI definition for a plugin property.
     */
    public PropertyGroupPropertyUI(PropertyGroupPropertyUIType type,
            String label, String description,
            String placeholder, String defaultValue, boolean hidden) {
        super();
        this.type = type;
        this.label = label;
        this.description = description;
        this.placeholder = placeholder;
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

    public String getPlaceholder() {
        return this.placeholder;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public boolean isHidden() {
        return hidden;
    }
    
    /**
     * Only the UI type counts. Label, description, placeholder, default value and hidden may all
     * differ. A null argument fails the instanceof check and yields true.
     */
    public boolean apiEquals(PropertyGroupPropertyUI that) {
        boolean result = true;
        
        if (that instanceof PropertyGroupPropertyUI) {
            PropertyGroupPropertyUI thatUI = that;
            result = this.type == thatUI.type;
        }
        
        return result;
    }
}
