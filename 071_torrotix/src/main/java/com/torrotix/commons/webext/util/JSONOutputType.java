package com.torrotix.commons.webext.util;

/**
 * Which parts AbstractResource.toJSON writes: BASIC always, LINKED and EXTENDED on top, ALL for
 * all three; EXPORT alone gives the export form.
 */
public enum JSONOutputType {
    BASIC,
    LINKED,
    EXTENDED,
    ALL,
    EXPORT
}
