/*
 * Compares two groups of prop sheets by property name and sorts each name into at most one
 * outcome: only on the left, only on the right, def type mismatch, secure flag mismatch, or
 * differing value. The constructor does all the work. It first flattens each side into name-keyed
 * maps of values and defs. It then classifies every name in the sorted union of those names. The
 * accessors, the equivalence checks and toJSON only read the lists the constructor filled, so a
 * report is a fixed snapshot of the sheets as they were when it was built.
 */
package com.torrotix.air.property.prop_sheet;

import com.torrotix.air.property.prop_def.PropDef;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.air.property.prop_value.PropValue;
import com.torrotix.air.property.web.rest.PropDefResource;
import com.torrotix.air.property.web.rest.PropValueResource;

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

public class PropSheetDiffReport {
    /**
     * Per-side lookups keyed by property name; a name may map to null, which stands for a def
     * without a stored value or a value without a def.
     */
    private Map<String, PropValue> leftProps = new HashMap<String, PropValue>();
    private Map<String, PropDef> leftPropDefs = new HashMap<String, PropDef>();
    private Map<String, PropValue> rightProps = new HashMap<String, PropValue>();
    private Map<String, PropDef> rightPropDefs = new HashMap<String, PropDef>();
    /**
     * The if-else chain in the constructor puts each name into at most one of these five lists;
     * names that match on both sides appear in none.
     */
    private List<String> newInLeft=new ArrayList<String>();
    private List<String> newInRight=new ArrayList<String>();
    private List<String> differentValues=new ArrayList<String>();
    private List<String> securityMismatch=new ArrayList<String>();
    private List<String> allNames = new ArrayList<String>();
    private List<String> propDefTypeMismatch=new ArrayList<String>();
    
    /**
     * Null sheets in either collection are skipped. When several sheets on one side share a name,
     * the later sheet's entries replace the earlier ones, because both maps are filled with plain
     * put calls.
     */
    public PropSheetDiffReport(Collection<PropSheet> left, Collection<PropSheet> right) {
        for (PropSheet propSheet : left) {
            if (propSheet != null) {
                PropSheetDef propSheetDef = propSheet.getPropSheetDef();
                if (propSheetDef != null) {
                    for (PropDef propDef : propSheetDef.getPropDefList()) {
                        String name = propDef.getName();
                        leftPropDefs.put(name, propDef);
                        // For a sheet with a def, names come from the def list, so a name defined
                        // there still registers even when the sheet holds no value for it.
                        leftProps.put(name, propSheet.getPropValueObject(name));
                    }
                }
                else {
                    for (PropValue propValue : propSheet.getPropValueList()) {
                        String name = propValue.getName();
                        leftProps.put(name, propValue);
                        // A sheet without a def records an explicit null def, so the name later
                        // counts as a plain value with no type.
                        leftPropDefs.put(name, null);
                    }
                }
            }
        }
        
        for (PropSheet propSheet : right) {
            if (propSheet != null) {
                PropSheetDef propSheetDef = propSheet.getPropSheetDef();
                if (propSheetDef != null) {
                    for (PropDef propDef : propSheetDef.getPropDefList()) {
                        String name = propDef.getName();
                        rightPropDefs.put(name, propDef);
                        rightProps.put(name, propSheet.getPropValueObject(name));
                    }
                }
                else {
                    for (PropValue propValue : propSheet.getPropValueList()) {
                        String name = propValue.getName();
                        rightProps.put(name, propValue);
                        rightPropDefs.put(name, null);
                    }
                }
            }
        }
        
        Set<String> allKeys = new HashSet<String>();
        allKeys.addAll(leftProps.keySet());
        allKeys.addAll(rightProps.keySet());
        allKeys.addAll(leftPropDefs.keySet());
        allKeys.addAll(rightPropDefs.keySet());
        allNames.addAll(allKeys);
        Collections.sort(allNames);
        
        for (String key : allNames) {
            String leftValue = null;
            String leftType = null;
            boolean leftIsPropDef = false;
            boolean leftIsSecure = false;
            // Start from the def's default value and type, then let a stored value override the
            // default; the secure flag comes only from a stored value, so a def alone counts as
            // not secure.
            if (leftPropDefs.get(key) != null) {
                leftValue = leftPropDefs.get(key).getDefaultValue();
                leftType = leftPropDefs.get(key).getTypeName();
                leftIsPropDef = true;
            }
            if (leftProps.get(key) != null) {
                leftValue = leftProps.get(key).getValue();
                leftIsSecure = leftProps.get(key).isSecure();
            }
            
            String rightValue = null;
            String rightType = null;
            boolean rightIsPropDef = false;
            boolean rightIsSecure = false;
            if (rightPropDefs.get(key) != null) {
                rightValue = rightPropDefs.get(key).getDefaultValue();
                rightType = rightPropDefs.get(key).getTypeName();
                rightIsPropDef = true;
            }
            if (rightProps.get(key) != null) {
                rightValue = rightProps.get(key).getValue();
                rightIsSecure = rightProps.get(key).isSecure();
            }
           
            
            // The order of these checks matters. A name absent on one side counts as new on the
            // other even if only that side has a def. A null value is treated the same as an
            // absent name.
            if ((rightValue == null) && (rightIsPropDef==false)) {
                newInLeft.add(key);
            }
            else if ((leftValue == null) && (leftIsPropDef==false)) {
                newInRight.add(key);
            }
            else if ((leftIsPropDef || rightIsPropDef) && !StringUtils.equals(leftType, rightType)) {
            	propDefTypeMismatch.add(key);
            }
            else {
                // Security is checked before the value, so a name whose secure flag and value both
                // differ is reported only once; for example, left 80 marked secure against right
                // 8080 not secure goes to securityMismatch alone.
                if (leftIsSecure != rightIsSecure) {
                    securityMismatch.add(key);
                }
                else if (!StringUtils.equals(leftValue, rightValue)) {
                    differentValues.add(key);
                }
            }
        }

        Collections.sort(newInLeft);
        Collections.sort(newInRight);
        Collections.sort(differentValues);
        Collections.sort(securityMismatch);
        Collections.sort(propDefTypeMismatch);
    }
    
    public boolean doPropDefTypesMatch() {
    	return propDefTypeMismatch.isEmpty();
    }
    
    /**
     * True only when all five outcome lists are empty, which means every name matched in type,
     * secure flag and value.
     */
    public boolean arePropSheetsEquivalent() {
        boolean result = false;
        if (differentValues.isEmpty() && newInLeft.isEmpty() && newInRight.isEmpty() && securityMismatch.isEmpty() && propDefTypeMismatch.isEmpty()) {
            result = true;
        }
        return result;
    }
    
    /**
     * Entries can be null: a name defined on the left without a local value has no left value.
     */
    public List<PropValue> getNewLeftPropValues() {
        List<PropValue> result = new ArrayList<PropValue>();
        for (String key : newInLeft) {
            result.add(leftProps.get(key));
        }
        return result;
    }
    
    /**
     * Right-side counterpart of the method above, in sorted name order; an entry is null when the
     * name came from a right def with no stored value.
     */
    public List<PropValue> getNewRightPropValues() {
        List<PropValue> result = new ArrayList<PropValue>();
        for (String key : newInRight) {
            result.add(rightProps.get(key));
        }
        return result;
    }
    
    /**
     * Read-only view over the sorted names whose types and secure flags agreed but whose values
     * differed.
     */
    public List<String> getDifferentPropValueNames() {
        return Collections.unmodifiableList(differentValues);
    }
    
    public List<String> getSecurityMismatchNames() {
        return Collections.unmodifiableList(securityMismatch);
    }
    
    /**
     * Builds one JSON object per name in sorted name order, pairing each side's value and def; any
     * of the four may be null.
     */
    public JSONArray toJSON() throws Exception {
        JSONArray result = new JSONArray();
        for (String name : allNames) {
            // The errored flag marks only def type mismatches, while different is true for a name
            // in any of the five outcome lists.
            result.put(new JSONObject()
			    .put("name", name)
			    .put("leftPropValue", new PropValueResource().toJSON(leftProps.get(name)))
			    .put("leftPropDef", new PropDefResource().toJSON(leftPropDefs.get(name)))
			    .put("rightPropValue", new PropValueResource().toJSON(rightProps.get(name)))
			    .put("rightPropDef", new PropDefResource().toJSON(rightPropDefs.get(name)))
			    .put("errored", propDefTypeMismatch.contains(name))
			    .put("different", differentValues.contains(name) || 
				    newInRight.contains(name) || 
				    newInLeft.contains(name) || 
				    securityMismatch.contains(name) ||
				    propDefTypeMismatch.contains(name)));
        }
        return result;
    }
}
