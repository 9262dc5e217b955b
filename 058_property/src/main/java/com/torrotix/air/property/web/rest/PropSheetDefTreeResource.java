/*
 * Flattens a tree of property sheet definitions into one JSON array of property definitions by
 * walking the tree depth first. Each child's entries are renamed with the child's name as a
 * prefix, so every entry shows the branch it came from.
 */
package com.torrotix.air.property.web.rest;

import com.torrotix.air.property.prop_def.PropDef;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.air.property.prop_sheet_def.PropSheetDefTree;
import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.commons.webext.util.JSONUtilities;

import java.util.List;

import javax.ws.rs.Path;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

@Path("propSheetDefTree")
public class PropSheetDefTreeResource {

    private static PropSheetDefTreeResource instance = new PropSheetDefTreeResource();

    public static PropSheetDefTreeResource getInstance() {
        return instance;
    }

    /**
     * This node's own properties come first, skipping hidden ones and names the node ignores, and
     * are rendered with no output types. Each child's flattened entries follow in child order.
     */
    public JSONArray getFlatPropDefArray(PropSheetDefTree propSheetDefTree) throws Exception {
        JSONArray result = new JSONArray();

        PropSheetDef propSheetDef = propSheetDefTree.getPropSheetDef();
        List<PropSheetDefTree> children = propSheetDefTree.getChildPropSheetDefTreeList();

        if (propSheetDef != null) {
            List<PropDef> propDefList = propSheetDef.getPropDefList();
            for (PropDef propDef : propDefList) {
                // skip if current psd is ignoring, and skip if property is hidden
                if (propSheetDefTree.isIgnoring(propDef.getName()) || propDef.isHidden()) {
                    continue;
                }
                JSONObject propertyJsonObject = PropDefResource.getInstance().toJSON(propDef, new JSONOutputType[0]);
                result.put(propertyJsonObject);
            }
        }

        // Prefixing happens at every level. A property "p" in grandchild "g" under child "c" comes
        // back from g as "g/p" with namePrefix "g", then becomes "c/g/p" with namePrefix "c".
        for (PropSheetDefTree child : children) {
            JSONArray childJsonArray = getFlatPropDefArray(child);
            String childName = child.getName();
            for (int i = 0; i < childJsonArray.length(); i++) {
                JSONObject childProperty = childJsonArray.getJSONObject(i);

                String propertyName = JSONUtilities.getStringFromJsonObject(childProperty, "name");
                childProperty.put("name", childName + "/" + propertyName);
                childProperty.put("namePrefix", childName);
                result.put(childProperty);
            }
        }

        return result;
    }

}
