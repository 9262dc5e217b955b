/*
 * Finds the VCHelper for either a persistent's class or an object element name, searching the
 * helpers in the order they were registered. A class lookup first looks for an exact class match,
 * which must be unique. If there is none, it falls back to a helper whose persistent class is a
 * supertype or interface of the class. An element lookup needs exactly one helper with that name.
 * Every lookup throws a RuntimeException when nothing matches, so a caller never gets null.
 */
package com.torrotix.air.vc;

import java.util.ArrayList;
import java.util.List;

/**
 * The registry that stores the VCHelpers for looking up which helper to
 * use for the particular persistent object
 */
public class VCHelperRegistry {
    /**
     * Registration order matters only in the assignable fallback, where the last matching helper
     * wins.
     */
    private List<VCHelper<?>> registry;
    
    public VCHelperRegistry() {
        this.registry = new ArrayList<VCHelper<?>>();
    }
    
    public void registerHelper(VCHelper<?> helper) {
        registry.add(helper);
    }
    
    @SuppressWarnings("unchecked")
    public <T> VCHelper<T> getHelper(Class<T> clazz) {
        VCHelper<T> result = null;
        
        // search for an exact match first
        for (VCHelper<?> helper : registry) {
            if (helper.getPersistentClass().equals(clazz)) {
                if (result != null) {
                    throw new RuntimeException("More than one VCHelper would take " +
                            "class " + clazz + " " + "(" +
                            result.getClass() + " and " + 
                            helper.getClass() + ")");
                }
                result = (VCHelper<T>) helper;
            }
        }
        
        // now search for an assignable match
        if (result == null) {
            // No ambiguity check here: with helpers for both Object and a base class, a subclass
            // gets whichever of them was registered later.
            for (VCHelper<?> helper : registry) {
                
                if (helper.getPersistentClass().isAssignableFrom(clazz)) {
                    result = (VCHelper<T>) helper;
                }
            }
        }
        
        if (result == null) {
            throw new RuntimeException("No helper found for class " + clazz);
        }
        
        return result;
    }

    /**
     * Matching is exact string equality on the element name; two helpers with the same name cause
     * an error when that name is looked up, not when they are registered.
     */
    public VCHelper<?> getHelper(String element) {
        VCHelper<?> result = null;
        for (VCHelper<?> helper : registry) {
            if (helper.getObjectElementName().equals(element)) {
                if (result != null) {
                    throw new RuntimeException("More than one VCHelper would take " +
                            "object element name " + element + " " + "(" +
                            result.getClass() + " and " + 
                            helper.getClass() + ")");
                }
                result = helper;
            }
        }
        
        if (result == null) {
            throw new RuntimeException("No helper found for element name " + element);
        }
        
        return result;
    }
}
