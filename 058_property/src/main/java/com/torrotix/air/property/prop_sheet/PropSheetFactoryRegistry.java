package com.torrotix.air.property.prop_sheet;

import com.torrotix.air.property.PropertyFactoryRegistry;

/**
 * A singleton registry to make registered factories available to the model.
 */
public final class PropSheetFactoryRegistry extends PropertyFactoryRegistry<PropSheetFactory> {
    /*==========  Class variables  ==========*/
    
    static private PropSheetFactoryRegistry instance = new PropSheetFactoryRegistry();
    
    /**
     * Get the singleton instance of this registry.
     */
    static public PropSheetFactoryRegistry getInstance() {
        // Created once when the class loads; the private constructor keeps it the only instance.
        return instance;
    }
    
    /*==========  Accessors/Mutators  ==========*/

    /**
     * Static delegate to instance method.
     */
    static public PropSheetFactory getFactory() {
        // Returns whatever factory has been registered on the singleton.
        return instance.getInstanceFactory();
    }
    
    /*==========  Construction  ==========*/
    
    private PropSheetFactoryRegistry() {}

}
