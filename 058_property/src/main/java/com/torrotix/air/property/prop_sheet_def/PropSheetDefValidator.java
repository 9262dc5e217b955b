package com.torrotix.air.property.prop_sheet_def;

import com.torrotix.air.property.prop_def.PropDef;
import com.torrotix.air.property.prop_def.PropDefAllowedValue;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_value.PropValue;
import com.torrotix.commons.util.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PropSheetDefValidator {

    public PropSheetDefValidator() {
    }

    /**
     * Validate a PropSheet.
     * 
     * @param propSheet The PropSheet to validate.
     * @return a Map of error messages, mapping property name to error message
     */
    public Map<String, String> validate(PropSheet propSheet) {
        // Maps property name to one error message. An empty map means the sheet is valid, and so
        // does a sheet with no PropSheetDef.
        Map<String, String> errors = new HashMap<String, String>();
        PropSheetDef propSheetDef = propSheet.getPropSheetDef();

        if (propSheetDef != null) {

            for (PropDef propDef : propSheetDef.getPropDefList()) {
                PropValue propValue = propSheet.getPropValueObject(propDef.getName());
                validate(propDef, propValue, errors);
            }
            
        }
        
        return errors;
    }


    /**
     * Validate a single property value, adding any error message to the given map.
     */
    protected void validate(PropDef propDef, PropValue propValue, Map<String, String> errors) {
        PropDef.PropDefType propType = propDef.getType();
        String name = propDef.getName();
        
        List<String> allowedValues = new ArrayList<String>();
        
        for (PropDefAllowedValue allowedValue : propDef.getAllowedValues()) {
            allowedValues.add(allowedValue.getValue());
        }

        String rawValue = propValue == null ? null : propValue.getValue();
        // Treated as secure only when there is a value, and either the value or the property type
        // is secure.
        boolean secure = rawValue != null && (propValue.isSecure() || PropDef.PropDefType.SECURE.equals(propType));

        List<String> selectedValues = new ArrayList<String>();

        if (propType.isMultiValued()) {
            if (rawValue != null) {
                final String delimiterRegex = ",";
                // Multi-valued input is split on commas, so "a,b" gives ["a","b"]. Trailing empty
                // pieces are dropped by split.
                Collections.addAll(selectedValues, rawValue.split(delimiterRegex));
            }
        }
        else {
            // Single-valued input is checked as one whole value.
            selectedValues.add(rawValue);
        }

        // A null or empty value is checked only for being required; allowed values are not
        // checked.
        if (StringUtil.isEmpty(rawValue)) {
            if (propDef.isRequired()) {
                String label = propDef.getLabel() == null ? name : propDef.getLabel();
                errors.put(name, label +" is required.");
            }
        }
        else if (propType.hasAllowedValues() && !allowedValues.containsAll(selectedValues)) {
            // For non-secure values, the message lists only the selections outside the allowed list,
            // in input order with duplicates merged; secure values are never shown.
            if (!secure) {
                String allowedValuesString = allowedValues.toString();
                
                Set<String> illegalSelections = new LinkedHashSet<String>(); // Use linked set to keep the original order. 
                illegalSelections.addAll(selectedValues);
                illegalSelections.removeAll(allowedValues);
                String illegalSelectionsString = illegalSelections.toString();
                
                errors.put(name, "Provided value '" + illegalSelectionsString + "' is not in the allowed values '" + allowedValuesString + "'.");
            }
            else {
                errors.put(name, "Provided value is not an allowed value.");
            }
        }
    }


}
