package com.torrotix.air.property.prop_sheet_group;

import com.torrotix.air.vc.Handle;

import java.util.List;
import java.util.UUID;

/**
 * Creates, finds and deletes PropSheetGroups in either mode. Obtain the instance through
 * PropSheetGroupFactoryRegistry.getFactory().
 */
public interface PropSheetGroupFactory {

    /**
     * @return a new, persistent PropSheetGroup
     */
    PropSheetGroup createPropSheetGroup();
    
    /**
     * Creates a new, versioned PropSheetGroup at the location specified by path
     * 
     * @param path should be a relative wildcard path
     * @return a new, versioned PropSheetGroup
     */
    PropSheetGroup createVersionedPropSheetGroup(String path);
    
    /** 
     * @return PropSheetGroup corresponding to id
     */
    PropSheetGroup getPropSheetGroupForId(UUID id);
    
    /** 
     * @return PropSheetGroup corresponding to handle
     */
    PropSheetGroup getPropSheetGroupForHandle(Handle handle);
    
    /**
     * Returns a list of the latest versions of the PropSheetGroups that are
     * located with their paths.
     * 
     * @param paths - the relative wildcard paths
     * @param skipVersionCount - if true, version counts of the latest entities is not retrieved
     * @return Returns a list of the latest versions of the PropSheetGroups
     *         that are located with their paths.
     */
    List<PropSheetGroup> getPropSheetGroupsForPaths(List<String> paths, boolean skipVersionCount);

    /**
     * @param propSheetGroup the PropSheetGroup to delete
     */
    void deletePropSheetGroup(PropSheetGroup propSheetGroup);

}
