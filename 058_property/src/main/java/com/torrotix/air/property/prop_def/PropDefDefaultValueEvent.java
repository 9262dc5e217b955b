/*
 * Records a change to a property definition's default value as an event, holding the old and new
 * value and the definition's secure flag. The constructor stores these, then builds a JSON payload
 * with createJson and passes it to setProperties. getOldValue and getNewValue read back from that
 * payload through getString, while isSecure returns the field.
 */
package com.torrotix.air.property.prop_def;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class PropDefDefaultValueEvent extends AbstractPropDefEvent {

    private static final long serialVersionUID = 1161561616L;
    
    private static final String PROP_SHEET_DEF_ID = "propSheetDefId";
    private static final String PROP_SHEET_DEF_HANDLE = "propSheetDefHandle";
    private static final String PROP_DEF_NAME = "propDefName";
    private static final String OLD_VALUE = "oldValue";
    private static final String NEW_VALUE = "newValue";
    private static final String SECURE = "secure";
    
    private String oldValue;
    private String newValue;
    private boolean secure;
    
    public PropDefDefaultValueEvent(PropDef propDef, String oldValue, String newValue) {
        super(propDef);
        this.oldValue = oldValue;
        this.newValue = newValue;
        this.secure = propDef.isSecure();
        
        // This must run after the three assignments above, because createJson reads oldValue,
        // newValue and secure along with the inherited sheet-def id, handle and name.
        setProperties(createJson());
    }

    private JSONObject createJson() {
        JSONObject result = new JSONObject();
        try {
            result.put(PROP_SHEET_DEF_ID, propSheetDefId);
            result.put(PROP_SHEET_DEF_HANDLE, propSheetDefHandle);
            result.put(PROP_DEF_NAME, propDefName);
            result.put(OLD_VALUE, oldValue);
            result.put(NEW_VALUE, newValue);
            result.put(SECURE, secure);
            return result;
        } 
        catch (JSONException e) {
            // JSONException is checked, so it is wrapped to let construction fail unchecked.
            throw new RuntimeException("Error creating event JSON", e);
        }
    }

    public String getOldValue() {
        return getString(OLD_VALUE);
    }

    public String getNewValue() {
        return getString(NEW_VALUE);
    }

    public boolean isSecure() {
        return secure;
    }
}
