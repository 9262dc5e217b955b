package com.torrotix.air.property.prop_sheet;

import com.torrotix.air.property.interceptors.InterceptorRegistryLookup;
import com.torrotix.air.property.persistence.AbstractPropertyFactory;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.air.property.prop_sheet_group.PropSheetGroup;
import com.torrotix.air.vc.Handle;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.hibernate.Criteria;
import org.hibernate.criterion.Restrictions;

/**
 * Builds prop sheets and stores them either in the database session or in the versioned session,
 * and reads them back through the base factory.
 */
public class PropSheetFactoryImpl extends AbstractPropertyFactory<PropSheet> implements PropSheetFactory {
    /**
     * Creates a new prop sheet with a name.
     * @param group - scopes the property
     * @param name - a String name.
     * @return the new prop sheet.
     * @see com.torrotix.air.property.prop_sheet.PropSheetFactory#createPropSheet(PropSheetGroup, java.lang.String)
     */
    public PropSheet createPropSheet(PropSheetGroup group, String name) {
        // Template and def are null, so the name is the only thing applied.
        return createDBPropSheet(group, name, null, null, null);
    }
    
    /**
     * Creates a new prop sheet with a template.
     * @param group - scopes the property
     * @param template - a prop sheet template.
     * @param overrides - optional properties map of overrides.
     * @return the new prop sheet.
     * @see com.torrotix.air.property.prop_sheet.PropSheetFactory#createPropSheet(PropSheetGroup, com.torrotix.air.property.prop_sheet.PropSheet, java.util.Map)
     */
    public PropSheet createPropSheet(PropSheetGroup group, PropSheet template, Map<String, String> overrides) {
        return createDBPropSheet(group, null, template, null, overrides);
    }

    /** 
     * Creates a new prop sheet with a prop sheet definition.
     * @param group - scopes the property
     * @param propSheetDef - a prop sheet definition.
     * @param overrides - optional properties map of overrides
     * @return the new prop sheet.
     * @see com.torrotix.air.property.prop_sheet.PropSheetFactory#createPropSheet(PropSheetGroup, com.torrotix.air.property.prop_sheet_def.PropSheetDef, java.util.Map)
     */
    public PropSheet createPropSheet(PropSheetGroup group, PropSheetDef propSheetDef, Map<String, String> overrides) {
        return createDBPropSheet(group, null, null, propSheetDef, overrides);
    }

    /**
     * Creates a versioned prop sheet with a name.
     * @param path - Path where the object will be persisted within the VC
     * @param group - Prop sheet group to which the property sheet is scoped
     * @param name - a String name.
     * @return the new prop sheet.
     * @see com.torrotix.air.property.prop_sheet.PropSheetFactory#createVersionedPropSheet(String, PropSheetGroup, String)
     */
    public PropSheet createVersionedPropSheet(String path, PropSheetGroup group, String name) {
        return createVersionedPropSheet(path, group, name, null, null, null);
    }
    
    /**
     * Creates a versioned prop sheet with a template.
     * @param path - Path where the object will be persisted within the VC
     * @param group - Prop sheet group to which the property sheet is scoped
     * @param template - a prop sheet template.
     * @param overrides - optional properties map of overrides.
     * @return the new prop sheet.
     * @see com.torrotix.air.property.prop_sheet.PropSheetFactory#createVersionedPropSheet(String, PropSheetGroup, PropSheet, java.util.Map)
     */
    public PropSheet createVersionedPropSheet(String path, PropSheetGroup group, PropSheet template, Map<String, String> overrides) {
        return createVersionedPropSheet(path, group, null, template, null, overrides);
    }

    /** 
     * Creates a versioned prop sheet with a specified definition.
     * @param path - Path where the object will be persisted within the VC
     * @param group - Prop sheet group to which the property sheet is scoped
     * @param propSheetDef - a prop sheet definition.
     * @param overrides - optional properties map of overrides
     * @return the new prop sheet.
     * @see com.torrotix.air.property.prop_sheet.PropSheetFactory#createVersionedPropSheet(String, PropSheetGroup, com.torrotix.air.property.prop_sheet_def.PropSheetDef, java.util.Map)
     */
    public PropSheet createVersionedPropSheet(String path, PropSheetGroup group, PropSheetDef propSheetDef, Map<String, String> overrides) {
        return createVersionedPropSheet(path, group, null, null, propSheetDef, overrides);
    }

    
    /**
     * Non-versioned sheets get no path and are saved straight to the database session.
     */
    private PropSheet createDBPropSheet(PropSheetGroup group, String name, PropSheet template, PropSheetDef propSheetDef, Map<String, String> overrides) {
        PropSheet result = createGenericPropSheet(null, group, name, template, propSheetDef, overrides);
        getDBSession().save(result);
        return result;
    }

    private PropSheet createVersionedPropSheet(String path, PropSheetGroup group, String name, PropSheet template, PropSheetDef propSheetDef, Map<String, String> overrides) {
    	
    	// For a versioned group the caller's path is replaced by one under the group. For example,
    	// a group path "/g" gives "/g/propSheets/{id}".
    	if ((group != null) && (group.isVersioned())) {
            path = group.getPersistenceData().getPath() + "/propSheets/{id}";
    	}
        
        PropSheet result = createGenericPropSheet(path, group, name, template, propSheetDef, overrides);
       
        // saveOrUpdate on the versioned session, not the database session.
        getVCSession().saveOrUpdate(result);
        return result;
    }

    
    /**
     * Shared by both create paths. A null path leaves the persistence path untouched.
     */
    private PropSheet createGenericPropSheet(String path, PropSheetGroup group, String name, PropSheet template, PropSheetDef propSheetDef, Map<String, String> overrides) {
        PropSheet result = new PropSheet();

        if (path != null) {
            // The id exists right after construction, so "{id}" can be filled in here, before the
            // sheet is saved.
            path = path.replace("{id}", result.getId().toString());
            result.getPersistenceData().setPath(path);
        }
        if (group != null) {
            group.addPropSheet(result);
        }
        
        // can only have one of these
        if (template != null) {
            // Only one of template, def and name is applied, in that order of precedence. With a
            // template or def, the name argument is ignored.
            result.setTemplate(template);
        } 
        else if (propSheetDef != null) {
            result.setPropSheetDef(propSheetDef);
            // Defaults from the def are set before overrides, so overrides replace them.
            result.setDefaultPropertiesFromPropSheetDef();
        } 
        else if (name != null) {
            result.setName(name);
        }
        
        // can have either of the above and overrides
        if (overrides != null) {
            // Applied last so override values win over template or def defaults.
            result.setPropValues(overrides);
        }
        
        return result;
    }

    /**
     * Get prop sheet by id.
     * @param id - UUID
     * @return prop sheet for the specified id, or null if not found.
     * @see com.torrotix.air.property.prop_sheet.PropSheetFactory#getPropSheetForId(UUID)
     */
    public PropSheet getPropSheetForId(UUID id) {
        PropSheet result = null;
        try {
            // An IllegalArgumentException from the lookup means not found; any other exception
            // propagates.
            result = getEntityForId(PropSheet.class, id, "PropSheet");
        } catch (IllegalArgumentException ex) {
            // treated as not found
        }
        return result;
    }
    
    @Override
    public PropSheet getPropSheetForHandle(Handle handle) {
        PropSheet result = restore(handle);
        
        if (result != null) {
            // The read check runs only on a found sheet; null is returned without it.
            assertReadAccess(result);
        }
        
        return result; 
    }
    
    @Override
    public PropSheet getPropSheetForHandleNoSecurity(Handle handle) {
        return restore(handle);
    }
    
    public List<PropSheet> getPropSheetsForPropSheetDef(PropSheetDef propSheetDef) {
        Criteria crit = getDBSession().createCriteria(PropSheet.class);
        crit.add(Restrictions.eq("propSheetDef", propSheetDef));
        return crit.list();
    }
    
    @Override
    public List<PropSheet> getPropSheetsForTemplate(PropSheet templatePropSheet) {
        Criteria crit = getDBSession().createCriteria(PropSheet.class);
        // Templates are matched by the stored handle string of the template sheet.
        Handle handle = new Handle(templatePropSheet);
        crit.add(Restrictions.eq("templateHandleString", handle.toString()));
        return crit.list();
    }
    
    @Override
    public List<PropSheet> getPropSheetsForPaths(List<String> paths, boolean skipVersionCount) {
        return restoreLatestWithPaths(paths, skipVersionCount);
    }
    
    public List<PropSheet> getPropSheetsForHandles(List<Handle> handles) {
        return restoreWithHandles(handles, true);
    }
    
    public Map<Handle, PropSheet> restoreWithHandlesIntoMap(Collection<Handle> handles) {
        return restoreWithHandlesIntoMap(handles, true);
    }
    
    @Override
    public void deletePropSheet(PropSheet propSheetOsModel) {
        // versioned prop sheets are only marked as deleted
        if (propSheetOsModel.isVersioned()) {
            // The versioned sheet is only flagged deleted; nothing is removed here.
            propSheetOsModel.getPersistenceData().setDeleted(true);
        }
        else {
            getDBSession().delete(propSheetOsModel);
        }
    }
    
    private void assertReadAccess(PropSheet propSheet) {
        // Access control is left to the registered read interceptors.
        InterceptorRegistryLookup.getInterceptorRegistry().interceptRead(propSheet);
    }
}
