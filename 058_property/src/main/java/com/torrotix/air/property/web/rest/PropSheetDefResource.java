/*
 * Exposes JAX-RS endpoints under "propSheetDef" for reading and editing property sheet definitions
 * and their property definitions, and for resolving the allowed values of HTTP-backed properties.
 * Each request turns a PropSheetDefParam into a PropSheetDef, applies field changes parsed from a
 * JSON body, and renders the result back as JSON; per-property work is handed to PropDefResource.
 * The three resolveHttpValues routes share filterHttpValues, which shrinks the value list in place
 * by a wildcard label filter and a "Range" header and reports the window in a "Content-Range"
 * header. Deletion wraps its work in the flush-mode helpers at the bottom, which reach the current
 * session through PropertyConfiguration.
 */
package com.torrotix.air.property.web.rest;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.property.PropertyConfiguration;
import com.torrotix.air.property.lookup.PropSheetHelpersLookup;
import com.torrotix.air.property.prop_def.PropDef;
import com.torrotix.air.property.prop_def.PropDef.PropDefType;
import com.torrotix.air.property.prop_def.PropDefAllowedValue;
import com.torrotix.air.property.prop_def.http.HttpPropInfo;
import com.torrotix.air.property.prop_def.http.HttpPropInfoHelper;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.air.property.prop_sheet_def.PropSheetDefFactory;
import com.torrotix.air.property.prop_sheet_def.PropSheetDefFactoryRegistry;
import com.torrotix.air.property.web.param.PropSheetDefParam;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.commons.webext.util.AbstractResource;
import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.commons.webext.util.JSONUtilities;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;
import org.hibernate.FlushMode;

@Path("propSheetDef")
public class PropSheetDefResource extends AbstractResource<PropSheetDef> {

    /**
     * Shared instance returned by getInstance, so other code can reuse these JSON helpers without
     * constructing a resource.
     */
    private static PropSheetDefResource instance = new PropSheetDefResource();

    public static PropSheetDefResource getInstance() {
        return instance;
    }

    /**
     * Builds the summary JSON. Versioned definitions add their persistence details and a
     * resolveHttpValues URL keyed by path, while unversioned ones key that URL by id.
     */
    protected JSONObject getBasicJSON(PropSheetDef propSheetDef) throws Exception {
        JSONObject result = new JSONObject();

        result.put("id", propSheetDef.getId());
        result.put("name", propSheetDef.getName());
        result.put("description", propSheetDef.getDescription());

        if (propSheetDef.isVersioned()) {
            result.put("path", propSheetDef.getPersistenceData().getPath());
            result.put("version", propSheetDef.getPersistenceData().getRelativeVersion());
            result.put("versionCount", propSheetDef.getPersistenceData().getVersionCount());
            result.put("commit", propSheetDef.getPersistenceData().getCommit());
            // The path's slashes become '&' before URL-encoding, so the path stays a single URL
            // segment. For example, "a/b" becomes "a%26b", giving
            // "property/propSheetDef/a%26b.-1/resolveHttpValues".
            result.put("resolveHttpValuesUrl", "property/propSheetDef/"
                    + URLEncoder.encode(propSheetDef.getPersistenceData().getPath().replace('/', '&'), "UTF-8")
                    + ".-1/resolveHttpValues");
            result.put("versioned", true);
        }
        else {
            result.put("versioned", false);
            result.put("resolveHttpValuesUrl", "property/propSheetDef/" + propSheetDef.getId() + "/resolveHttpValues");
        }

        return result;
    }

    /**
     * Creates a new PropertySheetDefinition.
     * @return JSONObject containing properties of the Property Set Definition
     * @throws Exception
     */
    @PUT
    @Produces( { MediaType.APPLICATION_JSON })
    public JSONObject createPropSheetDef(String input) throws Exception {
        // Creates an empty definition through the registered factory, passing null for both
        // arguments, then copies name and description from the body. The response uses BASIC
        // output, while the GET route uses ALL.
        PropSheetDefFactory factory = PropSheetDefFactoryRegistry.getFactory();
        PropSheetDef propSheetDef = factory.createPropSheetDef(null, null);
        JSONObject submittedJson = new JSONObject(input);
        setValuesFromJSON(propSheetDef, submittedJson);
        return toJSON(propSheetDef, JSONOutputType.BASIC);
    }

    /**
     * Returns a Property Set Definition.
     * @param propSheetDefParam
     * @throws Exception
     */
    @GET
    @Path("{propSheetDef}")
    @Produces( { MediaType.APPLICATION_JSON })
    public JSONObject getPropSheetDef(@PathParam("propSheetDef") PropSheetDefParam propSheetDefParam) throws Exception {
        // getValue resolves the path segment to the definition, and ALL requests the fullest
        // rendering.
        PropSheetDef propSheetDef = propSheetDefParam.getValue();
        return toJSON(propSheetDef, JSONOutputType.ALL);
    }

    @PUT
    @Path("{propSheetDef}")
    public JSONObject updatePropSheetDef(@PathParam("propSheetDef") PropSheetDefParam propSheetDefParam,
            String input) throws Exception {
        // Only name and description are applied here; property definitions are edited through the
        // propDefs routes.
        PropSheetDef propSheetDef = propSheetDefParam.getValue();
        JSONObject submittedJson = new JSONObject(input);
        setValuesFromJSON(propSheetDef, submittedJson);
        return toJSON(propSheetDef);
    }

    /**
     * Both setters run even when a key is absent from the body, so the field then takes whatever
     * getStringFromJsonObject yields for a missing key rather than keeping its old value.
     */
    public void setValuesFromJSON(PropSheetDef propSheetDef, JSONObject submittedJson) throws Exception {
        String name = JSONUtilities.getStringFromJsonObject(submittedJson, "name");
        String description = JSONUtilities.getStringFromJsonObject(submittedJson, "description");

        propSheetDef.setName(name);
        propSheetDef.setDescription(description);
    }

    @PUT
    @Path("{propSheetDef}/propDefs")
    @Produces( { MediaType.APPLICATION_JSON })
    public JSONObject createPropDef(@PathParam("propSheetDef") PropSheetDefParam propSheetDefParam,
            String input) throws Exception {
        JSONObject submittedJson = new JSONObject(input);
        PropSheetDef propSheetDef = propSheetDefParam.getValue();
        String name = JSONUtilities.getStringFromJsonObject(submittedJson, "name");
        // Trimmed so that surrounding whitespace does not become part of the name that later
        // getPropDef lookups match against.
        name = name.trim();
        PropDef propDef = new PropDef(propSheetDef, name);
        // The new definition is attached to the sheet first; PropDefResource then fills its
        // remaining fields from the same body and renders it.
        propSheetDef.addPropDef(propDef);
        PropDefResource.getInstance().setValuesFromJSON(propDef, submittedJson);
        return PropDefResource.getInstance().toJSON(propDef);
    }

    @GET
    @Path("{propSheetDef}/resolveHttpValues")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray testDefaultHttpValues(@PathParam("propSheetDef") PropSheetDefParam propSheetDefParam,
                                           @QueryParam("label") String labelFilter,
                                           @HeaderParam("Range") String range,
                                           @Context HttpServletResponse response,
                                           @QueryParam("httpUrl") String httpUrl,
                                           @QueryParam("httpUsername") String httpUsername,
                                           @QueryParam("httpFormat") String httpFormat,
                                           @QueryParam("httpBasePath") String httpBasePath,
                                           @QueryParam("httpValuePath") String httpValuePath,
                                           @QueryParam("httpLabelPath") String httpLabelPath,
                                           @QueryParam("httpPassword") String httpPassword,
                                           @QueryParam("propDefName") String propDefName) throws Exception {
        // propDefName only lets testValues reuse a stored password. If this lookup yields null,
        // the submitted password is used as given.
        PropSheetDef propSheetDef = propSheetDefParam.getValue();
        PropDef propDef = propSheetDef.getPropDef(propDefName);
        return testValues(propDef, labelFilter, range, response, httpUrl, httpUsername,
                httpFormat, httpBasePath, httpValuePath, httpLabelPath, httpPassword);
    }

    @GET
    @Path("noPropSheet/resolveHttpValues")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray testDefaultHttpValuesNoPropSheet(@QueryParam("label") String labelFilter,
                                                      @HeaderParam("Range") String range,
                                                      @Context HttpServletResponse response,
                                                      @QueryParam("httpUrl") String httpUrl,
                                                      @QueryParam("httpUsername") String httpUsername,
                                                      @QueryParam("httpFormat") String httpFormat,
                                                      @QueryParam("httpBasePath") String httpBasePath,
                                                      @QueryParam("httpValuePath") String httpValuePath,
                                                      @QueryParam("httpLabelPath") String httpLabelPath,
                                                      @QueryParam("httpPassword") String httpPassword) throws Exception {

        // Same as the sheet-scoped test route but with no PropDef, so the submitted password is
        // always used exactly as sent.
        return testValues(null, labelFilter, range, response, httpUrl, httpUsername,
                httpFormat, httpBasePath, httpValuePath, httpLabelPath, httpPassword);
    }

    public JSONArray testValues(PropDef propDef,
                                String labelFilter,
                                String range,
                                HttpServletResponse response,
                                String httpUrl,
                                String httpUsername,
                                String httpFormat,
                                String httpBasePath,
                                String httpValuePath,
                                String httpLabelPath,
                                String httpPassword) throws Exception {

        // Builds a fresh HttpPropInfo from the query parameters, so settings that are not yet
        // saved can be tried without changing any PropDef.
        HttpPropInfo info = new HttpPropInfo();
        info.setUrl(httpUrl);
        info.setUsername(httpUsername);

        info.setFormatName(httpFormat);
        info.setBasePath(httpBasePath);
        info.setValuePath(httpValuePath);
        info.setLabelPath(httpLabelPath);

        // The stored password is not sent to the client; a submitted "****"
        // means the password saved on the PropDef should be used with its saved URL.
        if (propDef != null && "****".equals(httpPassword)
                && httpUrl != null && httpUrl.equals(propDef.getHttpPropInfo().getUrl())) {
            info.setPassword(propDef.getHttpPropInfo().getPassword());
        }
        else {
            info.setPassword(httpPassword);
        }

        // The helper turns the info into allowed values. That list is then filtered and paged in
        // place before being rendered as JSON.
        HttpPropInfoHelper helper = PropSheetHelpersLookup.getHttpPropInfoHelper();
        List<PropDefAllowedValue> allowedValues = helper.getAllowedValues(info);

        filterHttpValues(allowedValues, labelFilter, range, response);

        return new PropDefResource().getAllowedValuesJson(allowedValues);
    }

    /**
     * Returns a list of allowed values for a property whose type is HTTP.
     */
    @GET
    @Path("{propSheetDef}/resolveHttpValues/{propDefName}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray resolveHttpValues(@PathParam("propSheetDef") PropSheetDefParam propSheetDefParam,
                                       @PathParam("propDefName") String propDefName,
                                       @QueryParam("label") String labelFilter,
                                       @HeaderParam("Range") String range,
                                       @Context HttpServletResponse response) throws Exception {

        // A name that matches no property on this sheet is reported as a translatable error
        // instead of returning an empty result.
        PropSheetDef propSheetDef = propSheetDefParam.getValue();
        PropDef propDef = propSheetDef.getPropDef(propDefName);
        if (propDef == null) {
            throw new TranslatableException("No PropDef found by that name on this PropSheetDef.");
        }

        JSONArray result = new JSONArray();

        // Properties whose type is not HTTP-based produce an empty array rather than an error.
        if (propDef.getType().isHttpBased()) {
            // filterHttpValues edits the list it is given, so it operates on exactly the list
            // returned here.
            List<PropDefAllowedValue> allowedValues = propDef.getHttpPropInfo().getAllowedValues();
            filterHttpValues(allowedValues, labelFilter, range, response);
            result = new PropDefResource().getAllowedValuesJson(allowedValues);
        }

        return result;
    }

    /**
     * Applies the label filter before paging, so the total in "Content-Range" counts only the
     * labels that passed the filter. The response is touched only when a Range value matches the
     * expected form.
     */
    private void filterHttpValues(List<PropDefAllowedValue> allowedValues, String labelFilter, String range, HttpServletResponse response) {
        if (!StringUtil.isEmpty(labelFilter)) {
            // Convert user filter to regex format
            String namePatternRegex = Pattern.quote(labelFilter)
                    .replace("?", "\\E.?\\Q")
                    .replace("*", "\\E.*\\Q");

            // ListIterator.remove lets entries be dropped while the list is being walked.
            ListIterator<PropDefAllowedValue> it = allowedValues.listIterator();
            while (it.hasNext()) {
                PropDefAllowedValue allowedValue = it.next();
                if (!allowedValue.getLabel().matches(namePatternRegex)) {
                    it.remove();
                }
            }
        }

        if (!StringUtil.isEmpty(range)) {
            // Expects "items=start-end" with an inclusive end. Any other value leaves the list
            // unpaged and sends no header.
            Pattern pattern = Pattern.compile("items=(\\d*)-(\\d*)");
            Matcher matcher = pattern.matcher(range);
            if (matcher.find()) {
                int startIndex = Integer.valueOf(matcher.group(1));
                // Example: "items=10-19" on 100 values gives start 10 and end 20, keeping indices
                // 10 to 19. Both "items=90-" and "items=90-150" end at 100.
                int endIndex = matcher.group(2).isEmpty() ? allowedValues.size()
                        : Integer.valueOf(matcher.group(2)) + 1;  // Add 1, subList() end is exclusive

                // The total is read before trimming, so the header reports the full filtered
                // count.
                int total = allowedValues.size();
                if (endIndex > allowedValues.size()) {
                    endIndex = allowedValues.size();
                }

                // A start at or past the end empties the list. For example, "items=50-" on 30
                // values clears it, and the header then reads "50-29/30".
                if (startIndex >= endIndex) {
                    allowedValues.clear();
                }
                else {
                    // The window is copied first because retainAll would otherwise be reading a
                    // view of the very list it is changing. retainAll then keeps entries equal to
                    // one inside the window.
                    List<PropDefAllowedValue> sublist = new ArrayList<PropDefAllowedValue>(allowedValues.subList(startIndex, endIndex));
                    allowedValues.retainAll(sublist);
                }

                // We'll use the "Range" and "Content-Range" HTTP headers to help us
                StringBuilder sb = new StringBuilder();
                // Reports the window as inclusive indices over the total, for example "10-19/100"
                // for the 100-value case above.
                sb.append(startIndex)
                  .append('-')
                  .append(endIndex - 1)
                  .append('/')
                  .append(total);
                response.addHeader("Content-Range", sb.toString());
            }
        }
    }

    /**
     * Returns the allowed value matching the given value for a property of type HTTP.
     */
    @GET
    @Path("{propSheetDef}/resolveHttpValues/{propDefName}/{propValue}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject resolveSingleHttpValue(@PathParam("propSheetDef") PropSheetDefParam propSheetDefParam,
            @PathParam("propDefName") String propDefName, @PathParam("propValue") String propValue) throws Exception {
        PropSheetDef propSheetDef = propSheetDefParam.getValue();
        PropDef propDef = propSheetDef.getPropDef(propDefName);
        if (propDef == null) {
            throw new TranslatableException("No PropDef found by that name on this PropSheetDef.");
        }
        JSONObject result = null;
        if (propDef.getType().isHttpBased()) {
            List<PropDefAllowedValue> allowedValues = propDef.getHttpPropInfo().getAllowedValues();
            PropDefAllowedValue singleValue = null;
            // Picks the first entry whose value equals propValue exactly. If none matches, or the
            // type is not HTTP-based, the response body is null.
            for (PropDefAllowedValue allowedValue : allowedValues) {
                if (allowedValue.getValue().equals(propValue)) {
                    singleValue = allowedValue;
                    break;
                }
            }
            if (singleValue != null) {
                result = new PropDefResource().getAllowedValueJson(singleValue);
            }
        }
        return result;
    }

    /**
     * Returns the PropSheetDef's PropDefs.
     * @param propSheetDefParam
     * @throws Exception
     */
    @GET
    @Path("{propSheetDef}/propDefs")
    @Produces( { MediaType.APPLICATION_JSON })
    public JSONArray getPropSheetDefPropDefs(@PathParam("propSheetDef") PropSheetDefParam propSheetDefParam)
            throws Exception {
        PropSheetDef propSheetDef = propSheetDefParam.getValue();
        return getPropDefs(propSheetDef);
    }

    /**
     * Renders every non-hidden entry of getPropDefList and passes outputTypes through to
     * PropDefResource.toJSON. Entries not found in getDirectPropDefList are flagged "inherited"
     * true.
     */
    public JSONArray getPropDefs(PropSheetDef propSheetDef, JSONOutputType ... outputTypes) throws Exception {
        JSONArray result = new JSONArray();
        List<PropDef> directPropDefList = propSheetDef.getDirectPropDefList();
        for (PropDef propDef : propSheetDef.getPropDefList()) {
            if (propDef.isHidden()) {
                continue;
            }
            JSONObject propDefJson = PropDefResource.getInstance().toJSON(propDef, outputTypes);
            propDefJson.put("inherited", !directPropDefList.contains(propDef));
            result.put(propDefJson);
        }
        return result;
    }

    /**
     * Default rendering is BASIC; both the GET propDefs route and the response of updatePropDefs
     * use it.
     */
    public JSONArray getPropDefs(PropSheetDef propSheetDef) throws Exception {
        return getPropDefs(propSheetDef, JSONOutputType.BASIC);
    }

    /**
     * Same walk and "inherited" flag as getPropDefs, but each entry comes from
     * PropDefResource.getUnsafeJSON instead of toJSON.
     */
    public JSONArray getUnsafePropDefs(PropSheetDef propSheetDef) throws Exception {
        JSONArray result = new JSONArray();
        List<PropDef> directPropDefList = propSheetDef.getDirectPropDefList();
        for (PropDef propDef : propSheetDef.getPropDefList()) {
            if (propDef.isHidden()) {
                continue;
            }
            JSONObject propDefJson = PropDefResource.getInstance().getUnsafeJSON(propDef);
            propDefJson.put("inherited", !directPropDefList.contains(propDef));
            result.put(propDefJson);
        }
        return result;
    }

    @PUT
    @Path("{propSheetDef}/propDefs/{propDefName}")
    @Produces( { MediaType.APPLICATION_JSON })
    public JSONObject updatePropDef(@PathParam("propSheetDef") PropSheetDefParam propSheetDefParam,
            @PathParam("propDefName") String propDefName, String input) throws Exception {
        JSONObject submittedJson = new JSONObject(input);
        PropSheetDef propSheetDef = propSheetDefParam.getValue();
        PropDef propDef = propSheetDef.getPropDef(propDefName);
        if (propDef == null) {
            // Unlike the other lookups in this resource, this error message names the missing
            // property.
            throw new TranslatableException("No property definition named '%s' was found to update.", propDefName);
        }
        PropDefResource.getInstance().setValuesFromJSON(propDef, submittedJson);
        return PropDefResource.getInstance().toJSON(propDef);
    }

    @DELETE
    @Path("{propSheetDef}/propDefs/{propDefName}")
    public void deletePropDef(@PathParam("propSheetDef") PropSheetDefParam propSheetDefParam,
            @PathParam("propDefName") String propDefName) throws Exception {
        // Saves the session's flush mode, flushes pending changes under COMMIT, then removes the
        // PropDef. The finally block restores the saved mode even when the name is not found and
        // the exception propagates.
        FlushMode currentMode = getFlushMode();  // store, so we don't muck with other flush modes in play
        try {
            // flush pending changes using FlushMode.COMMIT before removing the PropDef
            setFlushMode(FlushMode.COMMIT);
            flush();

            PropSheetDef propSheetDef = propSheetDefParam.getValue();
            PropDef propDef = propSheetDef.getPropDef(propDefName);

            if (propDef == null) {
                throw new TranslatableException("No PropDef found by that name on this PropSheetDef.");
            }
            else {
                propSheetDef.removePropDef(propDef);
            }
        }
        finally { // do what should be done in all cases, and reset the FlushMode back
            setFlushMode(currentMode);
        }
    }

    /**
     * Updates the PropDefs of a property set def from a submitted list,
     * optionally deleting those not in the list.
     * @return A JSONArray representation of the PropertyDef entries
     * @param propSheetDefParam
     * @throws Exception
     */
    @PUT
    @Path("{propSheetDef}/propDefs/update/{deleteExtraProps}")
    @Produces( { MediaType.APPLICATION_JSON })
    public JSONArray updatePropDefs(@PathParam("propSheetDef") PropSheetDefParam propSheetDefParam,
                                @PathParam("deleteExtraProps") Boolean deleteExtraProps,
                                String input) throws Exception {
        // The body is a JSON array of property entries keyed by "name". The path flag decides
        // whether sheet properties missing from the array are removed before any updates run.
        JSONArray propDefs = new JSONArray(input);

        PropSheetDef propSheetDef = propSheetDefParam.getValue();
        List<PropDef> currentPropDefs = propSheetDef.getPropDefList();

        // first check if user wanted extra props deleted and remove them
        if (deleteExtraProps) {
            for (PropDef currentProp : currentPropDefs) {
                // check to see if no longer contained in new Json, so can delete
                boolean found = false;
                for (int index = 0; index < propDefs.length() && !found; index++) {
                    JSONObject entry = propDefs.getJSONObject(index);
                    String name = JSONUtilities.getStringFromJsonObject(entry, "name");
                    // Names are compared with equals, so any difference in case or whitespace
                    // counts as missing and the property is removed.
                    if (name.equals(currentProp.getName())) {
                        found = true;
                    }
                }
                if (!found) {
                    // couldn't find it in submitted JSON, so delete it
                    propSheetDef.removePropDef(currentProp);
                }
            }
        }


        // now update values, and add missing PropDefs to the PropSheetDef
        for(int index = 0; index < propDefs.length(); index++) {
            // Second pass: each entry updates the PropDef with its name, or creates one when none
            // exists.
            PropDefType propDefType = null;
            JSONObject entry = (JSONObject) propDefs.get(index);
            String propDefName = JSONUtilities.getStringFromJsonObject(entry, "name");
            String propDefTypeString = JSONUtilities.getStringFromJsonObject(entry, "type");
            if (!StringUtil.isEmpty((propDefTypeString))) {
                // valueOf needs the exact enum constant name and throws IllegalArgumentException
                // for any other string.
                propDefType = PropDefType.valueOf(propDefTypeString);
            }
            String propDefValue = JSONUtilities.getStringFromJsonObject(entry, "value");
            Boolean propDefRequired = JSONUtilities.getBooleanFromJsonObject(entry, "required");
            String propDefDescription = JSONUtilities.getStringFromJsonObject(entry, "description");
            String propDefLabel = JSONUtilities.getStringFromJsonObject(entry, "label");
            String propDefPattern = JSONUtilities.getStringFromJsonObject(entry, "pattern");

            PropDef propDef = propSheetDef.getPropDef(propDefName);

            if (StringUtil.isEmpty(propDefLabel)) {
                propDefLabel = propDefName; // fall back to the name when no label was given
            }

            if (propDef == null) {
                // New definitions default to TEXT when the entry gives no type.
                propDef = propSheetDef.createPropDef(propDefType == null ? PropDefType.TEXT : propDefType, propDefName);
            }

            if (propDefType != null) {
                propDef.setType(propDefType);
            }
            if (propDefPattern != null) {
                // test that is a valid regex
                try {
                    // The pattern is checked by compiling it. An invalid pattern stops the request
                    // with a RuntimeException, and by then entries earlier in the array have
                    // already been applied to their PropDefs.
                    Pattern.compile(propDefPattern);
                }
                catch (Exception e) {
                    throw new RuntimeException("The regular expression submitted was not valid. "
                            + "Please submit a valid regular expression.");
                }
                propDef.setPattern(propDefPattern);
            }

            // Each field is written only when the entry supplies it, so omitted keys keep the
            // existing value. The label is always written because it falls back to the name.
            if (propDefValue != null) {
                propDef.setDefaultValue(propDefValue);
            }

            if (propDefRequired != null) {
                propDef.setRequired(propDefRequired);
            }
            if (propDefDescription != null) {
                propDef.setDescription(propDefDescription);
            }
            if (propDefLabel != null) {
                propDef.setLabel(propDefLabel);
            }
        }

        return getPropDefs(propSheetDef);
    }

    /**
     * Method for fetching the property configuration.
     * @return The PropertyConfiguration
     */
    private PropertyConfiguration getPropertyConfiguration() {
        // Every session helper below goes through this singleton's session lookup on each call, so
        // each one acts on whatever session is current at that moment.
        return PropertyConfiguration.getInstance();
    }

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
