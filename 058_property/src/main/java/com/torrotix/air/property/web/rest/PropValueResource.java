/*
 * Converts property values to and from JSON for the REST resource at "propValue". The basic view
 * exposes the safe form of the value, the extended view adds only the default-usage flag, and the
 * export view reuses the basic view but carries the raw value, encrypting it when needed.
 * Submitted JSON is copied back onto an existing object field by field.
 */
package com.torrotix.air.property.web.rest;

import com.torrotix.air.property.prop_value.PropValue;
import com.torrotix.commons.util.crypto.CryptStringUtil;
import com.torrotix.commons.webext.util.AbstractResource;
import com.torrotix.commons.webext.util.JSONUtilities;

import javax.ws.rs.Path;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jettison.json.JSONObject;

@Path("propValue")
public class PropValueResource extends AbstractResource<PropValue> {
    /**
     * One shared instance, created when the class loads and returned by getInstance.
     */
    private static PropValueResource instance = new PropValueResource();

    public static PropValueResource getInstance() {
        return instance;
    }
    
    @Override
    protected JSONObject getBasicJSON(PropValue obj) throws Exception {
        JSONObject result = new JSONObject();
        result.put("id", obj.getId());
        result.put("name", obj.getName());
        // Uses the safe form of the value, whereas the export view below takes the raw value.
        result.put("value", obj.getSafeValue());
        result.put("label", obj.getLabel());
        result.put("description", obj.getDescription());
        result.put("secure", obj.isSecure());
        return result;
    }

    @Override
    protected JSONObject getExtendedJSON(PropValue obj) throws Exception {
        JSONObject result = new JSONObject();
        result.put("usingDefault", obj.isUsingDefault());
        return result;
    }

    @Override
    protected JSONObject getExportJSON(PropValue obj) throws Exception {
        JSONObject result = getBasicJSON(obj);

        String value = obj.getRawValue();
        // A secure value is encrypted unless it is already encrypted, so it is never encrypted
        // twice; non-secure values are exported as stored.
        if (obj.isSecure() && !CryptStringUtil.isEncrypted(value)) {
            String encryptedValue = CryptStringUtil.encrypt(value);
            result.put("value", encryptedValue);
        }
        else {
            result.put("value", value);
        }
        // The export keeps every basic field except the id.
        result.remove("id");
        return result;
    }

    @Override
    public void setValuesFromJSON(PropValue obj, JSONObject submittedJson) throws Exception {
        String description = JSONUtilities.getStringFromJsonObject(submittedJson, "description");
        Boolean secure = JSONUtilities.getBooleanFromJsonObject(submittedJson, "secure"); 
        String value = JSONUtilities.getStringFromJsonObject(submittedJson, "value"); 
        // StringUtils.isEmpty is true for both null and "", so a missing value is stored as "" and
        // not null; label gets the same treatment, while description is passed through unchanged.
        if (StringUtils.isEmpty(value)) {
            value = "";
        }
        String label = JSONUtilities.getStringFromJsonObject(submittedJson, "label");
        if (StringUtils.isEmpty(label)) {
            label = "";
        }

        obj.setDescription(description);
        obj.setSecure(secure);
        obj.setValue(value);
        obj.setLabel(label);
    }
}
