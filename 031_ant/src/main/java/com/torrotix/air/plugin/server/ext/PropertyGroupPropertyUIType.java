package com.torrotix.air.plugin.server.ext;

/**
 * Represents all the legal UI types of a plugin property.
 *
 */
public enum PropertyGroupPropertyUIType {
    textBox,
    textAreaBox,
    checkBox,
    selectBox,
    multiSelectBox,
    httpSelectBox,
    secureBox,
    sourcePropSheetRef,
    repoPropSheetRef;
}
