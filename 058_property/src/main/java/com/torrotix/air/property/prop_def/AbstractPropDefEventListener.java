/*
 * Shared helpers for listeners that react to property definition events. They resolve the event's
 * sheet definition through the registered factory, collect the property sheets built on that
 * definition, and check whether a definition lower in a template chain redeclares the property.
 */
package com.torrotix.air.property.prop_def;

import com.torrotix.air.property.PropertyConfiguration;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_sheet.PropSheetLookup;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.air.property.prop_sheet_def.PropSheetDefFactory;
import com.torrotix.air.property.prop_sheet_def.PropSheetDefFactoryRegistry;
import com.torrotix.air.services.event.EventListener;
import com.torrotix.air.vc.Handle;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public abstract class AbstractPropDefEventListener implements EventListener {

    /**
     * Walks from leafPSD up through getTemplate until ancestorPSD, returning true if any
     * definition on the way declares propName directly, counting the leaf but not the ancestor.
     * For example, with the chain leaf, mid, ancestor, a declaration in mid gives true, while one
     * only in the ancestor gives false.
     */
    protected boolean isPropDefOverridden(String propName, PropSheetDef ancestorPSD, PropSheetDef leafPSD) {
        boolean isOverriden = false;
        boolean done = false;
        PropSheetDef curPSD = leafPSD;
        while (curPSD != null && !done) {
            if (curPSD.equals(ancestorPSD)) {
                done = true;
            }
            else {
                if (curPSD.getDirectPropDef(propName) != null) {
                    isOverriden = true;
                    done = true;
                }
            }
            curPSD = curPSD.getTemplate();
        }

        return isOverriden;
    }
    
    protected Set<PropSheet> getAffectedPropSheets(AbstractPropDefEvent defaultValueEvent) {
        PropSheetDef propSheetDef = getPropSheetDef(defaultValueEvent);
        
        // A set, so a sheet reported both by the definition and by the lookup appears once; a
        // definition that cannot be resolved gives an empty set.
        Set<PropSheet> result = new HashSet<PropSheet>();
        
        if (propSheetDef != null) {
            result.addAll(propSheetDef.getPropSheetList());
            
            PropSheetLookup propSheetLookup = PropertyConfiguration.getInstance().getPropSheetLookup();
            if (propSheetLookup != null) {
                result.addAll(propSheetLookup.getPropSheetsForPropSheetDef(propSheetDef));
            }
        }

        return result;
    }
    
    protected PropSheetDef getPropSheetDef(AbstractPropDefEvent defaultValueEvent) {
        UUID propSheetDefId = defaultValueEvent.getPropSheetDefId();
        Handle propSheetDefHandle = defaultValueEvent.getPropSheetDefHandle();
        
        PropSheetDefFactory factory = PropSheetDefFactoryRegistry.getFactory();
    
        PropSheetDef result;
        // The id takes precedence, and the handle is used only when no id was recorded.
        if (propSheetDefId != null) {
            result = factory.getPropSheetDefForId(propSheetDefId);
        }
        else {
            result = factory.getPropSheetDefForHandle(propSheetDefHandle);
        }
        
        return result;
    }
}
