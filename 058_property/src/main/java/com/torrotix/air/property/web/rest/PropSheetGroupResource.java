/*
 * Serializes a group of property sheets to JSON and rebuilds a group from exported JSON. The basic
 * view carries identity and version details, while the extended and export views pass each sheet
 * to PropSheetResource. A flat listing names every value as sheet/property. Import walks the
 * exported propSheets array, reuses or creates a sheet for each entry, and hands it to
 * PropSheetResource.importPropSheet before adding it to the group.
 */
package com.torrotix.air.property.web.rest;

import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_sheet.PropSheetFactoryRegistry;
import com.torrotix.air.property.prop_sheet_group.PropSheetGroup;
import com.torrotix.air.property.prop_value.PropValue;
import com.torrotix.commons.webext.util.AbstractResource;
import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.commons.webext.util.JSONUtilities;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.Path;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

@Path("propSheetGroup")
public class PropSheetGroupResource
extends AbstractResource<PropSheetGroup> {
    /**
     * Single shared instance returned by getInstance, so every caller works with the same
     * serializer.
     */
    private static PropSheetGroupResource instance = new PropSheetGroupResource();

    public static PropSheetGroupResource getInstance() {
        return instance;
    }

    @Override
    protected JSONObject getBasicJSON(PropSheetGroup propSheetGroup)
    throws Exception {
        JSONObject result = new JSONObject();
        result.put("id", propSheetGroup.getId());
        
        // Version details come from persistence data only for versioned groups; unversioned ones
        // report only versioned=false.
        if (propSheetGroup.isVersioned()) {
            result.put("path", propSheetGroup.getPersistenceData().getPath());
            result.put("version", propSheetGroup.getPersistenceData().getRelativeVersion());
            result.put("versionCount", propSheetGroup.getPersistenceData().getVersionCount());
            result.put("commit", propSheetGroup.getPersistenceData().getCommit());
            result.put("versioned", true);
        } else {
            result.put("versioned", false);
        }
        
        return result;
    }

    @Override
    protected JSONObject getExtendedJSON(PropSheetGroup propSheetGroup)
    throws Exception {
        JSONObject result = new JSONObject();
        // Each sheet is rendered with the ALL view, so the group's extended form nests full sheet
        // JSON.
        result.put("propSheets", PropSheetResource.getInstance().toJSON(
            propSheetGroup.getPropSheetSet(), JSONOutputType.ALL));
        return result;
    }
    
    @Override
    protected JSONObject getExportJSON(PropSheetGroup group)
    throws Exception {
        JSONObject result = new JSONObject();
        // The EXPORT view of each sheet produces the propSheets array that importPropSheetGroup
        // reads back.
        result.put("propSheets", PropSheetResource.getInstance().toJSON(
                group.getPropSheetSet(), JSONOutputType.EXPORT));
        return result;
    }
    
    public JSONArray getPropertyValueArray(PropSheetGroup propSheetGroup)
    throws Exception {
        JSONArray result = new JSONArray();
        
        for (PropSheet propSheet : propSheetGroup.getPropSheetSet()) {
            for (PropValue propValue : propSheet.getPropValueList()) {
                JSONObject propValueObject = PropValueResource.getInstance()
                        .toJSON(propValue, JSONOutputType.BASIC);
                // Names are qualified with the sheet name, so sheet 'db' with value 'host' gives
                // 'db/host' and the owning sheet stays visible in the flat array.
                propValueObject.put("name", propSheet.getName() + "/" + propValue.getName());
                result.put(propValueObject);
            }
        }
        
        return result;
    }

    @Deprecated
    public void importPropSheetGroup(PropSheetGroup group, JSONObject json,
            boolean isUpgrade) throws Exception {
        // Both legacy overloads ignore the upgrade flag and end in the three-argument import, this
        // one with an empty exclude list.
        importPropSheetGroup(group, json, isUpgrade, new ArrayList<String>());
    }
    
    @Deprecated
    public void importPropSheetGroup(PropSheetGroup group, JSONObject json,
            boolean isUpgrade, List<String> excludes) throws Exception {
        importPropSheetGroup(group, json, excludes);
    }
    
    
    public void importPropSheetGroup(PropSheetGroup group, JSONObject json,
            List<String> excludes) throws Exception {
        JSONArray propSheetJsons = JSONUtilities.getJsonArrayFromJsonObject(json, "propSheets");
        for (int i = 0; i < propSheetJsons.length(); i++) {
            JSONObject sheetJson = propSheetJsons.getJSONObject(i);
            String sheetName = JSONUtilities.getStringFromJsonObject(sheetJson, "name");
            // Sheets without a name are never excluded; named sheets are skipped when their name
            // is in excludes.
            if (sheetName == null || !excludes.contains(sheetName)) {
                PropSheet sheet = null;
                
                if (sheetName != null) {
                    sheet = group.getPropSheet(sheetName);
                }
                // If no sheet of that name exists, or the entry has no name, a new sheet is
                // created, versioned only when the group is versioned.
                if (sheet == null) {
                    if (group.isVersioned()) {
                        sheet = PropSheetFactoryRegistry.getFactory().createVersionedPropSheet(null, group, null);
                    }
                    else {
                        sheet = PropSheetFactoryRegistry.getFactory().createPropSheet(group, null);
                    }
                }
                
                // importPropSheet renames the sheet and replaces its direct values; the sheet is
                // then added to the group whether it was reused or newly created.
                PropSheetResource.getInstance().importPropSheet(sheet, sheetJson);
                group.addPropSheet(sheet);
            }
        }
    }
}
