package com.torrotix.air.property.prop_sheet_def;

import com.torrotix.air.property.PropertyFactoryRegistry;

/**
 * A singleton registry to make the registered PropSheetDefFactory available to the model.
 */
public final class PropSheetDefFactoryRegistry extends PropertyFactoryRegistry<PropSheetDefFactory> {
    static private PropSheetDefFactoryRegistry instance = new PropSheetDefFactoryRegistry();

    static public PropSheetDefFactoryRegistry getInstance() {
        return instance;
    }

    static public PropSheetDefFactory getFactory() {
        return instance.getInstanceFactory();
    }

    private PropSheetDefFactoryRegistry() {}
}
