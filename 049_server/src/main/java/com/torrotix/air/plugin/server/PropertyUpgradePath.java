package com.torrotix.air.plugin.server;

import com.torrotix.air.plugin_command.upgrade.PropertyUpgrade;
import com.torrotix.commons.util.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PropertyUpgradePath {
	private final String finalName;
	private List<PropertyUpgrade> upgradePath = new ArrayList<PropertyUpgrade>();
	
	/**
	 * Constructor.
	 * @param name The final name of the property after all upgrades are complete.
	 */
	protected PropertyUpgradePath(String name) {
		finalName = name;
	}
	
	/**
	 * Gets the full upgrade path. The order is from most specific to most general.
	 * @return The full property upgrade path.
	 */
	protected List<PropertyUpgrade> getPath() {
		return Collections.unmodifiableList(upgradePath);
	}
	
	/**
	 * Gets the final name of the property after all upgrades are complete.
	 * @return The final name of the property.
	 */
	protected String getName() {
		return finalName;
	}
	
	/**
	 * Adds an upgrade.
	 * 
	 * @param upgrade The property upgrade to add.
	 */
	protected void addUpgrade(PropertyUpgrade upgrade) {
		upgradePath.add(upgrade);
	}
	
	/**
	 * Gets the final default value for the property after all upgrades are complete. The "more specific"
	 * upgrades take precedence in the event of a conflict.
	 * 
	 * @return The final default value for the property.
	 */
	protected String getFinalDefaultValue() {
		String result = null;
		for (PropertyUpgrade upgrade : upgradePath) {
			if (!StringUtil.isEmpty(upgrade.getDefaultValue())) {
				result = upgrade.getDefaultValue();
				break;
			}
		}
		return result;
	}
	
	/**
	 * Checks if this property is upgraded or not.
	 */
	protected boolean hasUpgrade() {
        return !upgradePath.isEmpty();
    }
	
	protected PropertyUpgrade getEarliestUpgrade() {
		return upgradePath.get(upgradePath.size() - 1);
	}
}
