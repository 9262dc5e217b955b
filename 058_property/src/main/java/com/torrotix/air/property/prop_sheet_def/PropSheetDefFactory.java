package com.torrotix.air.property.prop_sheet_def;

import com.torrotix.air.property.prop_sheet_group.PropSheetGroup;
import com.torrotix.air.vc.Handle;

import java.util.List;
import java.util.UUID;

/**
 * Creates, finds and deletes prop sheet definitions. Obtain the instance through
 * PropSheetDefFactoryRegistry.getFactory().
 */
public interface PropSheetDefFactory {

    /**
     * Creates a named definition in the group. It is versioned when the group is, else stored in
     * the database.
     * @param group - the owning group, or null
     * @param name - the name of the definition, or null
     */
    PropSheetDef createPropSheetDef(PropSheetGroup group, String name);

    /**
     * @return the database definition with this id, or null if not found.
     */
    PropSheetDef getPropSheetDefForId(UUID id);

    /**
     * @return the versioned definition for the handle, or null if not found.
     */
    PropSheetDef getPropSheetDefForHandle(Handle handle);

    /**
     * @return the latest versions of the definitions stored under the paths.
     */
    List<PropSheetDef> getPropSheetDefsForPaths(List<String> paths, boolean skipVersionCount);

    void deletePropSheetDef(PropSheetDef propSheetDef);
}
