package com.torrotix.air.property.prop_sheet;

/**
 * Turns a string reference into the prop sheet it names.
 */
public interface PropSheetResolver {

    /**
     * Resolve a prop sheet from a reference.
     * @param propSheetRef - String
     * @return property sheet
     */
    public abstract PropSheet resolveReference(String propSheetRef);
}
