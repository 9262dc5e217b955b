/*
 * Applies a new property definition's default to the property sheets that the inherited
 * getAffectedPropSheets finds for a PropDefCreatedEvent. For each sheet it skips properties that
 * the inherited override check flags and values that are already set, logging the latter, and
 * otherwise writes the event's default. Secure defaults go through the sheet's secure setter and
 * never reach the log. Only the created-event type is subscribed, with no criteria.
 */
package com.torrotix.air.property.prop_def;

import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.air.services.event.Event;
import com.torrotix.air.services.event.criteria.Criteria;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

public class PropDefCreatedListener
    extends AbstractPropDefEventListener {
    
    static final Logger log = Logger.getLogger(PropDefCreatedListener.class);
    
    public PropDefCreatedListener() {
        super();
    }

    public void handleEvent(Event event) {
        // The cast relies on getEventTypes naming only PropDefCreatedEvent; any other event
        // delivered here would throw ClassCastException.
        PropDefCreatedEvent createdPropEvent = (PropDefCreatedEvent)event;
        updatePropSheets(createdPropEvent);
    }

    @Override
    public Criteria[] getCriteria() {
        return null;
    }

    @Override
    public String[] getEventTypes() {
        List<String> result = new ArrayList<String>();
        
        // The subscription key is the event class's canonical name.
        result.add(PropDefCreatedEvent.class.getCanonicalName());

        return result.toArray(new String[result.size()]);
    }
    
    private void updatePropSheets(PropDefCreatedEvent createdPropEvent) {
        Set<PropSheet> propSheets = getAffectedPropSheets(createdPropEvent);
        for (PropSheet propSheet: propSheets) {
            updatePropSheet(createdPropEvent, propSheet);
        }
    }

    private void updatePropSheet(PropDefCreatedEvent createdPropEvent, PropSheet propSheet) {
        
        String propName = createdPropEvent.getPropDefName();
        
        PropSheetDef thisPSD = getPropSheetDef(createdPropEvent);
        PropSheetDef psPSD   = propSheet.getPropSheetDef();

        // Sheets for which the inherited isPropDefOverridden check returns true keep their own
        // definition of the property and are left untouched.
        if (isPropDefOverridden(propName, thisPSD, psPSD)) {
            return;
        }

        String existingValue = propSheet.getPropValue(propName);
        // Only null or "" count as unset; any other existing value is kept.
        if(existingValue != null && !existingValue.equals("")) {
            // Adding a prop def shouldn't overwrite an existing value.
            // Secure values and the event's default value are kept out of the log.
            String loggedValue = createdPropEvent.isSecure() ? PropDef.SECURE_MASK_VALUE : existingValue;
            // For secure events only the property name is logged in place of the event JSON.
            String loggedEvent = createdPropEvent.isSecure() ? propName : createdPropEvent.getProperties().toString();
            log.error(String.format("Found an unexpected value '%s' when updating '%s' for PropDefCreatedEvent '%s'",
                    loggedValue, propSheet.toString(), loggedEvent));
            return;
        }
        
        // The event's default is already decrypted, so the secure setter receives plaintext and
        // the plain setter is kept for non-secure values.
        if(createdPropEvent.isSecure()) {
            propSheet.setSecurePropValue(propName, createdPropEvent.getDefaultValue());
        }
        else {
            propSheet.setPropValue(propName, createdPropEvent.getDefaultValue());
        }
    }
}
