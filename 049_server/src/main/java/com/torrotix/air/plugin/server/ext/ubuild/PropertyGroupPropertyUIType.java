package com.torrotix.air.plugin.server.ext.ubuild;

/**
 * The different types of pluginproperty uis
 */
public enum PropertyGroupPropertyUIType {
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
	/** some prop from source tab */
	sourcePropSheetRef,
	/** some prop from repo prop sheet */
	repoPropSheetRef,
	/** some prop from prop sheet of one of the automation steps */
	automationPropSheetRef,
}
