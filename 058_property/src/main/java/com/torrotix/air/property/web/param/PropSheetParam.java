package com.torrotix.air.property.web.param;

import com.torrotix.air.property.interceptors.InterceptorRegistryLookup;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_sheet.PropSheetFactoryRegistry;
import com.torrotix.air.vc.Handle;
import com.torrotix.commons.webext.util.AbstractParam;

import java.util.UUID;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

/**
 * Parameter that resolves a property value group by id or handle,
 * answering 404/Not Found if there is none.
 *
 */
public class PropSheetParam
        extends AbstractParam<PropSheet> {  
    
    /**
     * Constructor
     *
     * @param value the property value group
     */
    public PropSheetParam(PropSheet value) {
        super(value);
    }

    /**
     * Constructor
     *
     * @param param a valid group id or handle
     * @throws WebApplicationException 404 if no such group.
     */
    public PropSheetParam(String param) 
            throws WebApplicationException {
        super(param);
    }

    /* (non-Javadoc)
     * @see com.torrotix.commons.webext.util.AbstractParam#parse(java.lang.String)
     */
    @Override
    protected PropSheet parse(String param) 
            throws Throwable {
        PropSheet result;
        
        // The parameter is tried as a UUID first, and anything UUID.fromString rejects is looked
        // up as a handle. A handle that parses as a UUID is only looked up by id.
        try {
            UUID id = UUID.fromString(param);
            result = 
                    PropSheetFactoryRegistry.getFactory().getPropSheetForId(id);
        }
        catch (IllegalArgumentException e) {
            result = 
                    PropSheetFactoryRegistry.getFactory().getPropSheetForHandle(new Handle(param));
        }
        
        // Both lookups end here, so an unknown id or handle answers 404 with the parameter echoed
        // in the body.
        if (result == null) {
            throw new WebApplicationException(
                    Response.status(Response.Status.NOT_FOUND)
                        .entity("No property value group for parameter " + param)
                        .build());
        }
        
        // Read interception runs only on a sheet that was found, after the 404 check.
        InterceptorRegistryLookup.getInterceptorRegistry().interceptRead(result);

        
        return result;
    }
}
