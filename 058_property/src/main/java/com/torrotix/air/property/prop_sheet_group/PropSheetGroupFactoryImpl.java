/*
 * Creates, loads and deletes PropSheetGroups by working with the database session for unversioned
 * groups and with the version-control session for versioned ones. Versioned groups are created by
 * giving them a path. Batch loading by paths restores the groups, then fetches every referenced
 * PropSheetDef and PropSheet in one call per type. It then puts the results into each group's
 * cached sets, pairing them by path.
 */
package com.torrotix.air.property.prop_sheet_group;

import com.torrotix.air.property.persistence.AbstractPropertyFactory;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_sheet.PropSheetFactoryRegistry;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.air.property.prop_sheet_def.PropSheetDefFactoryRegistry;
import com.torrotix.air.vc.Handle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class PropSheetGroupFactoryImpl
    extends AbstractPropertyFactory<PropSheetGroup>
    implements PropSheetGroupFactory {

    /* (non-Javadoc)
     * @see com.torrotix.air.property.prop_sheet_group.PropSheetGroupFactory#createPropSheetGroup()
     */
    @Override
    public PropSheetGroup createPropSheetGroup() {
        // The new group has no path, so it is unversioned and its members go into the mapped sets.
        PropSheetGroup result = new PropSheetGroup();
        getDBSession().save(result);
        
        return result;
    }
    
    /* (non-Javadoc)
     * @see com.torrotix.air.property.prop_sheet_group.PropSheetGroupFactory#createVersionedPropSheetGroup(java.lang.String)
     */
    @Override
    public PropSheetGroup createVersionedPropSheetGroup(String path) {
        PropSheetGroup result = new PropSheetGroup();
        // Puts the new id into the path before it is set, so "groups/{id}" becomes "groups/"
        // followed by the UUID. A path without "{id}" is used as given.
        path = path.replace("{id}", result.getId().toString());
        // Setting the path is what makes isVersioned return true for this group.
        result.getPersistenceData().setPath(path);
        getVCSession().saveOrUpdate(result);
        
        return result;
    }
    
    @Override
    public PropSheetGroup getPropSheetGroupForId(UUID id) {
        return getEntityForId(PropSheetGroup.class, id, "PropSheetGroup");
    }
    
    @Override
    public PropSheetGroup getPropSheetGroupForHandle(Handle handle) {
        return restore(handle);
    }

    @Override
    public List<PropSheetGroup> getPropSheetGroupsForPaths(List<String> paths,
            boolean skipVersionCount) {
        // The groups come back with only their handle sets filled, and their members are resolved
        // in bulk below.
        List<PropSheetGroup> groups = restoreLatestWithPaths(paths, skipVersionCount);
        List<String> psPaths = new ArrayList<>();
        Map<String, List<PropSheetGroup>> psPathToPSG = new HashMap<>();
        List<String> psdPaths = new ArrayList<>();
        Map<String, List<PropSheetGroup>> psdPathToPSG = new HashMap<>();
        // Reads the handle fields directly. More than one group may list the same path, so each
        // path maps to a list of groups.
        for (PropSheetGroup psg : groups) {
            for (Handle hand : psg.propSheetDefHandles) {
                String path = hand.getPath();
                psdPaths.add(path);
                // Maps a path to every group that lists it.
                List<PropSheetGroup> psdGroups = psdPathToPSG.get(path);
                if (psdGroups == null) {
                    psdGroups = new ArrayList<>();
                    psdPathToPSG.put(path, psdGroups);
                }
                psdGroups.add(psg);
            }
            
            for (Handle hand : psg.propSheetHandles) {
                String path = hand.getPath();
                psPaths.add(path);
                List<PropSheetGroup> psGroups = psPathToPSG.get(path);
                if (psGroups == null) {
                    psGroups = new ArrayList<>();
                    psPathToPSG.put(path, psGroups);
                }
                psGroups.add(psg);
            }
        }
        
        // One fetch per member type, in place of one resolve per handle when getPropSheetSet or
        // getPropSheetDefSet is called.
        List<PropSheetDef> psds = PropSheetDefFactoryRegistry.getFactory().getPropSheetDefsForPaths(psdPaths, skipVersionCount);
        List<PropSheet> propSheets = PropSheetFactoryRegistry.getFactory().getPropSheetsForPaths(psPaths, skipVersionCount);
        
        Map<PropSheetGroup, Set<PropSheetDef>> psgToPsd = new HashMap<>();
        Map<PropSheetGroup, Set<PropSheet>> psgToPs = new HashMap<>();
        for (PropSheetDef psd : psds) {
            // Each loaded def is paired with its groups through the path it was fetched by, so a
            // def shared by two groups ends up in both groups' sets.
            for (PropSheetGroup psg : psdPathToPSG.get(psd.getPersistenceData().getPath())) {
            Set<PropSheetDef> psdList = psgToPsd.get(psg);
            if (psdList == null) {
                psdList = new HashSet<>();
                psgToPsd.put(psg, psdList);
            }
            
            psdList.add(psd);
            }
        }
        
        for (PropSheet ps : propSheets) {
            for (PropSheetGroup psg : psPathToPSG.get(ps.getPersistenceData().getPath())) {
            Set<PropSheet> psList = psgToPs.get(psg);
            if (psList == null) {
                psList = new HashSet<>();
                psgToPs.put(psg, psList);
            }
            
            psList.add(ps);
            }
        }
        
        // Only groups that received at least one member are given a set. Any other group keeps
        // whatever cached value it had before, which is null for a freshly restored group.
        for (PropSheetGroup psg : psgToPsd.keySet()) {
            psg.cachedPropSheetDefs = psgToPsd.get(psg);
        }
        
        for (PropSheetGroup psg : psgToPs.keySet()) {
            psg.cachedPropSheets = psgToPs.get(psg);
        }
        
        return groups;
    }
    
    @Override
    public void deletePropSheetGroup(PropSheetGroup propSheetGroup) {
        // A versioned group is only flagged as deleted in its PersistenceData. An unversioned
        // group is deleted through the database session, and the mapping then cascades the delete
        // to its sheets and defs.
        if (propSheetGroup.isVersioned()) {
            propSheetGroup.getPersistenceData().setDeleted(true);
        }
        else {
            getDBSession().delete(propSheetGroup);
        }
    }
}
