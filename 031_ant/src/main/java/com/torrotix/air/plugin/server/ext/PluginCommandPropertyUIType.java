package com.torrotix.air.plugin.server.ext;

/**
 * Represents all the legal UI types of a plugin property.
 *
 */
public enum PluginCommandPropertyUIType {
    /**
     * This set is wider than PropertyGroupPropertyUIType: it has the scripted, checked, button and
     * paragraph types, but not repoPropSheetRef.
     */
    textBox,
    textAreaBox,
    checkBox,
    selectBox,
    multiSelectBox,
    secureBox,
    sourcePropSheetRef,
    httpSelectBox,
    httpMultiSelectBox,
    httpCheckedMultiSelectBox,
    scriptedSelectBox,
    scriptedMultiSelectBox,
    scriptedCheckedMultiSelectBox,
    checkedMultiSelectBox,
    button,
    paragraph;
}
