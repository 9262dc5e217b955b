package com.torrotix.air.property.interceptors;

import com.torrotix.air.vc.interceptors.InterceptorRegistry;

/**
 * Gives the property code the interceptor registry that guards reads and writes of persistents.
 */
public class InterceptorRegistryLookup {
    public static InterceptorRegistry getInterceptorRegistry() {
        return InterceptorRegistry.getInstance();
    }
}
