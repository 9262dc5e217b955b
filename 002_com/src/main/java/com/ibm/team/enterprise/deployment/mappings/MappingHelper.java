package com.ibm.team.enterprise.deployment.mappings;

import com.ibm.torrotix.zos.dataset.util.DatasetHelper;

/**
 * Dataset name wildcards of mapping rules: * for any characters, % for one.
 */
public final class MappingHelper {

	private MappingHelper() {
	}

	public static boolean containsWildcardCharacter(String datasetName) {
		return datasetName.contains("*") || datasetName.contains("%");
	}

	/**
	 * "DEV.*.LOAD" gives "DEV..*.LOAD", matched against whole names with String.matches.
	 */
	public static String convertWildcardsToRegularExp(String datasetName) {
		return DatasetHelper.makeRegexPattren(datasetName).replace("%", ".");
	}

}
