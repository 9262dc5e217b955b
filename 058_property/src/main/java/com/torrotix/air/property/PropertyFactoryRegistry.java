package com.torrotix.air.property;

/**
 * Base of the singleton registries that hand the configured factory to the model.
 * PropertyConfiguration.configureStandardFactories installs the default ones.
 */
public abstract class PropertyFactoryRegistry<F> {
    private volatile F factory;

    public F getInstanceFactory() {
        return factory;
    }

    public void setFactory(F factory) {
        this.factory = factory;
    }
}
