package com.torrotix.air.property.prop_sheet_group;

import com.torrotix.air.property.PropertyFactoryRegistry;

/**
 * PropSheetGroupFactoryRegistry holds and provides access to the instance of the PropSheetGroupFactory 
 * singleton that should be used for this JVM.
 */
public final class PropSheetGroupFactoryRegistry extends
        PropertyFactoryRegistry<PropSheetGroupFactory> {
    /**
     * Created eagerly when the class loads; it is the only instance, since the constructor is
     * private.
     */
    private static PropSheetGroupFactoryRegistry instance = new PropSheetGroupFactoryRegistry();
    
    public static PropSheetGroupFactoryRegistry getInstance() {
        return instance;
    }
    
    /**
     * Shorthand for getInstance().getInstanceFactory().
     */
    public static PropSheetGroupFactory getFactory() {
        return instance.getInstanceFactory();
    }
    
    private PropSheetGroupFactoryRegistry() {
        super();
    }
}
