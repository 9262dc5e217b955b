/*
 * Persists plugins stored as the "automation" kind in the shared plugin table, adding only a
 * lookup of the property sheet definition filed under the Automation group name in the plugin's
 * property sheet group. Both constructors are protected, so instances come from reflection or
 * same-package code.
 */
package com.torrotix.air.plugin.server;

import com.torrotix.air.plugin.server.ext.ubuild.PropertyGroupType;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;

/**
 * JPA access object for plugin instances.
 */
@Entity
@DiscriminatorValue("automation")
public class AutomationPlugin extends Plugin {

    private static final long serialVersionUID = 1L;

    /**
     * Called by reflection.
     */
    protected AutomationPlugin() {
        super();
    }

    protected AutomationPlugin(String pluginId, String name, Long pluginVersion) {
        super(pluginId, name, pluginVersion);
    }
    
    public PropSheetDef getAutomationPropSheetDef() {
        return getPropSheetGroup().getPropSheetDef(PropertyGroupType.Automation.name());
    }
}
