/*
 * Parses a newline-separated list of source,target dataset rules into two insertion-ordered maps.
 * One map holds sources containing wildcard characters and the other holds exact sources. The from
 * method loads every line during construction, so a malformed line makes from throw and no mapper
 * is returned. Wildcard sources are stored under their converted regular-expression form. Both
 * maps are handed out as the live instances.
 */
package com.ibm.team.enterprise.deployment.mappings;

import java.util.LinkedHashMap;

public class DatasetMapper {

	private final LinkedHashMap<String, String> sourceToTargetMapWithWildcard = new LinkedHashMap<>();
	private final LinkedHashMap<String, String> sourceToTargetMapWithoutWildcard = new LinkedHashMap<>();
	private final String datasetMapping;

	private DatasetMapper(String datasetMapping) {
		this.datasetMapping = datasetMapping;
	}

	public static DatasetMapper from(String datasetMapping) {
		DatasetMapper datasetMapper = new DatasetMapper(datasetMapping);
		datasetMapper.loadMappingIntoMaps();
		return datasetMapper;
	}

	private void loadMappingIntoMaps() {
		// Blank and whitespace-only lines are skipped, and every other line is trimmed before it
		// is split.
		String[] mappingPairs = datasetMapping.split("\n");

		for (String mappingPair : mappingPairs) {
			mappingPair = mappingPair.trim();
			if (!mappingPair.isEmpty()) {
				loadPairIntoMap(mappingPair);
			}
		}
	}

	private void loadPairIntoMap(String mappingPair) {
		// String.split drops trailing empty parts, so "SRC," gives one part and is rejected. "SRC,
		// " gives two parts and leaves an empty target, which is accepted. "A,B,C" is rejected for
		// having three parts, and ",TGT" fails on the empty source.
		String[] onePair = mappingPair.split(",");
		if (onePair.length != 2) {
			throw new InvalidDatasetMappingException(" [Error] Dataset Mapping is incorrect - " + mappingPair);
		}

		String source = onePair[0].trim();
		String target = onePair[1].trim();

		if (source.isEmpty()) {
			throw new InvalidDatasetMappingException(" [Error] Missing source dataset in Dataset Mapping - " + mappingPair);
		}

		if (MappingHelper.containsWildcardCharacter(source)) {
			loadMappingIntoMapWithWildcard(source, target);
		} else {
			loadMappingIntoMapWithoutWildcard(source, target);
		}
	}

	private void loadMappingIntoMapWithoutWildcard(String source, String target) {
		// The first rule for a source wins. A later duplicate only prints a warning and keeps the
		// original target.
		if (sourceToTargetMapWithoutWildcard.containsKey(source)) {
			System.out.println(" [Warning] The mapping rule " + source + "," + target + " is ignored as it is already set by " + source + "," + sourceToTargetMapWithoutWildcard.get(source));
		} else {
			sourceToTargetMapWithoutWildcard.put(source, target);
		}
	}

	private void loadMappingIntoMapWithWildcard(String source, String target) {
		String sourceWithRegularExp = MappingHelper.convertWildcardsToRegularExp(source);
		// Duplicates are detected on the converted expression, so two wildcard patterns that
		// convert to the same expression count as one rule.
		if (sourceToTargetMapWithWildcard.containsKey(sourceWithRegularExp)) {
			System.out.println(" [Warning] The mapping rule " + source + "," + target + " is ignored as it is already set by " + source + "," + sourceToTargetMapWithWildcard.get(sourceWithRegularExp));
		} else {
			sourceToTargetMapWithWildcard.put(sourceWithRegularExp, target);
		}
	}

	public LinkedHashMap<String, String> getSourceToTargetMapWithWildcard() {
		return sourceToTargetMapWithWildcard;
	}

	public LinkedHashMap<String, String> getSourceToTargetMapWithoutWildcard() {
		return sourceToTargetMapWithoutWildcard;
	}

}
