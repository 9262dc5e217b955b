/*
 * Event for a newly created property definition that snapshots its secure flag and decrypted
 * default at construction and builds the event's JSON properties from them and from the
 * superclass's sheet-definition id, handle and property name. Listeners read the snapshot through
 * the protected getters, so later edits to the PropDef do not change the event.
 */
package com.torrotix.air.property.prop_def;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class PropDefCreatedEvent extends AbstractPropDefEvent {
    private static final long serialVersionUID = -424404895646245828L;
    private static final String DEFAULT_VALUE = "defaultValue";
    private static final String SECURE = "secure";

    private boolean secure;
    private String defaultvalue;

    public PropDefCreatedEvent(PropDef propDef) {
        super(propDef);
        secure = propDef.isSecure();
        // getDefaultValue decrypts, so a secure default is left out of the event properties, which
        // carry only the secure flag for it.
        defaultvalue = propDef.getDefaultValue();
        
        // Must run after secure and defaultvalue are assigned, because createJson reads both.
        setProperties(createJson());
    }
    private JSONObject createJson() {
        JSONObject result = new JSONObject();
        try {
            result.put("propSheetDefId", propSheetDefId);
            result.put("propSheetDefHandle", propSheetDefHandle);
            result.put("propDefName", propDefName);
            if (!secure) {
                result.put(DEFAULT_VALUE, defaultvalue);
            }
            result.put(SECURE, secure);
        } catch (JSONException e) {
            // The checked JSONException is wrapped so the constructor needs no throws clause.
            throw new RuntimeException("Error creating event JSON", e);
        }
        return result;
    }
    
    protected boolean isSecure() {
        return secure;
    }
    
    protected String getDefaultValue() {
        return defaultvalue;
    }

}
