/*
 * Lists the UI control kinds a plugin command property may declare; each constant is only a name,
 * with no fields or behaviour.
 */
package com.torrotix.air.plugin.server.ext;

public enum PluginCommandPropertyUIType { 

    textBox, textAreaBox, checkBox, 
    selectBox, multiSelectBox, 
    secureBox, 
    sourcePropSheetRef,
    httpSelectBox, httpMultiSelectBox,
    httpCheckedMultiSelectBox, 
    scriptedSelectBox,
    scriptedCheckedMultiSelectBox, checkedMultiSelectBox,
    button, paragraph; 
}
