/*
 * Converts property definitions to and from JSON for a REST resource under "propDef", and imports
 * whole lists of them into a PropSheetDef. Output goes through getPropDefJSON in one of two modes.
 * Display mode adds the id and a resolve URL and masks the HTTP password. Export mode leaves out
 * the id and URL and carries the stored password and the raw default. Input runs through
 * setValuesFromJSON, which copies submitted fields onto an existing PropDef, keeps masked secrets,
 * and pushes a changed default to the sheets still holding the old one. importPropertyDefs calls
 * it once per entry, and the Hibernate flush mode is saved and restored around each such call.
 */
package com.torrotix.air.property.web.rest;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.property.PropertyConfiguration;
import com.torrotix.air.property.prop_def.PropDef;
import com.torrotix.air.property.prop_def.PropDef.PropDefType;
import com.torrotix.air.property.prop_def.PropDefAllowedValue;
import com.torrotix.air.property.prop_def.http.HttpPropInfo;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.commons.webext.util.AbstractResource;
import com.torrotix.commons.webext.util.JSONUtilities;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.Path;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.hibernate.FlushMode;

@Path("propDef")
public class PropDefResource extends AbstractResource<PropDef> {
    /**
     * Placeholder sent in place of a stored HTTP password; when it comes back unchanged in a
     * submit, the stored password, or the default of a secure PropDef, is kept rather than
     * overwritten.
     */
    public static final String SECURE_PROP_OBFUSCATE = "****";

    /**
     * Built eagerly when the class loads; getInstance hands this one object to every caller that
     * asks for it.
     */
    private static PropDefResource instance = new PropDefResource();

    public static PropDefResource getInstance() {
        return instance;
    }

    @Context
    UriInfo uriInfo;

    @Override
    protected JSONObject getBasicJSON(PropDef propDef) throws Exception {
        return getPropDefJSON(propDef, false);
    }

    /**
     * Builds one JSON object for a PropDef; with export false it is the display form, with export
     * true it is the form importPropertyDefs reads back through setValuesFromJSON.
     */
    private JSONObject getPropDefJSON(PropDef propDef, boolean export) throws JSONException {
        JSONObject propertyJsonObject = new JSONObject();
        if(!export) {
            propertyJsonObject.put("id", propDef.getId());
            // Only HTTP-based types get a URL from which allowed values can be resolved; a blank
            // stored URL is replaced by a default path built from the sheet definition and the
            // property name.
            if(propDef.getType().isHttpBased()) {
                PropSheetDef propSheetDef = propDef.getPropSheetDef();
                String propSheetDefParam;
                if (propSheetDef.isVersioned()) {
                    try {
                        // Example: for a versioned sheet whose path is "a/b", slashes become "&"
                        // giving "a&b", URL-encoding turns that into "a%26b", and ".-1" is
                        // appended, so the parameter is "a%26b.-1".
                        propSheetDefParam = URLEncoder.encode(propSheetDef.getPersistenceData().getPath().replace('/', '&'), "UTF-8") + ".-1";
                    } catch (UnsupportedEncodingException e) {
                        throw new RuntimeException(e); // TODO escape
                    }
                }
                else {
                    // Unversioned sheets are addressed by their id, so id 42 gives "42".
                    propSheetDefParam = propSheetDef.getId().toString();
                }

                HttpPropInfo info = propDef.getHttpPropInfo();
                // A null or empty stored URL gives, for property "host" on sheet 42,
                // "property/propSheetDef/42/resolveHttpValues/host".
                if (info.getResolveHttpValuesUrl() == null || info.getResolveHttpValuesUrl().isEmpty()) {                    propertyJsonObject.put("resolveHttpValuesUrl", "property/propSheetDef/" + propSheetDefParam + "/resolveHttpValues/" + propDef.getName());
                }
                else {
                    propertyJsonObject.put("resolveHttpValuesUrl", info.getResolveHttpValuesUrl());
                }
            }
        }
        propertyJsonObject.put("name", propDef.getName());
        propertyJsonObject.put("label", propDef.getLabel());
        propertyJsonObject.put("pattern", propDef.getPattern());
        propertyJsonObject.put("type", propDef.getTypeName());
        if (!export) {
            // Display output reads the default through getSafeDefaultValue, while export carries
            // the raw stored default so an import writes back the same value.
            propertyJsonObject.put("value", propDef.getSafeDefaultValue());
        }
        else {
            propertyJsonObject.put("value", propDef.getRawDefaultValue());
        }
        propertyJsonObject.put("defaultLabel", propDef.getDefaultLabel());
        propertyJsonObject.put("required", propDef.isRequired());
        propertyJsonObject.put("description", propDef.getDescription());
        propertyJsonObject.put("placeholder", propDef.getPlaceholder());
        // Type-dependent fields are written only when a type is set; the allowed-values and HTTP
        // checks are independent here, so one type could add both.
        if (propDef.getType() != null) {
            if (propDef.getType().hasAllowedValues()) {
                List<PropDefAllowedValue> allowedValues = propDef.getAllowedValues();
                JSONArray allowedValueJsonArray = getAllowedValuesJson(allowedValues);
                propertyJsonObject.put("allowedValues", allowedValueJsonArray);
            }
            if(propDef.getType().isHttpBased()) {
                HttpPropInfo info = propDef.getHttpPropInfo();
                propertyJsonObject.put("httpUrl", info.getUrl());
                if (!StringUtil.isEmpty(info.getUsername())) {
                    propertyJsonObject.put("httpUsername", info.getUsername());
                }
                // A non-empty password is always shown as the mask; only export adds the stored
                // value under httpEncryptedPassword, which setValuesFromJSON reads back when it
                // receives the mask. An empty password adds neither key.
                if (!StringUtil.isEmpty(info.getPassword())) {
                    propertyJsonObject.put("httpPassword", SECURE_PROP_OBFUSCATE);
                    if (export) {
                        propertyJsonObject.put("httpEncryptedPassword", info.getPassword());
                    }
                }
                propertyJsonObject.put("httpFormat", info.getFormatName());
                propertyJsonObject.put("httpBasePath", info.getBasePath());
                propertyJsonObject.put("httpValuePath", info.getValuePath());
                propertyJsonObject.put("httpLabelPath", info.getLabelPath());
            }
        }

        return propertyJsonObject;
    }

    /**
     * Maps one allowed value to the "label" and "value" keys, the same keys setValuesFromJSON
     * reads for each allowedValues entry.
     */
    public JSONObject getAllowedValueJson(PropDefAllowedValue allowedValue) throws JSONException {

        JSONObject allowedValueJsonObject = new JSONObject();
        allowedValueJsonObject.put("label", allowedValue.getLabel());
        allowedValueJsonObject.put("value", allowedValue.getValue());
        return allowedValueJsonObject;
    }


    /**
     * Keeps list order; an empty list gives an empty array.
     */
    public JSONArray getAllowedValuesJson(List<PropDefAllowedValue> allowedValues) throws JSONException {

        JSONArray allowedValueJsonArray = new JSONArray();
        for (PropDefAllowedValue allowedValue:allowedValues) {
            allowedValueJsonArray.put(getAllowedValueJson(allowedValue));
        }
        return allowedValueJsonArray;
    }

    @Override
    protected JSONObject getExportJSON(PropDef propDef) throws Exception {
        return getPropDefJSON(propDef, true);
    }

    /**
     * Overwrites the PropDef's fields from submittedJson. The PropDef must already belong to a
     * PropSheetDef, and "type" must name a PropDefType constant.
     */
    public void setValuesFromJSON(PropDef propDef, JSONObject submittedJson) throws JSONException {
        // The current mode is saved so finally can restore it; COMMIT stops Hibernate from
        // auto-flushing the half-updated PropDef when the sheet list is loaded later, and the
        // flush before the switch writes any changes already pending.
        FlushMode currentMode = getFlushMode();
        try {
            setFlushMode(FlushMode.COMMIT);
            flush();
            PropSheetDef propSheetDef = propDef.getPropSheetDef();
            if(propSheetDef == null) {
                throw new IllegalArgumentException("Must set a PropSheetDef on a PropDef before passing it to this method.");
            }
            String label = JSONUtilities.getStringFromJsonObject(submittedJson, "label");
            String pattern = JSONUtilities.getStringFromJsonObject(submittedJson, "pattern");
            String value = JSONUtilities.getStringFromJsonObject(submittedJson, "value");
            String defaultLabel = JSONUtilities.getStringFromJsonObject(submittedJson, "defaultLabel");
            Boolean required = JSONUtilities.getBooleanFromJsonObject(submittedJson, "required");
            String description = JSONUtilities.getStringFromJsonObject(submittedJson, "description");
            String placeholder = JSONUtilities.getStringFromJsonObject(submittedJson, "placeholder");
            String typeName = JSONUtilities.getStringFromJsonObject(submittedJson, "type");

            JSONArray allowedValuesArray = JSONUtilities.getJsonArrayFromJsonObject(submittedJson, "allowedValues");
            List<JSONObject> allowedValues = new ArrayList<JSONObject>();
            if (allowedValuesArray != null) {
                if (allowedValuesArray.length() > 0) {
                    for (int i = 0; i < allowedValuesArray.length(); i++) {
                        JSONObject allowedValueObject = allowedValuesArray.getJSONObject(i);
                        allowedValues.add(allowedValueObject);
                    }
                }
            }

            String url = JSONUtilities.getStringFromJsonObject(submittedJson, "httpUrl");
            String username = JSONUtilities.getStringFromJsonObject(submittedJson, "httpUsername");
            String password = JSONUtilities.getStringFromJsonObject(submittedJson, "httpPassword");
            String exportedPassword = JSONUtilities.getStringFromJsonObject(submittedJson, "httpEncryptedPassword");
            String format = JSONUtilities.getStringFromJsonObject(submittedJson, "httpFormat");
            String basePath = JSONUtilities.getStringFromJsonObject(submittedJson, "httpBasePath");
            String valuePath = JSONUtilities.getStringFromJsonObject(submittedJson, "httpValuePath");
            String labelPath = JSONUtilities.getStringFromJsonObject(submittedJson, "httpLabelPath");
            String resolveUrl = JSONUtilities.getStringFromJsonObject(submittedJson, "resolveHttpValuesUrl");

            // Enum.valueOf throws IllegalArgumentException for an unknown name and
            // NullPointerException for a missing one, before anything on propDef has changed.
            PropDefType type = PropDefType.valueOf(typeName);

            // Read before setDefaultValue so the propagation step at the end can compare the old
            // and new defaults.
            String oldValue = propDef.getDefaultValue();

            propDef.setType(type);

            // An absent or empty label falls back to the property name, and an absent required
            // flag counts as false.
            if(label == null || label.length() == 0) {
                propDef.setLabel(propDef.getName());
            }
            else {
                propDef.setLabel(label);
            }
            if(required == null) {
                propDef.setRequired(false);
            }
            else {
                propDef.setRequired(required);
            }
            propDef.setPattern(pattern);
            propDef.setDescription(description);
            propDef.setPlaceholder(placeholder);
            // True for any non-secure PropDef; for a secure one only when the submitted value is
            // not the mask, so "****" leaves the stored default alone and also skips propagation.
            boolean valueSubmitted = !propDef.isSecure() || !SECURE_PROP_OBFUSCATE.equals(value);
            if (valueSubmitted) {
                propDef.setDefaultValue(value);
            }
            propDef.setDefaultLabel(defaultLabel);

            // On input the two branches exclude each other: a type with allowed values never has
            // its HTTP info updated.
            if (type.hasAllowedValues()) {
                // The list is rebuilt, not merged. Entries without a value are dropped, and a
                // blank label takes the value, so {"value":"1"} becomes value "1" with label "1".
                propDef.removeAllAllowedValues();
                for (JSONObject allowedValue : allowedValues) {
                    String propLabel = JSONUtilities
                            .getStringFromJsonObject(allowedValue, "label");
                    String propValue = JSONUtilities
                            .getStringFromJsonObject(allowedValue, "value");
                    if (propValue != null) {
                        if (propLabel == null || propLabel.length() == 0) {
                            propLabel = propValue;
                        }
                        propDef.addAllowedValue(propValue, propLabel);
                    }
                }
            }
            else if (type.isHttpBased()) {
                HttpPropInfo info = propDef.getHttpPropInfo();
                info.setUrl(url);
                info.setUsername(username);
                try {
                    // A "****" password is the mask from getPropDefJSON, so the stored password is
                    // kept, unless an exported stored value comes with it. Any other value, null
                    // included, is passed to setPassword.
                    if (!SECURE_PROP_OBFUSCATE.equals(password)) {
                        info.setPassword(password);
                    }
                    else if (exportedPassword != null) {
                        info.setPassword(exportedPassword);
                    }
                }
                catch (GeneralSecurityException e) {
                    throw new TranslatableException("Unable to encrypt password for HTTP property.");
                }
                info.setFormatName(format);
                info.setBasePath(basePath);
                info.setValuePath(valuePath);
                info.setLabelPath(labelPath);

                // A submitted URL is stored as given, even when empty; only an absent one is
                // rebuilt with the same default path that getPropDefJSON produces.
                if (resolveUrl != null) {
                    info.setResolveHttpValuesUrl(resolveUrl);
                }
                else {
                    String propSheetDefParam;
                    if (propSheetDef.isVersioned()) {
                        try {
                            propSheetDefParam = URLEncoder.encode(propSheetDef.getPersistenceData().getPath().replace('/', '&'), "UTF-8") + ".-1";
                        } catch (UnsupportedEncodingException e) {
                            throw new RuntimeException(e); // TODO escape
                        }
                    }
                    else {
                        propSheetDefParam = propSheetDef.getId().toString();
                    }
                    info.setResolveHttpValuesUrl("property/propSheetDef/" + propSheetDefParam + "/resolveHttpValues/" + propDef.getName());
                }
            }
            // If the default value change, we need to propagate that to all propsheets which held the old default value.
            if (valueSubmitted && !StringUtils.equals(oldValue, value)) {
                String name = propDef.getName();
                Set<PropSheet> propSheets = propSheetDef.getPropSheetList();
                // Example: old default "x" and new default "y"; sheets holding "x" or no value get
                // "y", while a sheet holding "z" keeps it.
                for (PropSheet propSheet : propSheets) {
                    String existingValue = propSheet.getPropValue(name);
                    if ((existingValue == null) || existingValue.equals(oldValue)) {
                        propSheet.setPropValue(name, value);
                    }
                }
            }
        }
        finally {
            // Runs even when type parsing or password encryption throws; the flush then writes the
            // PropDef changes and any propagated sheet values.
            setFlushMode(currentMode);
            flush();
        }
    }

    /**
     * Applies exported PropDef JSON objects to sheetDef in array order. Without isUpgrade it only
     * creates or updates definitions; with isUpgrade the direct definitions end up matching the
     * array.
     */
    public void importPropertyDefs(PropSheetDef sheetDef, JSONArray propDefJson, boolean isUpgrade) throws JSONException {
        Map<String, PropDefType> name2type = new HashMap<String, PropDefType>();
        // Snapshot of names and types taken before any change, used to spot type changes and
        // leftover definitions.
        if (isUpgrade) {
            for (PropDef prop : sheetDef.getDirectPropDefList()) {
                name2type.put(prop.getName(), prop.getType());
            }
        }

        Map<String, PropDefType> newName2newType = new HashMap<String, PropDefType>();
        for (int i = 0; i < propDefJson.length(); i++) {
            JSONObject prop = propDefJson.getJSONObject(i);

            String propName = JSONUtilities.getStringFromJsonObject(prop, "name");
            String propTypeString = JSONUtilities.getStringFromJsonObject(prop, "type");
            PropDefType propType = PropDefType.valueOf(propTypeString);

            if (isUpgrade) {
                newName2newType.put(propName, propType);
                PropDefType oldPropType = name2type.get(propName);
                // A changed type is not updated in place: the old definition is removed, so the
                // lookup below finds none and a new one of the new type is created.
                if ((oldPropType != null) && (propType != oldPropType)) {
                    sheetDef.removePropDef(sheetDef.getDirectPropDef(propName));
                }
            }

            PropDef propDef = sheetDef.getDirectPropDef(propName);

            if (propDef == null) {
                // New or existing, the definition is then filled by setValuesFromJSON and moved to
                // index i, so the final order follows the array.
                propDef = sheetDef.createPropDef(propType, propName);
            }

            setValuesFromJSON(propDef, prop);
            sheetDef.movePropDef(propDef, i);
        }

        // Example: stored a and b, array holds a with a new type and c; a is replaced, c is
        // created, and after a and c are removed from the snapshot keys, b is deleted.
        if (isUpgrade) {
            name2type.keySet().removeAll(newName2newType.keySet());
            for (String name : name2type.keySet()) {
                sheetDef.removePropDef(sheetDef.getDirectPropDef(name));
            }
        }
    }

    /**
     * Display JSON with the mask replaced by the stored HTTP password; unlike getPropDefJSON, the
     * key is put even when no password is stored.
     */
    public JSONObject getUnsafeJSON(PropDef propDef) throws JSONException {
        JSONObject propertyJsonObject = getPropDefJSON(propDef, false);
        if (propDef.getType().isHttpBased()) {
            // Replace the masked password with the stored one
            propertyJsonObject.put("httpPassword", propDef.getHttpPropInfo().getPassword());
        }
        return propertyJsonObject;
    }

    private PropertyConfiguration getPropertyConfiguration() {
        return PropertyConfiguration.getInstance();
    }

    /**
     * Each session helper looks the session up again through PropertyConfiguration, so it acts on
     * whichever session the lookup returns at that moment.
     */
    private FlushMode getFlushMode() {
        return getPropertyConfiguration().getSessionLookup().getSession().getFlushMode();
    }

    private void flush() {
        getPropertyConfiguration().getSessionLookup().getSession().flush();
    }

    private void setFlushMode(FlushMode mode) {
        getPropertyConfiguration().getSessionLookup().getSession().setFlushMode(mode);
    }
}
