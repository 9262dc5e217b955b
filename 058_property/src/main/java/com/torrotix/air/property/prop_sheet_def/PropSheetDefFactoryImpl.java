/*
 * Builds, finds and removes definitions through the version-control and database sessions of
 * AbstractPropertyFactory. Lookups by id go through getEntityForId, and lookups by handle or path
 * go through the versioned restore methods.
 */
package com.torrotix.air.property.prop_sheet_def;

import com.torrotix.air.property.persistence.AbstractPropertyFactory;
import com.torrotix.air.property.prop_sheet_group.PropSheetGroup;
import com.torrotix.air.vc.Handle;

import java.util.List;
import java.util.UUID;

/**
 * Definitions of versioned groups go to the version-control session, all others to the database
 * session.
 */
public class PropSheetDefFactoryImpl
    extends AbstractPropertyFactory<PropSheetDef>
    implements PropSheetDefFactory {

    @Override
    public PropSheetDef createPropSheetDef(PropSheetGroup group, String name) {
        PropSheetDef result = new PropSheetDef();
        result.setName(name);
        // The path is set before the group is told and before the save, because isVersioned
        // depends on it.
        if (group != null && group.isVersioned()) {
            // A group path "/g" gives "/g/propSheetDefs/{id}".
            result.getPersistenceData().setPath(
                    group.getPersistenceData().getPath() + "/propSheetDefs/" + result.getId());
            group.addPropSheetDef(result);
            getVCSession().saveOrUpdate(result);
        }
        else {
            // With no group, the definition is saved to the database without one.
            if (group != null) {
                group.addPropSheetDef(result);
            }
            getDBSession().save(result);
        }
        return result;
    }

    @Override
    public PropSheetDef getPropSheetDefForId(UUID id) {
        PropSheetDef result = null;
        try {
            result = getEntityForId(PropSheetDef.class, id, "PropSheetDef");
        }
        catch (IllegalArgumentException ex) {
            // treated as not found
        }
        return result;
    }

    @Override
    public PropSheetDef getPropSheetDefForHandle(Handle handle) {
        return restore(handle);
    }

    @Override
    public List<PropSheetDef> getPropSheetDefsForPaths(List<String> paths, boolean skipVersionCount) {
        return restoreLatestWithPaths(paths, skipVersionCount);
    }

    @Override
    public void deletePropSheetDef(PropSheetDef propSheetDef) {
        // Versioned definitions are only flagged deleted.
        if (propSheetDef.isVersioned()) {
            propSheetDef.getPersistenceData().setDeleted(true);
        }
        else {
            // Cascade ALL with orphan removal on propDefs and propSheetHandles deletes those rows
            // together with the definition.
            getDBSession().delete(propSheetDef);
        }
    }
}
