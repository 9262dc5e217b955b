/*
 * Exposes property sheets over REST under the propSheet path and serializes them to JSON. Each
 * request resolves the sheet through PropSheetParam and runs the read interceptor, and write
 * requests also run the write interceptor. Writes then check the client's version header against
 * the sheet's version count and answer 409 Conflict when it is stale. Single-value edits go
 * through PropValueResource, while bulk JSON and properties-file input go through setPropValue.
 * The import methods rebuild a sheet's direct values from exported JSON and are driven by
 * PropSheetGroupResource.
 */
package com.torrotix.air.property.web.rest;

import com.sun.jersey.api.client.ClientResponse;
import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.property.interceptors.InterceptorRegistryLookup;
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
	 * Suffix added to a property key, as in 'name/HTTP_SELECT_LABEL', to carry the display label
	 * for HTTP-based property types.
	 */
	public static final String HTTP_SELECT_LABEL = "HTTP_SELECT_LABEL";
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
        
        if (propSheet.isVersioned()) {
            result.put("path", propSheet.getPersistenceData().getPath());
            result.put("version", propSheet.getPersistenceData().getRelativeVersion());
            result.put("versionCount", propSheet.getPersistenceData().getVersionCount());
            result.put("commit", propSheet.getPersistenceData().getCommit());
            result.put("versioned", true);
        } else {
            result.put("versioned", false);
        }
        
        return result;
    }

    @Override
    protected JSONObject getLinkedJSON(PropSheet propSheet)
    throws Exception {
        JSONObject result = new JSONObject();
        // The linked view embeds the sheet's definition as rendered by PropSheetDefResource.
        result.put("propSheetDef", PropSheetDefResource.getInstance()
                .toJSON(propSheet.getPropSheetDef()));
        return result;
    }

    @Override
    protected JSONObject getExtendedJSON(PropSheet propSheet)
    throws Exception {
        JSONObject result = new JSONObject();
        // The extended view reuses the REST listing, so it carries the inherited flags and also
        // runs the read interceptor.
        result.put("properties", getPropSheetPropValues(
                new PropSheetParam(propSheet)));
        return result;
    }
    
    @Override
    protected JSONObject getExportJSON(PropSheet propSheet)
    throws Exception {
        JSONObject result = new JSONObject();
        result.put("name", propSheet.getName());
        // Export keeps only direct values, so inherited values are not written and a re-import
        // recreates only what the sheet itself holds.
        result.put("properties", PropValueResource.getInstance()
            .toJSON(propSheet.getDirectPropValueList(), JSONOutputType.EXPORT));
        return result;
    }

    @GET
    @Path("/{propSheet}")
    @Produces("application/json")
    public JSONObject getPropSheet(
            @PathParam("propSheet") PropSheetParam propSheetParam)
    throws Exception {
        PropSheet propSheet = propSheetParam.getValue();
        return toJSON(propSheet,JSONOutputType.ALL);
    }

    @PUT
    @Path("{propSheet}/propValues")
    @Produces("application/json")
    public Response createPropValue(
            @PathParam("propSheet") PropSheetParam propSheetParam,
            @HeaderParam("version") int version,
            String input)
    throws Exception {
        Response response;
        PropSheet propSheet = propSheetParam.getValue();
        // The read check runs before the write check; both are skipped for a null sheet.
        assertRead(propSheet);
        assertModifiable(propSheet);
        
        // A stale version header returns 409 Conflict at once, and the request body is never
        // parsed.
        if (!isCurrentVersion(propSheet, version)) {
            response = Response.status(ClientResponse.Status.CONFLICT).build();
        }
        else {
            JSONObject submittedJson = new JSONObject(input);
            response = Response.ok(createPropValue(propSheetParam, submittedJson)).build();
        }
        return response;
    }

    public JSONObject createPropValue(
            PropSheetParam propSheetParam,
            JSONObject submittedJson)
    throws Exception {
        PropSheet propSheet = propSheetParam.getValue();
        String name = JSONUtilities.getStringFromJsonObject(submittedJson, "name");
        // Surrounding whitespace is dropped, so ' port ' is stored as 'port'.
        name = name.trim();

        // The value starts empty and is added to the sheet before setValuesFromJSON fills in the
        // submitted fields.
        PropValue propValue = new PropValue(name, "");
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
        assertRead(propSheet);
        
        JSONArray result = new JSONArray();
        // Values returned by getPropValueList but absent from the direct list are reported as
        // inherited.
        List<PropValue> directPropValueList = propSheet.getDirectPropValueList();
        for (PropValue propValue : propSheet.getPropValueList()) {
            JSONObject propValueJson = PropValueResource.getInstance().toJSON(propValue);
            if (directPropValueList.contains(propValue)) {
                propValueJson.put("inherited", false);
            } else {
                propValueJson.put("inherited", true);
            }
            result.put(propValueJson);
        }
        return result;
    }
    
    @GET
    @Path("{propSheet}/compare/{otherPropSheet}")
    @Produces("application/json")
    public JSONArray comparePropSheetPropValues(
            @PathParam("propSheet") PropSheetParam propSheetParam,
            @PathParam("otherPropSheet") PropSheetParam otherPropSheetParam)
    throws Exception {
        PropSheet propSheet = null;
        // A failed lookup is rethrown only when it comes from a privilege or security problem; any
        // other failure leaves this side null, and it is treated as a sheet with no values.
        try {
            propSheet = propSheetParam.getValue();
        }
        catch (WebApplicationException e) {
            Throwable t = e.getCause();
            // A cause whose message mentions a missing privilege is rethrown at once; otherwise
            // the whole cause chain is searched for a SecurityException.
            if (t != null && t.getMessage() != null && t.getMessage().contains("User lacks privilege")) {
                throw e;
            }
            
            while (t != null && !(t instanceof SecurityException)) {
                t = t.getCause();
            }
            
            if (t instanceof SecurityException) {
                throw e;
            }
        }
        
        PropSheet otherPropSheet = null;
        // The second sheet gets the same handling, so either side may end up null.
        try {
            otherPropSheet = otherPropSheetParam.getValue();
        }
        catch (WebApplicationException e) {
            Throwable t = e.getCause();
            if (t != null && t.getMessage() != null && t.getMessage().contains("User lacks privilege")) {
                throw e;
            }
            
            while (t != null && !(t instanceof SecurityException)) {
                t = t.getCause();
            }
            
            if (t instanceof SecurityException) {
                throw e;
            }
        }
        
        // assertRead ignores null, so an unresolved sheet skips the read check.
        assertRead(propSheet);
        assertRead(otherPropSheet);
        
        JSONArray result = new JSONArray();
        // Names from both sheets are merged without duplicates by the contains check and then
        // sorted, which gives a stable alphabetical order.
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
        
        Collections.sort(allPropertyNames);
        
        for (String propertyName : allPropertyNames) {
            String value = (propSheet == null ? null : propSheet.getPropValue(propertyName));
            String otherPropValue = (otherPropSheet == null ? null : otherPropSheet.getPropValue(propertyName));
            // StringUtils.equals is null-safe, so a name present on one side only counts as a
            // difference. Example: A has x=1, y=2 and B has y=2, z=3; the names [x, y, z] yield
            // entries for x and z only.
            if (!StringUtils.equals(value, otherPropValue)) {
                JSONObject propertyJson = new JSONObject();
                
                propertyJson.put("name", propertyName);
                // value and otherValue are written only for the sheets that resolved.
                if (propSheet != null) {
                    propertyJson.put("value", PropValueResource.getInstance().toJSON(
                            propSheet.getPropValueObject(propertyName)));
                }

                if (otherPropSheet != null) {
                    propertyJson.put("otherValue", PropValueResource.getInstance().toJSON(
                            otherPropSheet.getPropValueObject(propertyName)));
                }
                
                result.put(propertyJson);
            }
        }
        return result;
    }

    /**
     * Unlike getPropSheetPropValues, this lists every value in BASIC form with no inherited flag
     * and no read check.
     */
    public JSONArray getPropValues(PropSheet propSheet)
    throws Exception {
        JSONArray result = new JSONArray();
        for (PropValue propValue : propSheet.getPropValueList()) {
            result.put(PropValueResource.getInstance().toJSON(
                    propValue, JSONOutputType.BASIC));
        }
        return result;
    }

    @PUT
    @Path("{propSheet}/propValues/{propName}")
    @Produces("application/json")
    public Response updatePropValue(
            @PathParam("propSheet") PropSheetParam propSheetParam,
            @PathParam("propName") String propName,
            @HeaderParam("version") int version,
            String input)
    throws Exception {
        Response response;
        PropSheet propSheet = propSheetParam.getValue();
        assertRead(propSheet);
        assertModifiable(propSheet);
        
        if (!isCurrentVersion(propSheet, version)) {
            response = Response.status(ClientResponse.Status.CONFLICT).build();
        }
        else {
            JSONObject submittedJson = new JSONObject(input);
            response =  Response.ok(updatePropValue(propSheetParam, propName, submittedJson)).build();
        }
        return response;
    }

    public JSONObject updatePropValue(
            PropSheetParam propSheetParam,
            String propName,
            JSONObject submittedJson)
    throws UIException, Exception {
        PropSheet propSheet = propSheetParam.getValue();
        // The value is looked up by name, and an unknown name raises a TranslatableException
        // instead of creating a new value.
        PropValue propValue = propSheet.getPropValueObject(propName);
        if (propValue == null) {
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
        assertRead(propSheet);
        assertModifiable(propSheet);
        
        if (!isCurrentVersion(propSheet, version)) {
            response = Response.status(ClientResponse.Status.CONFLICT).build();
        }
        else {
            JSONObject submittedJson = new JSONObject(input);
            
            setPropSheetValuesFromJson(propSheet, submittedJson);
            
            // Success returns 200 with no body.
            response = Response.status(ClientResponse.Status.OK).build();
        }
        return response;
    }

	/**
	 * Keys are qualified by the sheet name, as in getPropertyValueArray output. For sheet 'db' and
	 * definition 'host', the value is read from 'db/host' and the label from
	 * 'db/host/HTTP_SELECT_LABEL'. Nothing is set when templatePropSheetDef is null.
	 */
	public void setTemplateBasedPropSheetValuesFromJson(PropSheet propSheet, PropSheetDef templatePropSheetDef, JSONObject submittedJson) {
        String templatePropSheetName = propSheet.getName();
		if (templatePropSheetDef != null) {
			for (PropDef propDef : templatePropSheetDef.getPropDefList()) {
				String propName = propDef.getName();
				String value = JSONUtilities.getStringFromJsonObject(submittedJson, templatePropSheetName + "/" + propName);
				// A null lookup result falls back to the definition's default value.
				if (value == null) {
					value = propDef.getDefaultValue();
				}
				
                PropValue propValue = propSheet.setPropValue(propName, value);
                
                // Labels are stored only for HTTP-based types; other types keep whatever label
                // they already had.
                if (propDef.getType().isHttpBased()) {
                	String httpSelectLabel = JSONUtilities.getStringFromJsonObject(submittedJson, templatePropSheetName + "/" + propName + "/" + HTTP_SELECT_LABEL);
                	propValue.setLabel(httpSelectLabel);
                }
			}
		}
	}
    
	public void setPropSheetValuesFromJson(PropSheet propSheet, JSONObject submittedJson) {
	    PropSheetDef propSheetDef = propSheet.getPropSheetDef();
	    // With a definition, only defined names are read, each from a key equal to its plain name,
	    // and any extra keys in the JSON are ignored.
	    if (propSheetDef != null) {
	        for (PropDef propDef : propSheetDef.getPropDefList()) {
	            String name = propDef.getName();
	            String value = JSONUtilities.getStringFromJsonObject(submittedJson, name);
	            
	            // Unlike the template variant there is no default fallback, so the looked-up value
	            // is passed through as it is.
	            PropValue propValue = propSheet.setPropValue(name, value);
                
                if (propDef.getType().isHttpBased()) {
                	String httpSelectLabel = JSONUtilities.getStringFromJsonObject(submittedJson, name + "/" + HTTP_SELECT_LABEL);
                	propValue.setLabel(httpSelectLabel);
                }
	        }
	    }
	    else {
	        // Without a definition, every top-level key becomes a property, and a label is looked
	        // up under key plus '/HTTP_SELECT_LABEL' whatever the type.
	        Iterator<?> keys = submittedJson.keys();
	        while (keys.hasNext()) {
	            String name = (String) keys.next();
	            String value = JSONUtilities.getStringFromJsonObject(submittedJson, name);
	            
	            PropValue propValue = propSheet.setPropValue(name, value);
        		String httpSelectLabel = JSONUtilities.getStringFromJsonObject(submittedJson, name + "/" + HTTP_SELECT_LABEL);
        		propValue.setLabel(httpSelectLabel);
	        }
	    }
	}
    
    @PUT
    @Path("/{propSheet}/allPropValuesFromBatch")
    public Response updateAllPropValuesFromBatch(
            @PathParam("propSheet") PropSheetParam propSheetParam,
            @HeaderParam("version") int version,
            String input)
    throws Exception {
        Response response;
        PropSheet propSheet = propSheetParam.getValue();
        assertRead(propSheet);
        assertModifiable(propSheet);

        if (!isCurrentVersion(propSheet, version)) {
            response = Response.status(ClientResponse.Status.CONFLICT).build();
        }
        else {
            JSONObject submittedJson = new JSONObject(input);
            
            // The properties field holds text in java.util.Properties format, for example the
            // lines 'host=db1' and 'port=5432', which is parsed into key/value pairs.
            String batchContent = JSONUtilities.getStringFromJsonObject(submittedJson, "properties");
            Properties properties = new Properties();
            properties.load(IO.reader(batchContent));
            
            PropSheetDef propSheetDef = propSheet.getPropSheetDef();
            // With a definition, only defined names are set, each taking the parsed value or null
            // when the text lacks that key, and nothing is removed.
            if (propSheetDef != null) {
            	for (PropDef propDef : propSheetDef.getPropDefList()) {
            		String name = propDef.getName();
            		String value = properties.getProperty(name);
            		// sanitizePropNames
            		name = sanitizePropNames(name);
            		value = sanitizePropValues(value);
            		propSheet.setPropValue(name, value);
            	}
            }
            else {
	            List<PropValue> propValues = propSheet.getPropValueList();
	            // Values whose names are missing from the parsed text are removed first, so the
	            // sheet ends up matching the batch. This check uses the raw parsed keys, before
	            // they are sanitized.
	            for (PropValue propValue : propValues) {
	            	if (!properties.containsKey(propValue.getName())) {
	            		// remove if not in new list
	            		propSheet.removePropValue(propValue);
	            	}
	            }
	            
	            // Each parsed entry is then set, which creates the value or overwrites an existing
	            // one.
	            Enumeration<?> e = properties.propertyNames();
	            while (e.hasMoreElements()) {
	            	String name = (String) e.nextElement();
	            	String value = properties.getProperty(name);
	            	// sanitizePropNames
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
            @HeaderParam("version") int version)
    throws Exception {
        Response response;
        PropSheet propSheet = propSheetParam.getValue();
        assertRead(propSheet);
        assertModifiable(propSheet);
        
        if (!isCurrentVersion(propSheet, version)) {
            response = Response.status(ClientResponse.Status.CONFLICT).build();
        }
        else {
            PropValue propValue = propSheet.getPropValueObject(propName);
            propSheet.removePropValue(propValue);
            response = Response.status(ClientResponse.Status.OK).build();
        }
        return response;
    }

    @Deprecated
    public void importProperties(PropSheet propSheet, JSONArray propJson,
            boolean isUpgrade) throws Exception {
        importProperties(propSheet, propJson);
    }
    
    public void importProperties(PropSheet propSheet, JSONArray propJson)
    throws Exception {
        // With an empty exclude list, every direct value is replaced.
        importProperties(propSheet, propJson, new ArrayList<String>());
    }

    @Deprecated
    public void importProperties(PropSheet propSheet, JSONArray propJson,
            boolean isUpgrade, List<String> excludes) throws Exception {
        importProperties(propSheet, propJson, excludes);
    }
    
    /**
     * Direct values whose names are in excludes are kept and all others are removed. Then every
     * JSON entry not excluded is added as a new value filled by PropValueResource. Example:
     * excludes ['secret'] keeps the existing secret value and ignores any incoming 'secret'.
     */
    public void importProperties(PropSheet propSheet, JSONArray propJson,
            List<String> excludes) throws Exception {
        // remove existing prop values
        for (PropValue propVal : propSheet.getDirectPropValueList()) {
            if (!excludes.contains(propVal.getName())) {
                propSheet.removePropValue(propVal);
            }
        }
        
        // add new properties
        for (int i = 0; i < propJson.length(); i++) {
            JSONObject prop = propJson.getJSONObject(i);
            String propName = JSONUtilities.getStringFromJsonObject(prop, "name");

            if (!excludes.contains(propName)) {
                PropValue propValue = new PropValue(propName, "");
                PropValueResource.getInstance().setValuesFromJSON(propValue, prop);
                propSheet.addPropValue(propValue);
            }
        }
    }

    /**
     * The upgrade flag is ignored, and the method behaves like the two-argument form.
     */
    @Deprecated
    public void importPropSheet(PropSheet sheet, JSONObject sheetJson,
            boolean isUpgrade) throws Exception {
        String name = JSONUtilities.getStringFromJsonObject(sheetJson, "name");
        JSONArray props = JSONUtilities.getJsonArrayFromJsonObject(sheetJson, "properties");
        
        sheet.setName(name);
        importProperties(sheet, props);
    }
    
    public void importPropSheet(PropSheet sheet, JSONObject sheetJson)
    throws Exception {
        String name = JSONUtilities.getStringFromJsonObject(sheetJson, "name");
        JSONArray props = JSONUtilities.getJsonArrayFromJsonObject(sheetJson, "properties");
        
        // The sheet is renamed to the exported name before its direct values are replaced.
        sheet.setName(name);
        importProperties(sheet, props);
    }

    /**
     * Unversioned sheets always pass. For versioned sheets the header must be at least the version
     * count: with a count of 5, a header of 4 fails and 5 or more passes. JAX-RS supplies 0 for an
     * absent int header, which fails once the count is above 0.
     */
    private boolean isCurrentVersion(PropSheet propSheet, int version) {
        boolean result = true;
        PersistenceData persistenceData = propSheet.getPersistenceData();
        
        if (propSheet.isVersioned()) { 
            if (version < persistenceData.getVersionCount()) {
                result = false;
            }
        }
        
        return result;
    }
    
    /**
     * Strip unwanted characters from prop names
     */
    private String sanitizePropNames(String inputString) {
    	// Each pattern is a single control character, so a name such as 'a<TAB>b' becomes 'ab'.
    	inputString = inputString.replaceAll("\n", "");
    	inputString = inputString.replaceAll("\r", "");
    	inputString = inputString.replaceAll("\t", "");
    	inputString = inputString.replaceAll("\f", "");
    	return inputString;
    }
    
    /**
     * Strip unwanted characters from prop values
     */
    private String sanitizePropValues(String inputString) {
    	// Null passes through, which happens when a defined property is absent from the batch
    	// text.
    	if (inputString == null) {
    		return null;
    	}
    	inputString = inputString.replaceAll("\f", "");
    	return inputString;
    }
    
    private void assertRead(PropSheet propSheet) {
        if (propSheet != null) {
            // A null sheet skips the check; otherwise the interceptor registry decides whether the
            // read is allowed.
            InterceptorRegistryLookup.getInterceptorRegistry().interceptRead(propSheet);
        }
    }
    
    private void assertModifiable(PropSheet propSheet) {
        if (propSheet != null) {
            // A null sheet skips the check; otherwise the interceptor registry decides whether the
            // write is allowed.
            InterceptorRegistryLookup.getInterceptorRegistry().interceptWrite(propSheet);
        }
    }
}
