package com.torrotix.air.property.prop_sheet_group;

import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;

import java.util.Set;
import java.util.UUID;

/**
 * A persistent set of PropSheet objects along with their PropSheetDef
 * objects.
 */
public interface IPropSheetGroup {

    /**
     * The persistence identifier of this PropSheetGroup
     * @return the id
     */
    UUID getId();

    /**
     * Returns an unmodifiable Set of the PropSheets directly contained by this PropSheetGroup
     * @return Set of PropSheets
     */
    Set<PropSheet> getPropSheetSet();

    /**
     * Add a PropSheet that is displayed by this PropSheetGroup
     * @param propSheet the PropSheet to add
     */
    void addPropSheet(PropSheet propSheet);

    /**
     * Given a unique name, find a PropSheet contained by this PropSheetGroup
     * @param name
     * @return PropSheet or null if not found
     */
    PropSheet getPropSheet(String name);

    /**
     * Find a PropSheet contained by this PropSheetGroup given a PropSheetDef
     * @param propSheetDef
     * @return PropSheet or null if not found
     */
    PropSheet getPropSheet(PropSheetDef propSheetDef);

    /**
     * Remove a given PropSheet from this PropSheetGroup
     * @param name the name of the PropSheet to remove
     */
    void removePropSheet(String name);

    /**
     * Remove a given PropSheet using a PropSheetDef contained by this PropSheetGroup
     * @param propSheetDef PropSheetDef used to find the PropSheet to be removed
     */
    void removePropSheet(PropSheetDef propSheetDef);

    /**
     * Remove a given PropSheet from this PropSheetGroup
     * @param propSheet the PropSheet to remove
     */
    void removePropSheet(PropSheet propSheet);

    /**
     * Returns an unmodifiable Set of the PropSheetDefs directly contained by this PropSheetGroup
     * @return Set of PropSheetDefs
     */
    Set<PropSheetDef> getPropSheetDefSet();

    /**
     * Add a PropSheetDef that is displayed by this PropSheetGroup
     * @param propSheetDef the PropSheetDef to add
     */
    void addPropSheetDef(PropSheetDef propSheetDef);

    /**
     * Finds a PropSheetDef given a name
     * @param name
     * @return PropSheetDef or null if unable to find
     */
    PropSheetDef getPropSheetDef(String name);

    /**
     * Remove a given PropSheetDef from this PropSheetGroup
     * @param name the name of the PropSheetDef to remove
     */
    void removePropSheetDef(String name);

    /**
     * Remove a given PropSheetDef from this PropSheetGroup
     * @param propSheetDef the PropSheetDef to remove
     */
    void removePropSheetDef(PropSheetDef propSheetDef);

    /**
     * Sets a property value in the enclosed property sheets.
     * @param fullName - the full name of the property including property sheet.
     * @param value - the new value
     */
    void setPropValue(String fullName, String value);

    /**
     * Indicates whether the PropSheetGroup is versioned or persistent
     */
    boolean isVersioned();

}
