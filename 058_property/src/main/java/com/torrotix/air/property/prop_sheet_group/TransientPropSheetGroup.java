/*
 * Holds PropSheets and PropSheetDefs in two in-memory maps keyed by name, with no persistence,
 * handles or dirty tracking. Every lookup and removal, including those given a sheet or a def,
 * goes by name. Because the maps are keyed by name, names are unique, and adding a second member
 * with the same name replaces the first.
 */
package com.torrotix.air.property.prop_sheet_group;

import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.persistence.IDGenerator;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class TransientPropSheetGroup implements IPropSheetGroup {

    private UUID id = IDGenerator.createID();
    
    /**
     * The key is the name read when the member was added. Renaming a member afterwards leaves it
     * under its old key.
     */
    private Map<String, PropSheet> psMap = new HashMap<>();
    private Map<String, PropSheetDef> psdMap = new HashMap<>();
    
    @Override
    public UUID getId() {
        return id;
    }

    @Override
    public Set<PropSheet> getPropSheetSet() {
        // Returns a read-only copy of the values, so later changes to the map do not show in it.
        return Collections.unmodifiableSet(new HashSet<PropSheet>(psMap.values()));
    }

    @Override
    public void addPropSheet(PropSheet propSheet) {
        String name = propSheet.getName();
        psMap.put(name, propSheet);
    }

    @Override
    public PropSheet getPropSheet(String name) {
        return psMap.get(name);
    }

    @Override
    public PropSheet getPropSheet(PropSheetDef propSheetDef) {
        // Finds the sheet whose name equals the def's name, rather than comparing the sheet's def.
        String psdName = propSheetDef.getName();
        return getPropSheet(psdName);
    }

    @Override
    public void removePropSheet(String name) {
        psMap.remove(name);
    }

    @Override
    public void removePropSheet(PropSheetDef propSheetDef) {
        String psdName = propSheetDef.getName();
        removePropSheet(psdName);
    }

    @Override
    public void removePropSheet(PropSheet propSheet) {
        removePropSheet(propSheet.getName());
    }

    @Override
    public Set<PropSheetDef> getPropSheetDefSet() {
        return Collections.unmodifiableSet(new HashSet<PropSheetDef>(psdMap.values()));
    }

    @Override
    public void addPropSheetDef(PropSheetDef propSheetDef) {
        String name = propSheetDef.getName();
        psdMap.put(name, propSheetDef);
    }

    @Override
    public PropSheetDef getPropSheetDef(String name) {
        return psdMap.get(name);
    }

    @Override
    public void removePropSheetDef(String name) {
        psdMap.remove(name);
    }

    @Override
    public void removePropSheetDef(PropSheetDef propSheetDef) {
        removePropSheetDef(propSheetDef.getName());
    }

    @Override
    public void setPropValue(String name, String value) {
        // A limit of 2 splits only at the first slash: "layout/a/b" gives sheet "layout" and
        // property "a/b". A name with no slash, such as "layout", throws.
        String[] parts = name.split("/", 2);
        if (parts.length < 2) {
            throw new IllegalArgumentException("Property name '" + name
                    + "' does not name a property sheet.");
        }
        String propSheetName = parts[0];
        String propName = parts[1];
        PropSheet ps = psMap.get(propSheetName);
        if (ps != null) {
            ps.setPropValue(propName, value);
        }
        else {
            throw new IllegalArgumentException("Property sheet not found"
                    + " to set property '" + name + "'.");
        }
    }

    /**
     * Always false, so callers that branch on the mode treat this group as unversioned.
     */
    @Override
    public boolean isVersioned() {
        // TransientPropSheetGroups are not versioned
        return false;
    }
}
