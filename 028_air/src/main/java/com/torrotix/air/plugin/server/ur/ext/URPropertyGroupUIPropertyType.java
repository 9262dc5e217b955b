package com.torrotix.air.plugin.server.ur.ext;

/**
 * How a property-group of a release step is laid out: its properties together in a titled
 * section, or on a tab of their own.
 */
public enum URPropertyGroupUIPropertyType {
    section,
    tab;
}
