/*
 * Persists plugins stored as the "dashboard" kind in the shared plugin table, adding only a lookup
 * of the property sheet definition filed under the Dashboard group name in the plugin's property
 * sheet group.
 */
package com.torrotix.air.plugin.server;

import com.torrotix.air.plugin.server.ext.ubuild.PropertyGroupType;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;

@Entity
@DiscriminatorValue("dashboard")
public class DashboardPlugin extends Plugin {

    private static final long serialVersionUID = 1L;

    /**
     * Called by reflection.
     */
    protected DashboardPlugin() {
        super();
    }

    protected DashboardPlugin(String pluginID, String name, Long pluginVersion) {
        super(pluginID, name, pluginVersion);
    }

    public PropSheetDef getDashboardPropSheetDef() {
        return getPropSheetGroup().getPropSheetDef(PropertyGroupType.Dashboard.name());
    }
}
