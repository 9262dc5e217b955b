/*
 * Holds one command-line argument as a string value tagged with its kind; CommandLine builds the
 * executed command from the value alone, and equals compares both fields by reflection.
 */
package com.torrotix.air.plugin.ant.external.com.torrotix.air.plugin_command;

import com.torrotix.air.plugin.ant.external.org.apache.commons.lang.builder.EqualsBuilder;

public class Arg {
    public static enum ArgType {
        VALUE, FILE, PATH
    }

    /**
     * Raw text, which CommandLine trims and leaves out of the executed command when it is blank or
     * the literal text "null".
     */
    private String value;
    private ArgType type;

    public Arg(String value, ArgType type) {
        this.value = value;
        this.type = type;
    }

    public String getValue() {
        return value;
    }

    public ArgType getType() {
        return type;
    }


    @Override
    public String toString() {
        return "Arg(" + value + ", " + type + ")";
    }

    @Override
    public boolean equals(Object o) {
        return EqualsBuilder.reflectionEquals(this, o);
    }
}
