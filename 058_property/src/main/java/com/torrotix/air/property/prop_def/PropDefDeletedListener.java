/*
 * Removes a deleted property definition's stored value from each affected property sheet.
 * handleEvent casts to PropDefDeletedEvent, and the base class's getAffectedPropSheets lists the
 * sheets. A sheet is left unchanged when isPropDefOverridden reports that the property is defined
 * by that sheet's own definition.
 */
package com.torrotix.air.property.prop_def;

import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.air.services.event.Event;
import com.torrotix.air.services.event.criteria.Criteria;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class PropDefDeletedListener extends AbstractPropDefEventListener {

    @Override
    public Criteria[] getCriteria() {
        return null;
    }

    @Override
    public String[] getEventTypes() {
        List<String> result = new ArrayList<String>();
        result.add(PropDefDeletedEvent.class.getCanonicalName());
        return result.toArray(new String[result.size()]);
    }

    @Override
    public void handleEvent(Event event) {
        // The cast relies on getEventTypes naming only PropDefDeletedEvent; any other event type
        // would throw ClassCastException.
        PropDefDeletedEvent deletePropEvent = (PropDefDeletedEvent) event;
        updatePropSheets(deletePropEvent);
    }
    
    private void updatePropSheets(AbstractPropDefEvent deletePropEvent) {
        Set<PropSheet> propSheets = getAffectedPropSheets(deletePropEvent);
        for (PropSheet propSheet : propSheets) {
            updatePropSheet(deletePropEvent, propSheet);
        }
    }
    
    private void updatePropSheet(AbstractPropDefEvent deletePropEvent, PropSheet propSheet) {
        String propName = deletePropEvent.getPropDefName();
        String existingValue = propSheet.getPropValue(propName);
        PropSheetDef thisPSD = getPropSheetDef(deletePropEvent);
        PropSheetDef psPSD = propSheet.getPropSheetDef();
        if (isPropDefOverridden(propName, thisPSD, psPSD)) {
            return;
        }
        // Only sheets that hold a value for the name are changed, and removal goes through the
        // value object fetched by that same name.
        if (existingValue != null) {
            propSheet.removePropValue(propSheet.getPropValueObject(propName));
        }
    }
}
