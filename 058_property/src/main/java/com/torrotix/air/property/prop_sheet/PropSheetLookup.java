package com.torrotix.air.property.prop_sheet;

import com.torrotix.air.property.prop_sheet_def.PropSheetDef;

import java.util.Set;

/**
 * Returns a set, so each sheet using the definition appears once.
 */
public interface PropSheetLookup {

    /**
     * Get all prop sheets which use the prop sheet definition.
     * @param propSheetDef - prop sheet definition
     * @return set of propsheets
     */
    public Set<PropSheet> getPropSheetsForPropSheetDef(PropSheetDef propSheetDef);

}
