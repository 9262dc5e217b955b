package com.torrotix.air.property.prop_sheet;

import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.air.property.prop_sheet_group.PropSheetGroup;
import com.torrotix.air.vc.Handle;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Creates, finds and deletes prop sheets. Each create form comes in a plain and a versioned
 * variant; the versioned one also takes the path where the sheet is persisted. A sheet is made
 * empty with a name, copied from a template, or built from a definition. The template and
 * definition forms take an optional map of overriding values. Lookups by id or handle return null
 * when nothing is found. The list and map lookups return the sheets found for the given paths,
 * handles, template or definition. Deleting takes the sheet itself rather than an id or handle.
 */
public interface PropSheetFactory {

    /*==========  Non-Versioned Create  =========================================*/
    
    /**
     * Create new empty prop sheet.
     * @param owner - Prop sheet owner ui model.
     * @param name - String name of prop sheet to create
     * @return new empty prop sheet
     */
    PropSheet createPropSheet(PropSheetGroup owner, String name);
    
    /**
     * Create new prop sheet with the named overriding properties from the template sheets.
     * @param owner - Prop sheet owner ui model.
     * @param template - prop sheet to copy properties.
     * @param overrides - optional map of overriding properties.
     * @return new prop sheet
     */
    PropSheet createPropSheet(PropSheetGroup owner, PropSheet template, Map<String, String> overrides);
    
    /**
     * @param owner - Prop sheet owner ui model.
     * @param propSheetDef - prop sheet definition
     * @param overrides - optional map of overriding properties.
     * @return new prop sheet
     */
    PropSheet createPropSheet(PropSheetGroup owner, PropSheetDef propSheetDef, Map<String, String> overrides);

    /*==========  Versioned Create  =============================================*/

    /**
     * Create new empty prop sheet.
     * @param path - Path where the object will be persisted within the VC
     * @param owner - Prop sheet owner ui model.
     * @param name - String name of prop sheet to create
     * @return new empty prop sheet
     */
    public PropSheet createVersionedPropSheet(String path, PropSheetGroup owner, String name);
    
    /**
     * Create new prop sheet with the named overriding properties from the template sheets.
     * @param path - Path where the object will be persisted within the VC
     * @param owner - Prop sheet owner ui model.
     * @param template - prop sheet to copy properties.
     * @param overrides - optional map of overriding properties.
     * @return new prop sheet
     */
    public PropSheet createVersionedPropSheet(String path, PropSheetGroup owner, PropSheet template, Map<String, String> overrides);
    
    /**
     * @param path - Path where the object will be persisted within the VC
     * @param owner - Prop sheet owner ui model.
     * @param propSheetDef - prop sheet definition
     * @param overrides - optional map of overriding properties.
     * @return new prop sheet
     */
    public PropSheet createVersionedPropSheet(String path, PropSheetGroup owner, PropSheetDef propSheetDef, Map<String, String> overrides);
    
    /*==========  Get  ==========================================================*/

    /**
     * Get prop sheet by id.
     * @param id - UUID
     * @return prop sheet for the specified id, or null if not found.
     */
    PropSheet getPropSheetForId(UUID id);
    
    /**
     * Get prop sheet by handle
     * @param handle - Handle
     * @return PropSheet for the specified handle, or null if not found.
     */
    PropSheet getPropSheetForHandle(Handle handle);
    
    /**
     * Get prop sheet by handle. Do not check security
     * @param handle - Handle
     * @return PropSheet for the specified handle, or null if not found.
     */
    PropSheet getPropSheetForHandleNoSecurity(Handle handle);
    
    /**
     * Get prop sheets which use the prop sheet definition.
     * @param propSheetDef
     * @return List of prop sheets
     */
    List<PropSheet> getPropSheetsForPropSheetDef(PropSheetDef propSheetDef);
    
    /*==========  Search  =======================================================*/

    /**
     * Find all prop sheets based on the template argument.
     * @param templatePropSheet - prop sheet template to search for
     * @return list of prop sheets
     */
    List<PropSheet> getPropSheetsForTemplate(PropSheet templatePropSheet);
    
    /**
     * Get the prop sheets for paths. If skip version count is true, the version count is not retrieved.
     * @param paths
     * @param skipVersionCount - returns a prop sheet with no version information
     * @return list of prop sheets
     */
    List<PropSheet> getPropSheetsForPaths(List<String> paths, boolean skipVersionCount);
    
    /**
     * Get the prop sheets for handles
     * @param handles
     * @return list of prop sheets
     */
    List<PropSheet> getPropSheetsForHandles(List<Handle> handles);
    
    /**
     * Restore multiple prop sheets by handle, returning them in a map.
     * @param handles
     * @return map of handle to prop sheet
     */
    Map<Handle, PropSheet> restoreWithHandlesIntoMap(Collection<Handle> handles);
    
    /*==========  Delete  =======================================================*/

    /**
     * Delete the prop sheet.
     * @param propSheet - prop sheet to delete.
     */
    void deletePropSheet(PropSheet propSheet);
}
