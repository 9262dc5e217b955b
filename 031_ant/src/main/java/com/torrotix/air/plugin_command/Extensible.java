package com.torrotix.air.plugin_command;

/**
 * This interface indicates that an element can have plug-in extensions.
 */
public interface Extensible {

    /** Gets the extensions for this element, may be null. */
    public Extension getExtension();

    /** Sets the extensions for this element, may be null. */
    public void setExtension(Extension extension);
}
