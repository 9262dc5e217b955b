/*
 * Turns a YAML document of named property filters into a map from each property name to a
 * FilterInputs object. parse loads the text into a map. For each top-level entry it reads the
 * value as a nested map, rejects keys outside the allowed set, and builds a FilterInputs from it.
 * Building requires a non-blank template and fills missing optional keys with empty strings.
 * Malformed input is reported as an IllegalArgumentException, and every such message from the
 * per-property steps names the property. The class keeps no state beyond constant key names, so
 * calls are independent of each other.
 */
package com.torrotix.air.plugin.command;

import com.ibm.urbancode.zos.generate.artifact.info.DeploymentAction;
import com.ibm.urbancode.zos.generate.artifact.info.FilterInputs;
import com.ibm.urbancode.zos.generate.artifact.info.LoopType;

import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

public class YamlInfoParser {
	private static final String TEMPLATE = "template";
	private static final String SOURCE_CONTAINER = "sourceContainer";
	private static final String TARGET_CONTAINER = "targetContainer";
	private static final String RESOURCE = "resource";
	private static final String DEPLOY_TYPE = "deployType";
	private static final String DEPLOY_ACTION = "deployAction";
	private static final String CUSTOM_PROPERTIES = "customProperties";

	/**
	 * Allowed keys inside each property's block; validateAttributes rejects anything else and
	 * prints this set in its error message.
	 */
	private static final Set<String> VALID_YAML_KEYS = Stream.of(TEMPLATE, SOURCE_CONTAINER, TARGET_CONTAINER, RESOURCE, DEPLOY_TYPE, DEPLOY_ACTION, CUSTOM_PROPERTIES).collect(Collectors.toSet());

	/**
	 * Every property gets the same loopType. For the YAML 'p: {template: t, deployAction:
	 * updated}' the result holds one entry, 'p', whose FilterInputs has template 't', empty
	 * container, resource and deploy type strings, and the action looked up as 'UPDATED'. Key
	 * validation runs before building, so an unknown key fails even when template is present.
	 */
	static Map<String, FilterInputs> parse(LoopType loopType, String yamlFilters) {
		final Map<String, Object> yamlMap = getYamlMap(yamlFilters);
		final Map<String, FilterInputs> propertyFilterMap = new HashMap<>();

		for (Entry<String, Object> entry : yamlMap.entrySet()) {
			String propertyName = entry.getKey();
			Map<String, Object> propertyKeyValuePairs = getPropertyKeyValuePairs(entry);
			validateAttributes(propertyKeyValuePairs, propertyName);

			FilterInputs filterInputs = getFilterInputs(loopType, propertyKeyValuePairs, propertyName);
			propertyFilterMap.put(propertyName, filterInputs);
		}
		return propertyFilterMap;
	}

	private static Map<String, Object> getYamlMap(String yamlFilters) {
		try {
			// SafeConstructor limits loading to standard YAML types such as maps, lists, strings
			// and numbers rather than arbitrary Java classes.
			final Yaml yaml = new Yaml(new SafeConstructor(new LoaderOptions()));
			final Map<String, Object> loaded = yaml.load(yamlFilters);
			// An empty document loads as null, so blank input yields an empty map and parse
			// returns no filters.
			return loaded != null ? loaded : new HashMap<>();
		} catch (Exception e) {
			throw new IllegalArgumentException("Failed to load YAML filters");
		}
	}

	private static Map<String, Object> getPropertyKeyValuePairs(Entry<String, Object> entry) {
		try {
			// A scalar value such as a plain string fails the cast and is reported with the
			// property name.
			return (Map<String, Object>) entry.getValue();
		} catch(Exception e) {
			throw new IllegalArgumentException("Failed to read key-value pairs for property '" + entry.getKey() + "'");
		}
	}

	private static void validateAttributes(Map<String, Object> propertyConfigs, String propertyName) {
		Set<String> propertyKeys = propertyConfigs.keySet();

		for(String key : propertyKeys) {
			if(!VALID_YAML_KEYS.contains(key)) {
				throw new IllegalArgumentException("Key '" + key + "' for property '" + propertyName + "' is either incorrect or unsupported. Valid keys are " + VALID_YAML_KEYS);
			}
		}
	}

	private static FilterInputs getFilterInputs(LoopType loopType, Map<String, Object> propertyKeyValuePairs, String propertyName) {
		validateTemplate(propertyKeyValuePairs, propertyName);

		// toString lets a non-string template, such as the number 5, become the text '5'.
		final String templateValue = propertyKeyValuePairs.get(TEMPLATE).toString();
		final FilterInputs filterInputs = new FilterInputs(loopType, templateValue);

		filterInputs.setSourceContainer(propertyKeyValuePairs.getOrDefault(SOURCE_CONTAINER, "").toString());
		// The targetContainer key feeds the target dataset setter.
		filterInputs.setTargetDataset(propertyKeyValuePairs.getOrDefault(TARGET_CONTAINER, "").toString());
		filterInputs.setResource(propertyKeyValuePairs.getOrDefault(RESOURCE, "").toString());
		filterInputs.setDeployType(propertyKeyValuePairs.getOrDefault(DEPLOY_TYPE, "").toString());

		if(propertyKeyValuePairs.containsKey(CUSTOM_PROPERTIES)) {
			Map<String, String> customerProperties = getCustomerProperties(propertyKeyValuePairs, propertyName);
			filterInputs.setCustomProperties(customerProperties);
		}

		// Without a deployAction key no action is set here.
		if(propertyKeyValuePairs.containsKey(DEPLOY_ACTION)) {
			String deployAction = propertyKeyValuePairs.get(DEPLOY_ACTION).toString();
			DeploymentAction deploymentAction = getDeploymentAction(deployAction, propertyName);
			filterInputs.setDeploymentAction(deploymentAction);
		}

		return filterInputs;
	}

	private static void validateTemplate(Map<String, Object> propertyConfigs, String propertyName) {
		if(!propertyConfigs.containsKey(TEMPLATE)) {
			throw new IllegalArgumentException("Mandatory key 'template' not found for property '" + propertyName + "'");
		}

		// Trimming makes a value of only spaces count as blank.
		if(propertyConfigs.get(TEMPLATE).toString().trim().isEmpty()) {
			throw new IllegalArgumentException("Template value is blank for property '" + propertyName + "'");
		}
	}

	private static Map<String, String> getCustomerProperties(Map<String, Object> propertyKeyValuePairs, String propertyName) {
		try {
			return (Map<String, String>) propertyKeyValuePairs.get(CUSTOM_PROPERTIES);
		} catch (Exception e) {
			throw new IllegalArgumentException("Failed to read 'custom properties' as key-value pairs for property '" + propertyName + "'");
		}
	}

	private static DeploymentAction getDeploymentAction(String deployAction, String propertyName) {
		try {
			// Matching ignores case because the text is upper-cased first, so 'created' and
			// 'Created' both look up 'CREATED'.
			return DeploymentAction.valueOf(deployAction.toUpperCase());
		} catch (IllegalArgumentException e) {
			throw new IllegalArgumentException("ERROR: Invalid value '" + deployAction + "' has been assigned to property '" + propertyName + "' in 'deployAction' input. Action value can be either 'created' or 'updated'.");
		}
	}
}
