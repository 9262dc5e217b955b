/*
 * Holds one HttpPropInfoHelper created when the class loads and returns that same instance on
 * every call.
 */
package com.torrotix.air.property.lookup;

import com.torrotix.air.property.prop_def.http.HttpPropInfoHelper;

/**
 * Process-wide helpers of the property model.
 */
public class PropSheetHelpersLookup {
    private static final HttpPropInfoHelper httpPropInfoHelper = new HttpPropInfoHelper();

    public static HttpPropInfoHelper getHttpPropInfoHelper() {
        return httpPropInfoHelper;
    }
}
