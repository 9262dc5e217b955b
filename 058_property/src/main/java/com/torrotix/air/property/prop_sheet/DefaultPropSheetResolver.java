package com.torrotix.air.property.prop_sheet;

import com.torrotix.air.vc.Handle;

import java.util.UUID;

/**
 * Resolves a reference that holds either a sheet id or a vc handle ("path.version").
 */
public class DefaultPropSheetResolver implements PropSheetResolver {

    @Override
    public PropSheet resolveReference(String propSheetRef) {
        PropSheet result;
        try {
            result = PropSheetFactoryRegistry.getFactory().getPropSheetForId(UUID.fromString(propSheetRef));
        }
        catch (IllegalArgumentException e) {
            result = PropSheetFactoryRegistry.getFactory().getPropSheetForHandle(new Handle(propSheetRef));
        }
        return result;
    }
}
