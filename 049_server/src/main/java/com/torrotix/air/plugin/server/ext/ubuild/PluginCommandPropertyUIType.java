package com.torrotix.air.plugin.server.ext.ubuild;

/**
 * The different types of property uis
 */
public enum PluginCommandPropertyUIType {
    /** standard text box */
    textBox,
    /** larger text areas for textBox inputs */
    textAreaBox,
    /** check box */
    checkBox,
    /** single-select select box */
    selectBox,
    /** multi-select box */
    multiSelectBox,
    /** secure text box */
    secureBox,
    /** some property from source tab */
    sourcePropSheetRef,
    /** some property from prop sheet of one of the automation steps */
    automationPropSheetRef,
}
