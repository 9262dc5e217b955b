package com.torrotix.air.property.web.param;

import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.air.property.prop_sheet_def.PropSheetDefFactoryRegistry;
import com.torrotix.air.vc.Handle;
import com.torrotix.commons.webext.util.AbstractParam;

import java.util.UUID;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

/**
 * Parameter that resolves a property definition group by id or handle,
 * answering 404/Not Found if there is none.
 *
 */
public class PropSheetDefParam
        extends AbstractParam<PropSheetDef> {
    
    /**
     * Constructor
     *
     * @param value the property definition group
     */
    public PropSheetDefParam(PropSheetDef value) {
        super(value);
    }

    /**
     * Constructor
     *
     * @param param a valid group id or handle
     * @throws WebApplicationException 404 if no such group.
     */
    public PropSheetDefParam(String param) 
            throws WebApplicationException {
        super(param);
    }

    /* (non-Javadoc)
     * @see com.torrotix.commons.webext.util.AbstractParam#parse(java.lang.String)
     */
    @Override
    protected PropSheetDef parse(String param) 
            throws Throwable {
        PropSheetDef result;
        
        // The parameter is tried as a UUID first, and anything UUID.fromString rejects is looked
        // up as a handle. A handle that parses as a UUID is only looked up by id.
        try {
            UUID id = UUID.fromString(param);
            result = 
                    PropSheetDefFactoryRegistry.getFactory().getPropSheetDefForId(id);
        }
        catch (IllegalArgumentException e) {
            result = 
                    PropSheetDefFactoryRegistry.getFactory().getPropSheetDefForHandle(new Handle(param));
        }
        
        // Both lookups end here, so an unknown id or handle answers 404 with the parameter echoed
        // in the body.
        if (result == null) {
            throw new WebApplicationException(
                    Response.status(Response.Status.NOT_FOUND)
                        .entity("No property definition group for parameter " + param)
                        .build());
        }
        
        return result;
    }
}
