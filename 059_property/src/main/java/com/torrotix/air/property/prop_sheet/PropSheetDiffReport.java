/*
 * Compares two collections of prop sheets by property name and sorts every name into one of three
 * outcomes: present only on the left, present only on the right, or present on both sides with
 * unequal values. All the work happens in the constructor: it fills per-side maps of names to
 * value objects and definitions, then resolves one effective value per name and side and
 * classifies it. The query methods and toJSON only read the resulting maps and lists, so the
 * report is a snapshot and does not track later edits to the sheets.
 */
package com.torrotix.air.property.prop_sheet;

import com.torrotix.air.property.prop_def.PropDef;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.air.property.prop_value.PropValue;
import com.torrotix.air.property.web.rest.PropDefResource;
import com.torrotix.air.property.web.rest.PropValueResource;
import com.torrotix.commons.webext.util.JSONOutputType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

/**
 * This class is used to compare two lists of property sheets. The goal is to generate 
 * a report for any properties that are different.
 */
public class PropSheetDiffReport {

    /**
     * Keyed by prop name across every sheet in the left collection, so a later sheet that has the
     * same name overwrites an earlier one. A value may be null when the name comes from a
     * definition that has no direct value object.
     */
    private Map<String, PropValue> leftProps = new HashMap<String, PropValue>();
    private Map<String, PropDef> leftPropDefs = new HashMap<String, PropDef>();
    
    private Map<String, PropValue> rightProps = new HashMap<String, PropValue>();
    private Map<String, PropDef> rightPropDefs = new HashMap<String, PropDef>();
    
    /**
     * Each of these three lists is built in alphabetical order because it is filled while walking
     * the sorted allNames.
     */
    private List<String> newInLeft = new ArrayList<String>();
    private List<String> newInRight = new ArrayList<String>();
    private List<String> differentValues = new ArrayList<String>();
    
    /**
     * Sorted union of the names from both sides; toJSON emits one entry per name in this order.
     */
    private List<String> allNames = new ArrayList<String>();

    public PropSheetDiffReport(Collection<PropSheet> left, Collection<PropSheet> right) {
        
        // Add all PropValues for first set.
        for (PropSheet propSheet : left) {
            if (propSheet != null) {
                PropSheetDef propSheetDef = propSheet.getPropSheetDef();
                if (propSheetDef != null) {
                    // With a definition, the sheet's defined props decide which names appear;
                    // getPropValueObject only searches the sheet's own values, so this stores null
                    // where the value is inherited or unset.
                    for (PropDef propDef : propSheetDef.getPropDefList()) {
                        // Create an property entry for this property name.
                        String propName = propDef.getName();
                        leftPropDefs.put(propName, propDef);
                        leftProps.put(propName, propSheet.getPropValueObject(propName));
                    }
                }
                else {
                    // Without a definition, the value list includes template-inherited values, and
                    // the name is paired with a null definition so that every name has a key in
                    // both maps.
                    for (PropValue propValue : propSheet.getPropValueList()) {
                        // Create an property entry for this property name.
                        String propName = propValue.getName();
                        leftProps.put(propName, propValue);
                        leftPropDefs.put(propName, null);
                    }
                }
            }
        }
        
        // Add all of the matching values from the second set.
        for (PropSheet propSheet : right) {
            if (propSheet != null) {
                PropSheetDef propSheetDef = propSheet.getPropSheetDef();
                if (propSheetDef != null) {
                    for (PropDef propDef : propSheetDef.getPropDefList()) {
                        // Create an property entry for this property name.
                        String propName = propDef.getName();
                        rightPropDefs.put(propName, propDef);
                        rightProps.put(propName, propSheet.getPropValueObject(propName));
                    }
                }
                else {
                    for (PropValue propValue : propSheet.getPropValueList()) {
                        // Create an property entry for this property name.
                        String propName = propValue.getName();
                        rightProps.put(propName, propValue);
                        rightPropDefs.put(propName, null);
                    }
                }
            }
        }
        
        // Find properties that are different.
        Set<String> allKeys = new HashSet<String>();
        allKeys.addAll(leftProps.keySet());
        allKeys.addAll(rightProps.keySet());
        allKeys.addAll(leftPropDefs.keySet());
        allKeys.addAll(rightPropDefs.keySet());
        allNames.addAll(allKeys);
        Collections.sort(allNames);
        for (String name : allNames) {
            // The effective value is the stored value when there is a value object, otherwise the
            // definition's default, otherwise null.
            String leftValue = null;
            if (leftProps.get(name) != null) {
                leftValue = leftProps.get(name).getValue();
            }
            else if (leftPropDefs.get(name) != null) {
                leftValue = leftPropDefs.get(name).getDefaultValue();
            }
            String rightValue = null;
            if (rightProps.get(name) != null) {
                rightValue = rightProps.get(name).getValue();
            }
            else if (rightPropDefs.get(name) != null) {
                rightValue = rightPropDefs.get(name).getDefaultValue();
            }
            
            // Right is checked before left, so any name whose right value resolves to null lands
            // in newInLeft. For example, left "a" and right null gives newInLeft, left null and
            // right "b" gives newInRight, and "x" against "y" gives differentValues.
            if (rightValue == null) {
                newInLeft.add(name);
            }
            else if (leftValue == null) {
                newInRight.add(name);
            }
            else if (!StringUtils.equals(leftValue, rightValue)) {
                differentValues.add(name);
            }
        }
        
        Collections.sort(newInLeft);
        Collections.sort(newInRight);
        Collections.sort(differentValues);
    }
    
    /**
     * This method tells us whether the properties are the same
     * 
     * @return True if they are the same. False otherwise
     */
    public boolean arePropSheetsEquivalent() {
        // True only when all three lists are empty; two empty collections, or two collections of
        // null sheets, are equivalent.
        boolean result = false;
        if (differentValues.isEmpty() 
                && newInLeft.isEmpty()
                && newInRight.isEmpty()) {
            result = true;
        }
        return result;
    }
    
    /**
     * An entry is null where the left name came from a definition whose effective value is its
     * default rather than a stored value object.
     */
    public List<PropValue> getNewLeftPropValues() {
        List<PropValue> result = new ArrayList<PropValue>();
        for (String key : newInLeft) {
            result.add(leftProps.get(key));
        }
        
        return result;
    }
    
    public List<PropValue> getNewRightPropValues() {
        List<PropValue> result = new ArrayList<PropValue>();
        for (String key : newInRight) {
            result.add(rightProps.get(key));
        }
        
        return result;
    }
    
    public List<String> getDifferentPropValueNames() {
        // A read-only view of the internal list; the constructor is the only code that fills it.
        return Collections.unmodifiableList(differentValues);
    }

    /**
     * Each entry carries both sides' value objects and definitions, any of which may be null. The
     * "different" flag is true when the name falls in any of the three result lists.
     */
    public JSONArray toJSON() throws Exception {
        JSONArray result = new JSONArray();
        
        for (String name : allNames) {
            result.put(new JSONObject()
                .put("name", name)
                .put("leftPropValue", new PropValueResource()
                        .toJSON(leftProps.get(name), new JSONOutputType[0]))
                .put("leftPropDef", new PropDefResource()
                        .toJSON(leftPropDefs.get(name), new JSONOutputType[0]))
                .put("rightPropValue", new PropValueResource()
                        .toJSON(rightProps.get(name), new JSONOutputType[0]))
                .put("rightPropDef", new PropDefResource()
                        .toJSON(rightPropDefs.get(name), new JSONOutputType[0]))
                .put("different",
                        differentValues.contains(name) 
                        || newInRight.contains(name) 
                        || newInLeft.contains(name))
            );
        }
        
        return result;
    }
    
}
