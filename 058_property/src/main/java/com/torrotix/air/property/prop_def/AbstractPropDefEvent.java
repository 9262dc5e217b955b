/*
 * Event base carrying a property definition's name and a reference to its sheet definition. That
 * reference is a Handle when the sheet definition is versioned and its UUID otherwise. The getters
 * read these values back from the event's strings under the key constants, parse them into a UUID
 * or Handle, and return null when a key has no value.
 */
package com.torrotix.air.property.prop_def;

import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.air.services.event.Event;
import com.torrotix.air.vc.Handle;

import java.util.UUID;

public class AbstractPropDefEvent extends Event {

    private static final long serialVersionUID = 4032008353006418933L;

    protected static final String PROP_SHEET_DEF_ID = "propSheetDefId";

    protected static final String PROP_SHEET_DEF_HANDLE = "propSheetDefHandle";

    protected static final String PROP_DEF_NAME = "propDefName";

    protected String propDefName;
    
    protected UUID propSheetDefId;
    
    protected Handle propSheetDefHandle;

    public AbstractPropDefEvent(PropDef propDef) {
        propDefName = propDef.getName();
        PropSheetDef propSheetDef = propDef.getPropSheetDef();
        // Exactly one of the handle and id fields is set, which tells a listener which lookup to
        // use.
        if(propSheetDef.isVersioned()) {
            propSheetDefHandle = new Handle(propSheetDef);
        }
        else {
            propSheetDefId = propSheetDef.getId();
        }
    }
    
    public UUID getPropSheetDefId() {
        String propSheetDefId = getString(PROP_SHEET_DEF_ID);
        UUID result = null;
        if (propSheetDefId != null) {
            result = UUID.fromString(propSheetDefId);
        }
        return result;
    }
    
    public Handle getPropSheetDefHandle() {
        String propSheetDefHandleString = getString(PROP_SHEET_DEF_HANDLE);
        Handle result = null;
        if (propSheetDefHandleString != null) {
            result = new Handle(propSheetDefHandleString);
        }
        return result;
    }
    
    public String getPropDefName() {
        return getString(PROP_DEF_NAME);
    }
}
