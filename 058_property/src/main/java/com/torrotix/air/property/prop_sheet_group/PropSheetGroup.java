/*
 * Keeps a group's PropSheets and PropSheetDefs in one of two modes, chosen by whether its
 * PersistenceData has a path. Unversioned groups hold their members in Hibernate-mapped sets;
 * versioned groups hold only Handles built from each member's path and resolve them through the
 * factory registries when the set getters are called. Every add, remove and lookup first calls
 * isVersioned to pick which set it touches, and keeps the member's back-reference to this group
 * and the optional cached sets in step. Changes mark the PersistenceData dirty.
 */
package com.torrotix.air.property.prop_sheet_group;

import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_sheet.PropSheetFactoryRegistry;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.air.property.prop_sheet_def.PropSheetDefFactoryRegistry;
import com.torrotix.air.vc.Handle;
import com.torrotix.air.vc.PersistenceData;
import com.torrotix.air.vc.Persistent;
import com.torrotix.persistence.IDGenerator;
import com.torrotix.persistence.hibernate.AbstractEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.apache.commons.lang.ObjectUtils;
import org.apache.log4j.Logger;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.CascadeType;
import org.hibernate.annotations.Type;

/**
 * Instances are kept in the read-write second-level cache region "propSheetsCache", which is
 * shared by name with any other entity mapped to that region.
 */
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE, region = "propSheetsCache")
@Entity
@Table(name="ps_prop_sheet_group")
public class PropSheetGroup extends AbstractEntity<UUID> implements Persistent, IPropSheetGroup {
    
    /**
     * Serial version ID
     */
    private static final long serialVersionUID = -6676786342302221908L;
    
    /**
     * Used only by the two set getters to report Handles that could not be resolved.
     */
    private static final Logger log = Logger.getLogger(PropSheetGroup.class);
    
    /**
     * Not mapped by Hibernate. Its path decides isVersioned, and its dirty flag records changes
     * made through this class.
     */
    @Transient
    private PersistenceData persistenceData = new PersistenceData(this, true);
    
    /**
     * Assigned when the object is constructed, so a new group has an id before it is saved;
     * PropSheetGroupVCHelper.toObject overwrites it with the stored id.
     */
    @Id
    @Column(name = "id")
    @Type(type = "uuid-char")
    UUID id = IDGenerator.createID();

    /**
     * The owning side is the child's propSheetGroup field, so the group link is written from the
     * PropSheet's side. That is why addPropSheet also calls setPropSheetGroup. Saves, updates and
     * deletes cascade to the sheets, and a sheet dropped from this set is deleted as an orphan.
     */
    @OneToMany(mappedBy = "propSheetGroup", orphanRemoval = true)
    @Cascade({CascadeType.SAVE_UPDATE, CascadeType.DELETE})
    private Set<PropSheet> propSheets = new HashSet<>();
    
    // Cached handles - not normally used/assigned, only for versioned mode
    @Transient
    Set<Handle> propSheetHandles = new HashSet<>();
    
    /**
     * Stays null until PropSheetGroupFactoryImpl.getPropSheetGroupsForPaths assigns it. Adds and
     * removes update it only when it is non-null. It is skipped both by Hibernate and by Java
     * serialization.
     */
    @Transient
    transient Set<PropSheet> cachedPropSheets;

    
    /**
     * Mapped like propSheets: the PropSheetDef side owns the link, and orphans and cascades are
     * handled the same way.
     */
    @OneToMany(mappedBy = "propSheetGroup", orphanRemoval = true)
    @Cascade({CascadeType.SAVE_UPDATE, CascadeType.DELETE})
    private Set<PropSheetDef> propSheetDefs = new HashSet<>();
    
    // Cached handles - not normally used/assigned, only for versioned mode
    @Transient
    Set<Handle> propSheetDefHandles = new HashSet<>();
    
    /**
     * Filled in the same way as cachedPropSheets, by the batch load in PropSheetGroupFactoryImpl.
     */
    @Transient
    transient Set<PropSheetDef> cachedPropSheetDefs;

    @Override
    public UUID getId() {
        return id;
    }
    
    /* (non-Javadoc)
     * @see com.torrotix.air.property.prop_sheet_group.IPropSheetGroup#getPropSheetSet()
     */
    @Override
    public Set<PropSheet> getPropSheetSet() {
        // The mapped set takes precedence. Handles are consulted only when it is empty, so a group
        // is expected to use just one of the two.
        Set<PropSheet> result = null;
        if (!propSheets.isEmpty()) {
            // This returns a read-only view of the live mapped set, not a copy, so later adds and
            // removes show through it.
            result = propSheets;
        }
        else if (!propSheetHandles.isEmpty()) {
            // A new set is built on every call, so each resolve goes back to the factory. Handles
            // that fail to resolve are logged and left out, which can make the result smaller than
            // propSheetHandles.
            result = new HashSet<PropSheet>();
            PropSheet propSheet = null;
            for (Handle propSheetHandle : propSheetHandles) {
                propSheet = PropSheetFactoryRegistry.getFactory().getPropSheetForHandle(propSheetHandle);
                if (propSheet != null) {
                    result.add(propSheet);
                }
                else {
                    log.error("Could not restore PropSheet for PropSheetGroup by handle " + propSheetHandle);
                    
                    if (log.isDebugEnabled()) {
                        // The stack trace of a throwaway Exception shows which caller asked for
                        // the set.
                        log.debug("Current stack: ", new Exception());
                    }
                }
            }
        }
        else {
            result = new HashSet<PropSheet>();
        }
        return Collections.unmodifiableSet(result);
    }
    
    /* (non-Javadoc)
     * @see com.torrotix.air.property.prop_sheet_group.IPropSheetGroup#addPropSheet(com.torrotix.air.property.prop_sheet.PropSheet)
     */
    @Override
    public void addPropSheet(PropSheet propSheet) {
        boolean added = false;
        // The group and the sheet must have the same mode. A mismatch in either direction throws
        // before any state changes.
        if (isVersioned()) {
            if (propSheet.isVersioned()) {
                // The handle is built from the sheet's path with version -1. Every remove method
                // builds its handle the same way, so the one it builds matches the one stored
                // here.
                Handle propSheetHandle = new Handle(propSheet.getPersistenceData().getPath(), Integer.valueOf(-1));
                added = propSheetHandles.add(propSheetHandle);
            }
            else {
                throw new IllegalArgumentException("Cannot add unversioned PropSheets to "
                        + "a versioned PropSheetGroup");
            }
        }
        else {
            if (propSheet.isVersioned()) {
                throw new IllegalArgumentException("Cannot add versioned PropSheets to "
                        + "an unversioned PropSheetGroup");
            }
            added = propSheets.add(propSheet);
        }
        
        // ObjectUtils.equals treats null as a value, so a sheet with no group gets this group. The
        // setter is skipped when the link is already this group.
        if (!ObjectUtils.equals(this, propSheet.getPropSheetGroup())) {
            propSheet.setPropSheetGroup(this);
        }
        
        // Add to a non-null cache
        if (cachedPropSheets != null) {
            cachedPropSheets.add(propSheet);
        }
        
        // Adding a sheet that is already present leaves the group clean.
        if (added) {
            persistenceData.setDirty(true);
        }
    }
    
    /* (non-Javadoc)
     * @see com.torrotix.air.property.prop_sheet_group.IPropSheetGroup#getPropSheet(java.lang.String)
     */
    @Override
    public PropSheet getPropSheet(String name) {
        PropSheet result = null;
        if (name != null) {
            // Sheets that share the name but were found after the first match are collected here.
            // They are removed only after the loop ends, because getPropSheetSet can be a view of
            // propSheets and removing inside the loop would change the set being iterated.
            List<PropSheet> toRemove = new ArrayList<>();
            for (PropSheet propSheet : getPropSheetSet()) {
                if (name.equals(propSheet.getName())) {
                    if (result == null) {
                        // The first match in HashSet iteration order is the one returned; that
                        // order is not stable between runs.
                        result = propSheet;
                    }
                    else {
                        toRemove.add(propSheet);
                    }
                }
            }
            for (PropSheet propSheet : toRemove) {
                // A lookup by name therefore changes the group when duplicates exist. For example,
                // two sheets named "x" leave one behind, the other has its group link cleared, and
                // the group is marked dirty.
                removePropSheet(propSheet);
            }
        }
        else {
            throw new UnsupportedOperationException("Cannot get a PropSheet by a null name");
        }
        
        return result;
    }
    
    /* (non-Javadoc)
     * @see com.torrotix.air.property.prop_sheet_group.IPropSheetGroup#getPropSheet(com.torrotix.air.property.prop_sheet_def.PropSheetDef)
     */
    @Override
    public PropSheet getPropSheet(PropSheetDef propSheetDef) {
        PropSheet result = null;
        // Matches by PropSheetDef.equals and returns the first hit. Unlike the lookup by name, it
        // does not remove duplicates.
        if (propSheetDef != null) {
            for (PropSheet propSheet : getPropSheetSet()) {
                if (propSheetDef.equals(propSheet.getPropSheetDef())) {
                    result = propSheet;
                    break;
                }
            }
        }
        else {
            throw new UnsupportedOperationException("Cannot get a PropSheet by a null propSheetDef");
        }
        
        return result;
    }
    
    /* (non-Javadoc)
     * @see com.torrotix.air.property.prop_sheet_group.IPropSheetGroup#removePropSheet(java.lang.String)
     */
    @Override
    public void removePropSheet(String name) {
        // The lookup may already have removed duplicates of this name, as getPropSheet(String)
        // describes.
        PropSheet propSheet = getPropSheet(name);
        if (propSheet != null) {
            if (cachedPropSheets != null) {
                cachedPropSheets.remove(propSheet);
            }
            // Runs in both modes. Unlike removePropSheet(PropSheet), this path does not clear the
            // sheet's group link.
            propSheets.remove(propSheet);
            
            
            if (isVersioned()) {
                Handle propSheetHandle = new Handle(propSheet.getPersistenceData().getPath(), Integer.valueOf(-1));
                propSheetHandles.remove(propSheetHandle);
            }
        }
        // The group is marked dirty even when no sheet of this name was found.
        persistenceData.setDirty(true);
    }
    
    /* (non-Javadoc)
     * @see com.torrotix.air.property.prop_sheet_group.IPropSheetGroup#removePropSheet(com.torrotix.air.property.prop_sheet_def.PropSheetDef)
     */
    @Override
    public void removePropSheet(PropSheetDef propSheetDef) {
        PropSheet propSheet = getPropSheet(propSheetDef);
        if (propSheet != null) {
            if (cachedPropSheets != null) {
                cachedPropSheets.remove(propSheet);
            }
            propSheets.remove(propSheet);
            
            if (isVersioned()) {
                Handle propSheetHandle = new Handle(propSheet.getPersistenceData().getPath(), Integer.valueOf(-1));
                propSheetHandles.remove(propSheetHandle);
            }
        }
        persistenceData.setDirty(true);
    }
    
    /* (non-Javadoc)
     * @see com.torrotix.air.property.prop_sheet_group.IPropSheetGroup#removePropSheet(com.torrotix.air.property.prop_sheet.PropSheet)
     */
    @Override
    public void removePropSheet(PropSheet propSheet) {
        // Only the collection belonging to the current mode is changed. The member's group link is
        // then cleared.
        if (isVersioned()) {
            Handle propSheetHandle = new Handle(propSheet.getPersistenceData().getPath(), Integer.valueOf(-1));
            propSheetHandles.remove(propSheetHandle);
        }
        else {
            propSheets.remove(propSheet);
        }
        propSheet.setPropSheetGroup(null);
        if (cachedPropSheets != null) {
            cachedPropSheets.remove(propSheet);
        }
        persistenceData.setDirty(true);
    }
    
    /* (non-Javadoc)
     * @see com.torrotix.air.property.prop_sheet_group.IPropSheetGroup#getPropSheetDefSet()
     */
    @Override
    public Set<PropSheetDef> getPropSheetDefSet() {
        Set<PropSheetDef> result = null;
        if (!propSheetDefs.isEmpty()) {
            // As in getPropSheetSet, the mapped set wins. Handles are resolved through the
            // PropSheetDef factory only when that set is empty.
            result = propSheetDefs;
        }
        else if (!propSheetDefHandles.isEmpty()) {
            result = new HashSet<PropSheetDef>();
            PropSheetDef propSheetDef = null;
            for (Handle propSheetDefHandle : propSheetDefHandles) {
                propSheetDef = PropSheetDefFactoryRegistry.getFactory().getPropSheetDefForHandle(propSheetDefHandle);
                if (propSheetDef != null) {
                    result.add(propSheetDef);
                }
                else {
                    log.error("Could not restore PropSheetDef for PropSheetGroup by handle " + propSheetDefHandle);
                    
                    if (log.isDebugEnabled()) {
                        log.debug("Current stack: ", new Exception());
                    }
                }
            }
        }
        else {
            result = new HashSet<PropSheetDef>();
        }
        return Collections.unmodifiableSet(result);
    }
    
    /* (non-Javadoc)
     * @see com.torrotix.air.property.prop_sheet_group.IPropSheetGroup#addPropSheetDef(com.torrotix.air.property.prop_sheet_def.PropSheetDef)
     */
    @Override
    public void addPropSheetDef(PropSheetDef propSheetDef) {
        // Has the same mode rules and back-link handling as addPropSheet. Unlike addPropSheet, it
        // marks the group dirty even when the def was already present.
        if (isVersioned()) {
            if (propSheetDef.isVersioned()) {
                Handle propSheetDefHandle = new Handle(propSheetDef.getPersistenceData().getPath(), Integer.valueOf(-1));
                propSheetDefHandles.add(propSheetDefHandle);
            }
            else {
                throw new IllegalArgumentException("Cannot add unversioned PropSheetDefs to "
                        + "a versioned PropSheetGroup");
            }
        }
        else {
            if (propSheetDef.isVersioned()) {
                throw new IllegalArgumentException("Cannot add versioned PropSheetDefs to "
                        + "an unversioned PropSheetGroup");
            }
            propSheetDefs.add(propSheetDef);
        }
        
        if (!ObjectUtils.equals(this, propSheetDef.getPropSheetGroup())) {
            propSheetDef.setPropSheetGroup(this);
        }
        
        // Add to a non-null cache
        if (cachedPropSheetDefs != null) {
            cachedPropSheetDefs.add(propSheetDef);
        }
        persistenceData.setDirty(true);
    }
    
    /* (non-Javadoc)
     * @see com.torrotix.air.property.prop_sheet_group.IPropSheetGroup#getPropSheetDef(java.lang.String)
     */
    @Override
    public PropSheetDef getPropSheetDef(String name) {
        PropSheetDef result = null;
        if (name != null) {
            List<PropSheetDef> toRemove = new ArrayList<>();
            // Resolves duplicate names the same way as getPropSheet(String): it keeps the first
            // match, then removes and unlinks the rest after the loop.
            for (PropSheetDef propSheetDef : getPropSheetDefSet()) {
                if (name.equals(propSheetDef.getName())) {
                    if (result == null) {
                        result = propSheetDef;
                    }
                    else {
                        toRemove.add(propSheetDef);
                    }
                }
            }
            for (PropSheetDef propSheetDef : toRemove) {
                removePropSheetDef(propSheetDef);
            }
        }
        else {
            throw new UnsupportedOperationException("Cannot get a PropSheetDef by a null name");
        }
        
        return result;
    }
    
    /* (non-Javadoc)
     * @see com.torrotix.air.property.prop_sheet_group.IPropSheetGroup#removePropSheetDef(java.lang.String)
     */
    @Override
    public void removePropSheetDef(String name) {
        PropSheetDef propSheetDef = getPropSheetDef(name);
        if (propSheetDef != null) {
            // Goes through removePropSheetDef(PropSheetDef), so the def's group link is cleared,
            // and the group is marked dirty only when a def was found.
            removePropSheetDef(propSheetDef);
        }
    }
    
    /* (non-Javadoc)
     * @see com.torrotix.air.property.prop_sheet_group.IPropSheetGroup#removePropSheetDef(com.torrotix.air.property.prop_sheet_def.PropSheetDef)
     */
    @Override
    public void removePropSheetDef(PropSheetDef propSheetDef) {
        if (isVersioned()) {
            Handle propSheetDefHandle = new Handle(propSheetDef.getPersistenceData().getPath(), Integer.valueOf(-1));
            propSheetDefHandles.remove(propSheetDefHandle);
        }
        else {
            propSheetDefs.remove(propSheetDef);
        }
        propSheetDef.setPropSheetGroup(null);
        if (cachedPropSheetDefs != null) {
            cachedPropSheetDefs.remove(propSheetDef);
        }
        persistenceData.setDirty(true);
    }
    
    /**
     * Sets the value of the specified inner property.
     * @param name the full name of the inner property
     * @param value the property value
     * @throws IllegalArgumentException the property sheet is unknown
     */
    public void setPropValue(String name, String value) {
        String rawName = null;
        PropSheet propSheet = null;
        // Only the mapped set is searched, so a versioned group that holds only handles finds
        // nothing and throws. When several sheet names are prefixes, the last one visited wins:
        // for "a/b/c" with sheets "a" and "a/b", either sheet may be chosen, with rawName "b/c" or
        // "c".
        for (PropSheet child : propSheets) {
            if (name.startsWith(child.getName() + "/")) {
                // Drops the sheet name and the slash, so "layout/width" on sheet "layout" passes
                // "width" to the sheet.
                rawName = name.substring(child.getName().length() + 1);
                propSheet = child;
            }
        }
        if (propSheet != null) {
            propSheet.setPropValue(rawName, value);
        }
        else {
            throw new IllegalArgumentException("Property sheet not found to set property '" + name + "'.");
        }
    }
    
    /* (non-Javadoc)
     * @see com.torrotix.air.property.prop_sheet_group.IPropSheetGroup#isVersioned()
     */
    @Override
    public boolean isVersioned() {
        // Another possible approach is to verify the Handle lists are nonempty
        return persistenceData.getPath() != null;
    }
    
    /**
     * Returns the live object, so a caller that sets its path switches this group to versioned
     * mode.
     */
    @Override
    public PersistenceData getPersistenceData() {
        return persistenceData;
    }
}
