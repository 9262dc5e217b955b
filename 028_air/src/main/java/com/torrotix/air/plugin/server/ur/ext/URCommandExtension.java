/*
 * Adds to the base command extension a list of property groups, kept in the order they are added,
 * and a displayed flag that starts false.
 */
package com.torrotix.air.plugin.server.ur.ext;

import com.torrotix.air.plugin.server.ext.CommandExtension;
import com.torrotix.air.plugin.server.ext.PluginCommandType;
import com.torrotix.air.plugin.server.ext.ValidationScript;

import java.util.ArrayList;
import java.util.List;

/**
 * The release flavour's step extension: its property groups and whether the step is shown.
 */
public class URCommandExtension extends CommandExtension {
    protected List<URPluginCommandGroupProperty> groupProperties = new ArrayList<URPluginCommandGroupProperty>();
    protected boolean displayed = false;

    public URCommandExtension(PluginCommandType type, ValidationScript validationScript) {
        super(type, validationScript);
    }

    public void addGroupProperty(URPluginCommandGroupProperty groupProperty) {
        groupProperties.add(groupProperty);
    }

    public List<URPluginCommandGroupProperty> getGroupProperties() {
        // The list itself is returned, so a caller's changes to it change this extension.
        return groupProperties;
    }

    public boolean isDisplayed() {
        return displayed;
    }

    public void setDisplayed(boolean displayed) {
        this.displayed = displayed;
    }
}
