package com.torrotix.air.plugin_command;

import org.apache.commons.lang.builder.EqualsBuilder;

/**
 * Simple class for storing command args and their types.
 */
public class Arg {
	private String value;
	private ArgType type;
	
	/**
	 * Tags each argument's kind; getExecuteCommand uses only the value, never the type.
	 */
	public enum ArgType {
		VALUE,
		FILE,
		PATH;
	}
	
	/**
	 * Constructor.
	 * @param value
	 * @param type
	 */
	public Arg(String value, ArgType type) {
		this.value = value;
		this.type = type;
	}
	
	/**
	 * Gets the command's value.
	 * @return the commands value.
	 */
	public String getValue() {
		return value;
	}
	
	/**
	 * Get's the command's type.
	 * @return the command's type.
	 */
	public ArgType getType() {
		return type;
	}
	
	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return "Arg(" + value + ", " + type + ")"; //$NON-NLS-1$ //$NON-NLS-2$
	}
	
	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object o) {
		// Compares every field by reflection, so two Args are equal only when both value and type
		// are equal.
		return EqualsBuilder.reflectionEquals(this, o);
	}
}
