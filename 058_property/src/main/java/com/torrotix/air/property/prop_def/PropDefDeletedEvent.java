/*
 * Signals that a property definition was removed. The constructor builds a JSON payload holding
 * only the definition's sheet-def id, handle and name, and passes it to setProperties.
 */
package com.torrotix.air.property.prop_def;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class PropDefDeletedEvent extends AbstractPropDefEvent {

    private static final long serialVersionUID = -3032502124839143573L;
    
    public PropDefDeletedEvent(PropDef propDef) {
        super(propDef);
        
        setProperties(createJson());
    }
    
    private JSONObject createJson() {
        JSONObject result = new JSONObject();
        try {
            result.put("propSheetDefId", propSheetDefId);
            result.put("propSheetDefHandle", propSheetDefHandle);
            result.put("propDefName", propDefName);
            return result;
        } 
        catch (JSONException e) {
            // The checked JSONException is wrapped so construction fails unchecked.
            throw new RuntimeException("Error creating event JSON", e);
        }
    }
}
