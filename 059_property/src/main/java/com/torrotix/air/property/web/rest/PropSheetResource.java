package com.torrotix.air.property.web.rest;

import com.sun.jersey.api.client.ClientResponse;
import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.property.prop_def.PropDef;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.air.property.prop_value.PropValue;
import com.torrotix.air.property.web.param.PropSheetParam;
import com.torrotix.air.vc.PersistenceData;
import com.torrotix.commons.util.IO;
import com.torrotix.commons.webext.exception.UIException;
import com.torrotix.commons.webext.util.AbstractResource;
import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.commons.webext.util.JSONUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

@Path("propSheet")
public class PropSheetResource
    extends AbstractResource<PropSheet> {

    /**
     * For static initialization
     */
    private static PropSheetResource instance = new PropSheetResource();


    public static PropSheetResource getInstance() {
        return instance;
    }


    @Override
    protected JSONObject getBasicJSON(PropSheet propSheet)
            throws Exception {
        JSONObject result = new JSONObject();
        result.put("id", propSheet.getId());
        result.put("name", propSheet.getName());
        // Path, version, versionCount and commit are only written for versioned sheets. Clients
        // must check "versioned" before reading them.
        if (propSheet.isVersioned()) {
            result.put("path", propSheet.getPersistenceData().getPath());
            result.put("version", propSheet.getPersistenceData().getRelativeVersion());
            result.put("versionCount", propSheet.getPersistenceData().getVersionCount());
            result.put("commit", propSheet.getPersistenceData().getCommit());
            result.put("versioned", true);
        }
        else {
            result.put("versioned", false);
        }
        return result;
    }


    @Override
    protected JSONObject getLinkedJSON(PropSheet propSheet)
            throws Exception {
        JSONObject result = new JSONObject();
        result.put("propSheetDef", PropSheetDefResource.getInstance().toJSON(
                propSheet.getPropSheetDef(), new JSONOutputType[0]));
        return result;
    }


    @Override
    protected JSONObject getExtendedJSON(PropSheet propSheet)
            throws Exception {
        JSONObject result = new JSONObject();
        // The extended output reuses the REST listing, so it carries the same "inherited" flag on
        // each value.
        result.put("properties", getPropSheetPropValues(new PropSheetParam(propSheet)));
        return result;
    }


    @Override
    protected JSONObject getExportJSON(PropSheet propSheet)
            throws Exception {
        JSONObject result = new JSONObject();
        result.put("name", propSheet.getName());
        // Export writes only the direct values, so inherited values are not carried into exported
        // data.
        result.put("properties", PropValueResource.getInstance().toJSON(
                propSheet.getDirectPropValueList(), JSONOutputType.EXPORT));
        return result;
    }

    // ////////////////////
    // Resties
    // ////////////////////

    @GET
    @Path("/{propSheet}")
    @Produces("application/json")
    public JSONObject getPropSheet(
        @PathParam("propSheet") PropSheetParam propSheetParam)
        throws Exception {

        PropSheet propSheet = propSheetParam.getValue();
        return toJSON(propSheet, JSONOutputType.ALL);
    }


    @PUT
    @Path("{propSheet}/propValues")
    @Produces("application/json")
    public Response createPropValue(
        @PathParam("propSheet") PropSheetParam propSheetParam,
        @HeaderParam("version") int version,
        String input) throws Exception {

        Response response;
        PropSheet propSheet = propSheetParam.getValue();
        // The version header is compared against the sheet's version count before anything is
        // parsed or changed, so a conflicting request leaves the sheet untouched.
        if (!isCurrentVersion(propSheet, version)) {
            response = Response.status(ClientResponse.Status.CONFLICT).build();
        }
        else {
            JSONObject submittedJson = new JSONObject(input);
            response = Response.ok(createPropValue(propSheetParam, submittedJson)).build();
        }
        return response;
    }

    /**
     * Used by the createPropValue REST call, or to create a new prop
     * value on the prop sheet directly.
     * @param propSheetParam
     * @param submittedJson
     * @return
     * @throws Exception
     */
    public JSONObject createPropValue(PropSheetParam propSheetParam,
            JSONObject submittedJson)
    throws Exception {

        PropSheet propSheet = propSheetParam.getValue();
        String name = JSONUtilities.getStringFromJsonObject(submittedJson, "name");
        // Leading and trailing whitespace is removed from the name before the value is created.
        name = name.trim();
        PropValue propValue = new PropValue(name, "");
        // The value is attached to the sheet with an empty string first. The submitted fields are
        // applied afterwards.
        propSheet.addPropValue(propValue);
        PropValueResource.getInstance().setValuesFromJSON(propValue, submittedJson);
        return PropValueResource.getInstance().toJSON(propValue);
    }


    @GET
    @Path("/{propSheet}/propValues")
    @Produces("application/json")
    public JSONArray getPropSheetPropValues(
            @PathParam("propSheet") PropSheetParam propSheetParam)
        throws Exception {

        PropSheet propSheet = propSheetParam.getValue();

        JSONArray result = new JSONArray();
        List<PropValue> directPropValueList = propSheet.getDirectPropValueList();
        for (PropValue propValue : propSheet.getPropValueList()) {
            JSONObject propValueJson =
                PropValueResource.getInstance().toJSON(propValue);

            // A value from the full list that is not in the direct list is flagged as inherited
            // from elsewhere.
            if (directPropValueList.contains(propValue)) {
                propValueJson.put("inherited", false);
            }
            else {
                propValueJson.put("inherited", true);
            }

            result.put(propValueJson);
        }
        return result;
    }


    /**
     * Get a JSON representation of the diffences between two prop sheets.
     * @param propSheetParamString The first prop sheet param
     * @param otherPropSheetParamString The other prop sheet param
     * @return The JSON representation of the diffences between two prop sheets.
     * @throws Exception
     */
    @GET
    @Path("{propSheet}/compare/{otherPropSheet}")
    @Produces("application/json")
    public JSONArray getPropSheetPropValues(
        @PathParam("propSheet") String propSheetParamString,
        @PathParam("otherPropSheet") String otherPropSheetParamString)
    throws Exception {

        // A sheet that cannot be resolved is treated as absent instead of failing the request.
        // Every property of the other sheet then shows up as a difference.
        PropSheet propSheet = null;
        try {
            propSheet = new PropSheetParam(propSheetParamString).getValue();
        }
        catch (WebApplicationException e) {
            // ignore
        }
        PropSheet otherPropSheet = null;
        try {
            otherPropSheet = new PropSheetParam(otherPropSheetParamString).getValue();
        }
        catch (WebApplicationException e) {
            // ignore
        }

        JSONArray result = new JSONArray();

        // Names are collected as a union of both sheets without duplicates. This includes
        // inherited values, because getPropValueList is used.
        List<String> allPropertyNames = new ArrayList<String>();
        if (propSheet != null) {
            for (PropValue propValue : propSheet.getPropValueList()) {
                allPropertyNames.add(propValue.getName());
            }
        }

        if (otherPropSheet != null) {
            for (PropValue propValue : otherPropSheet.getPropValueList()) {
                if (!allPropertyNames.contains(propValue.getName())) {
                    allPropertyNames.add(propValue.getName());
                }
            }
        }

        // The output is ordered alphabetically by property name, not by sheet order.
        Collections.sort(allPropertyNames);

        for (String propertyName : allPropertyNames) {
            String value =
                propSheet == null ?
                    null : propSheet.getPropValue(propertyName);
            String otherPropValue =
                otherPropSheet == null ?
                    null : otherPropSheet.getPropValue(propertyName);

            // Only differing names are emitted, and StringUtils.equals counts two nulls as equal.
            // If sheet A has x=1 and sheet B has x=2 and y=3, the result holds entries for x and
            // y.
            if (!StringUtils.equals(value, otherPropValue)) {
                JSONObject propertyJson = new JSONObject();
                propertyJson.put("name", propertyName);
                // The "value" or "otherValue" key is left out entirely when that sheet could not
                // be resolved.
                if (propSheet != null) {
                    propertyJson.put("value",
                        PropValueResource.getInstance().toJSON(
                            propSheet.getPropValueObject(propertyName)));
                }
                if (otherPropSheet != null) {
                    propertyJson.put("otherValue",
                        PropValueResource.getInstance().toJSON(
                            otherPropSheet.getPropValueObject(propertyName)));
                }
                result.put(propertyJson);
            }
        }

        return result;
    }


    public JSONArray getPropValues(PropSheet propSheet)
        throws Exception {

        JSONArray result = new JSONArray();

        for (PropValue propValue : propSheet.getPropValueList()) {
            result.put(PropValueResource.getInstance().toJSON(propValue, JSONOutputType.BASIC));
        }
        return result;
    }


    @PUT
    @Path("{propSheet}/propValues/{propName}")
    @Produces("application/json")
    public Response updatePropValue(@PathParam("propSheet") PropSheetParam propSheetParam,
                                    @PathParam("propName") String propName,
                                    @HeaderParam("version") int version,
                                    String input) throws Exception {

        Response response;
        PropSheet propSheet = propSheetParam.getValue();
        if (!isCurrentVersion(propSheet, version)) {
            response = Response.status(ClientResponse.Status.CONFLICT).build();
        }
        else {
            JSONObject submittedJson = new JSONObject(input);
            response = Response.ok(updatePropValue(propSheetParam, propName, submittedJson)).build();
        }
        return response;
    }

    /**
     * Used by the updatePropValue Rest call, as well as to import/update
     * a prop value directly on the prop sheet now.
     * @param propSheetParam
     * @param propName
     * @param submittedJson
     * @return
     * @throws UIException
     * @throws Exception
     */
    public JSONObject updatePropValue(PropSheetParam propSheetParam,
            String propName, JSONObject submittedJson) throws UIException,
            Exception {

        PropSheet propSheet = propSheetParam.getValue();
        PropValue propValue = propSheet.getPropValueObject(propName);
        if (propValue == null) {
            // Updating a name with no existing value is an error; this method never creates a
            // missing value.
            throw new TranslatableException("No property value named '%s' was found to update.", propName);
        }
        PropValueResource.getInstance().setValuesFromJSON(propValue, submittedJson);
        return PropValueResource.getInstance().toJSON(propValue);
    }


    @PUT
    @Path("/{propSheet}/allPropValues")
    public Response updateAllPropValues(
        @PathParam("propSheet") PropSheetParam propSheetParam,
        @HeaderParam("version") int version,
        String input)
        throws Exception {

        Response response;
        PropSheet propSheet = propSheetParam.getValue();
        if (!isCurrentVersion(propSheet, version)) {
            response = Response.status(ClientResponse.Status.CONFLICT).build();
        }
        else {
            JSONObject submittedJson = new JSONObject(input);
            // The whole body is applied through setPropSheetValuesFromJson, which follows the def
            // when there is one.
            setPropSheetValuesFromJson(propSheet, submittedJson);
            response = Response.status(ClientResponse.Status.OK).build();
        }
        return response;
    }


    public void setPropSheetValuesFromJson(PropSheet propSheet,
            JSONObject submittedJson) {

        PropSheetDef propSheetDef = propSheet.getPropSheetDef();
        // With a def, every defined name is written from the submitted JSON and keys not in the
        // def are ignored. Without a def, every submitted key is written.
        if (propSheetDef != null) {
            for (PropDef propDef : propSheetDef.getPropDefList()) {
                String name = propDef.getName();
                String value = JSONUtilities.getStringFromJsonObject(submittedJson, name);
                propSheet.setPropValue(name, value);
            }
        }
        else {
            Iterator<?> keys = submittedJson.keys();
            while(keys.hasNext()) {
                String name = (String)keys.next();
                String value = JSONUtilities.getStringFromJsonObject(submittedJson, name);
                propSheet.setPropValue(name, value);
            }
        }
    }


    @PUT
    @Path("/{propSheet}/allPropValuesFromBatch")
    public Response updateAllPropValuesFromBatch(
        @PathParam("propSheet") PropSheetParam propSheetParam,
        @HeaderParam("version") int version,
        String input) throws Exception {

        Response response;
        PropSheet propSheet = propSheetParam.getValue();
        if (!isCurrentVersion(propSheet, version)) {
            response = Response.status(ClientResponse.Status.CONFLICT).build();
        }
        else {
            JSONObject submittedJson = new JSONObject(input);
            String batchContent = JSONUtilities.getStringFromJsonObject(submittedJson, "properties");
            Properties properties = new Properties();
            // The batch is parsed with the standard java.util.Properties text format, so "a=1" on
            // one line becomes key "a" with value "1".
            properties.load(IO.reader(batchContent));

            // With a prop sheet def, only names defined by it are read from the batch. Extra keys
            // in the batch are ignored, and defined names missing from it are cleared.
            PropSheetDef propSheetDef = propSheet.getPropSheetDef();
            if (propSheetDef != null) {
                for (PropDef propDef : propSheetDef.getPropDefList()) {
                    String name = propDef.getName();
                    String value = properties.getProperty(name);

                    // The lookup above uses the raw defined name, and only the name written back
                    // is sanitized. A defined name containing a tab, for example, is read under
                    // its raw form and stored without the tab.
                    name = sanitizePropNames(name);
                    value = sanitizePropValues(value);
                    propSheet.setPropValue(name, value);
                }
            } else {
                // Without a prop sheet def, the prop values should match the
                // submitted batch exactly: remove values missing from the batch,
                // then set each value from it.
                for (PropValue propValue : propSheet.getPropValueList()) {
                    // Removal happens before the set loop, so afterwards the sheet holds exactly
                    // the batch's keys. The comparison uses the unsanitized batch keys.
                    if (!properties.containsKey(propValue.getName())) {
                        propSheet.removePropValue(propValue);
                    }
                }
                
                Enumeration<?> e = properties.propertyNames();
                while (e.hasMoreElements()) {
                    String name = (String) e.nextElement();
                    String value = properties.getProperty(name);
                    
                    name = sanitizePropNames(name);
                    value = sanitizePropValues(value);
                    propSheet.setPropValue(name, value);
                }
            }
            response = Response.status(ClientResponse.Status.OK).build();
        }
        return response;
    }

    @DELETE
    @Path("/{propSheet}/propValues/{propName}")
    @Produces("application/json")
    public Response deletePropValue(
        @PathParam("propSheet") PropSheetParam propSheetParam,
        @PathParam("propName") String propName,
        @HeaderParam("version") int version) throws Exception {

        Response response;
        PropSheet propSheet = propSheetParam.getValue();
        if (!isCurrentVersion(propSheet, version)) {
            response = Response.status(ClientResponse.Status.CONFLICT).build();
        }
        else {
            // The value is looked up by name and removed from the sheet directly.
            PropValue propValue = propSheet.getPropValueObject(propName);
            propSheet.removePropValue(propValue);
            response = Response.status(ClientResponse.Status.OK).build();
        }
        return response;
    }


    /**
     * Assumes that the propJson is a valid properties array within a
     * propsheet or prop value json, and adds all the properties to the
     * given propSheet.
     * @param propSheet
     * @param propJson
     * @throws Exception
     */
    @Deprecated
    public void importProperties(PropSheet propSheet, JSONArray propJson, boolean isUpgrade)
        throws Exception {
        // isUpgrade is ignored. This overload behaves exactly like the two-argument form.
        this.importProperties(propSheet, propJson);
    }


    /**
     * Assumes that the propJson is a valid properties array within a
     * propsheet or prop value json, and adds all the properties to the
     * given propSheet.
     * @param propSheet
     * @param propJson
     * @throws Exception
     */
    public void importProperties(PropSheet propSheet, JSONArray propJson)
        throws Exception{
       // An empty exclude list means every direct value is replaced.
       this.importProperties(propSheet, propJson, new ArrayList<String>());
    }

    @Deprecated
    public void importProperties(PropSheet propSheet, JSONArray propJson, boolean isUpgrade, List<String> excludes)
        throws Exception {
        // isUpgrade is ignored; only the excludes are passed on.
        this.importProperties(propSheet, propJson, excludes);
    }
    
    /**
     * Assumes that the propJson is a valid properties array within a
     * propsheet or prop value json, and adds all the properties not
     * named in excludes to the given propSheet.
     * @param propSheet
     * @param propJson
     * @throws Exception
     */
    public void importProperties(PropSheet propSheet, JSONArray propJson, List<String> excludes)
        throws Exception {

        // Remove existing direct prop values that are not excluded
        for (PropValue propVal : propSheet.getDirectPropValueList()) {
            // Excluded names keep their current direct values. All other direct values are dropped
            // before the import, so the import replaces them rather than merging.
            if (!excludes.contains(propVal.getName())) {
                propSheet.removePropValue(propVal);
            }
        }

        // Add prop values from the JSON
        for (int i = 0; i < propJson.length(); i++) {
            JSONObject prop = propJson.getJSONObject(i);
            String propName = JSONUtilities.getStringFromJsonObject(prop, "name");
            // An excluded name is also skipped in the JSON, so its existing value is never
            // overwritten.
            if (!excludes.contains(propName)) {
                PropValue propValue = new PropValue(propName, "");
                // Fields are applied before the value is added to the sheet, which is the reverse
                // of the order in createPropValue.
                PropValueResource.getInstance().setValuesFromJSON(propValue, prop);
                propSheet.addPropValue(propValue);
            }
        }
    }


    /**
     * This method takes a JSON object representing a prop sheet and
     * inserts the data into the given prop sheet.
     * @param sheet The already initialized prop sheet
     * @param sheetJson Representation of the prop sheet to populate.
     * @throws Exception
     */
    @Deprecated
    public void importPropSheet(PropSheet sheet, JSONObject sheetJson, boolean isUpgrade)
        throws Exception {

        String name = JSONUtilities.getStringFromJsonObject(sheetJson, "name");
        JSONArray props = JSONUtilities.getJsonArrayFromJsonObject(sheetJson, "properties");
        // The name is set before the properties are imported, and the import replaces all direct
        // values.
        sheet.setName(name);
        importProperties(sheet, props);
    }

    /**
     * This method takes a JSON object representing a prop sheet and
     * inserts the data into the given prop sheet.
     * @param sheet The already initialized prop sheet
     * @param sheetJson Representation of the prop sheet to populate.
     * @throws Exception
     */
    public void importPropSheet(PropSheet sheet, JSONObject sheetJson)
        throws Exception {

        String name = JSONUtilities.getStringFromJsonObject(sheetJson, "name");
        JSONArray props = JSONUtilities.getJsonArrayFromJsonObject(sheetJson, "properties");
        // The name is set first. importProperties then replaces all direct values with those in
        // the JSON.
        sheet.setName(name);
        importProperties(sheet, props);
    }


    /**
     * Checks whether the given version is not older than the version count
     * of the working copy of the propSheet.
     * @param propSheet Prop Sheet of the working copy which contains the persistence data
     * @param version The version to compare to.
     * @return false if the propsheet is versioned and the version is older. true otherwise.
     */
    private boolean isCurrentVersion(PropSheet propSheet, int version) {
        boolean result = true;
        PersistenceData persistenceData = propSheet.getPersistenceData();
        // A stale client gets 409 CONFLICT here. With a version count of 5, a header of 4 fails
        // while 5 or 6 passes. Unversioned sheets always pass, whatever the header says.
        if (propSheet.isVersioned() && version < persistenceData.getVersionCount()) {
            result = false;
        }
        return result;
    }


    /**
     * Removes newline, carriage return, tab and form feed characters anywhere in the name. For
     * example, "my\tname" becomes "myname". replaceAll treats these as regex patterns, but each
     * one only matches its own literal character.
     */
    private String sanitizePropNames(String inputString) {
        inputString = inputString.replaceAll("\n", "");
        inputString = inputString.replaceAll("\r", "");
        inputString = inputString.replaceAll("\t", "");
        inputString = inputString.replaceAll("\f", "");
        return inputString;
    }


    /**
     * Only form feeds are stripped from values. Newlines and tabs in values are kept. A null
     * value, as for a defined name missing from the batch, is returned as null.
     */
    private String sanitizePropValues(String inputString) {
        if (inputString == null) {
            return null;
        }
        inputString = inputString.replaceAll("\f", "");
        return inputString;
    }
}
