/*
 * Pushes a changed default value into the property sheets it affects. handleEvent casts the event
 * and asks the base class's getAffectedPropSheets for the sheets. Each sheet is skipped when
 * isPropDefOverridden reports the property as redefined by that sheet's own definition. Otherwise
 * a sheet takes the new default only when its value is unset or still equals the old default, so
 * values changed by hand are kept.
 */
package com.torrotix.air.property.prop_def;

import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.air.services.event.Event;
import com.torrotix.air.services.event.criteria.Criteria;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class PropDefDefaultValueListener extends AbstractPropDefEventListener {

    @Override
    public Criteria[] getCriteria() {
        return null;
    }

    @Override
    public String[] getEventTypes() {
        List<String> result = new ArrayList<String>();
        result.add(PropDefDefaultValueEvent.class.getCanonicalName());
        return result.toArray(new String[result.size()]);
    }

    @Override
    public void handleEvent(Event event) {
        // The cast relies on getEventTypes listing only PropDefDefaultValueEvent; any other Event
        // delivered here would throw ClassCastException.
        PropDefDefaultValueEvent defaultValueEvent = (PropDefDefaultValueEvent) event;
        updatePropSheets(defaultValueEvent);
    }

    private void updatePropSheets(PropDefDefaultValueEvent defaultValueEvent) {
        Set<PropSheet> propSheets = getAffectedPropSheets(defaultValueEvent);
        for (PropSheet propSheet : propSheets) {
            updatePropSheet(defaultValueEvent, propSheet);
        }
    }
    
    private void updatePropSheet(PropDefDefaultValueEvent defaultValueEvent, PropSheet propSheet) {
        String propName = defaultValueEvent.getPropDefName();
        String oldValue = defaultValueEvent.getOldValue();
        String newValue = defaultValueEvent.getNewValue();
        boolean secure = defaultValueEvent.isSecure();
        PropSheetDef thisPSD = getPropSheetDef(defaultValueEvent);
        PropSheetDef psPSD = propSheet.getPropSheetDef();
        if (isPropDefOverridden(propName, thisPSD, psPSD)) {
            return;
        }
        
        String existingValue = propSheet.getPropValue(propName);
        // For example, with old default "a" and new default "b", a sheet holding "a" or nothing
        // becomes "b", while a sheet holding "c" stays "c".
        if (existingValue == null || existingValue.equals(oldValue)) {
            // either the existing value is not set at all, or it is equal to the old default value
            if (secure) {
                propSheet.setSecurePropValue(propName, newValue);
            } else {
                propSheet.setPropValue(propName, newValue);
            }
        }
    }
}
