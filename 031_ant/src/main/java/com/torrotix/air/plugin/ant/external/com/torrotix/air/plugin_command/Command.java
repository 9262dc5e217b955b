package com.torrotix.air.plugin.ant.external.com.torrotix.air.plugin_command;

import com.torrotix.air.plugin.ant.external.com.torrotix.air.plugin_command.properties.PluginCommandProperty;
import com.torrotix.air.plugin.ant.external.com.torrotix.air.plugin_command.xml.PropertyHolder;
import com.torrotix.air.plugin.ant.external.org.apache.commons.lang.builder.EqualsBuilder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Command
implements Extensible, PropertyHolder {

    private String name;
    private String description;
    private List<PluginCommandProperty> propertyList = new ArrayList<PluginCommandProperty>();
    private CommandLine commandLine;
    private String postProcessingScript;
    private List<String> propertyToEnvironmentList = new ArrayList<String>();

    private Extension extension;


    /**
     * Constructor for Command object
     *
     * @param name
     * @param description
     */
    public Command(String name, String description) {
        this.name = name;
        // description must not be null. Runs of whitespace collapse to one space and the ends are
        // trimmed.
        this.description = Utils.removeDuplicateWhitespace(description).trim();
    }

    /**
     * Command Name
     *
     * @return  Name for Command
     */
    public String getName() {
        return name;
    }

    /**
     * Command description
     *
     * @return  Description for Command
     */
    public String getDescription() {
        return description;
    }

    /**
     * Update the command description
     *
     * @param desc
     */
    public void setDescription(String desc) {
        // Stored as given, without the whitespace normalization that the constructor applies.
        description = desc;
    }

    /**
     * Get executable command for this Command
     *
     * @return executable command
     */
    public CommandLine getCommand() {
        return commandLine;
    }

    /**
     * Set executable command for this Command
     *
     * @param commandLine
     */
    public void setCommand(CommandLine commandLine) {
        this.commandLine = commandLine;
    }

    /**
     * Get execute command array
     *
     * @return executable command
     */
    public String[] getExecuteCommand() {
        // Throws NullPointerException if no command line has been set.
        return commandLine.getExecuteCommand();
    }

    /**
     * Get executable post processing script
     *
     * @return executable post processing script
     */
    public String getPostProcessingScript() {
        return postProcessingScript;
    }

    /**
     * Set executable post processing script
     *
     * @param postProcessingScript
     */
    public void setPostProcessingScript(String postProcessingScript) {
        this.postProcessingScript = postProcessingScript;
    }

    /**
     * Command environment property export to where
     *
     * @return property list contained in environment object
     */
    public List<String> getPropertyToEnvironmentList() {
        // Returns the live list, so changes made by the caller affect this command.
        return propertyToEnvironmentList;
    }

    /**
     * Populate the property list contained in environment object
     *
     * @param propertyToEnvironmentList
     */
    public void setPropertyToEnvironmentList(List<String> propertyToEnvironmentList) {
        // The field keeps its own list. The argument's elements are copied into it rather than the
        // argument itself being stored.
        this.propertyToEnvironmentList.clear();
        this.propertyToEnvironmentList.addAll(propertyToEnvironmentList);
    }

    /**
     * Get the extension element defining extensions to existing commands for the specific host
     * @return Extension
     */
    public Extension getExtension() {
        return extension;
    }

    /**
     * Set the extension element descibing command extensions for the specific host
     * @param extension
     */
    public void setExtension(Extension extension) {
        this.extension = extension;
    }

    /**
     * Find the PluginProp with specified name
     *
     * @param name
     * @return PluginProp or null if it can not be found
     */
    public PluginCommandProperty getPluginProp(String name) {
        // name must not be null. When several properties share a name, the first one added is
        // returned.
        PluginCommandProperty matchingProperty = null;
        for (PluginCommandProperty property : propertyList) {
            if (name.equals(property.getName())) {
                matchingProperty = property;
                break;
            }
        }
        return matchingProperty;
    }

    /**
     * Get all PluginProps defined for this Command
     *
     * @return copy of PluginCommandProperty list
     */
    public List<PluginCommandProperty> getPluginProps() {
        // Returns a copy, so callers cannot add or remove this command's properties through it.
        // Use addPluginProp to add one.
        return new ArrayList<PluginCommandProperty>(propertyList);
    }

    /**
     * Add PluginProp to Command
     *
     * @param property
     */
    public void addPluginProp(PluginCommandProperty property) {
        propertyList.add(property);
    }


    /**
     * Is that command similar to this command for the purpose of making an API call?
     * @param that
     * @return true if the commands have the same API
     */
    public boolean apiEquals(Command that) {
        boolean result = true;

        // Properties are compared as sets of names, so their order and any repeated names do not
        // matter for this check.
        Set<String> thisPropNames = new HashSet<String>();
        for (PluginCommandProperty thisProp : this.propertyList) {
            thisPropNames.add(thisProp.getName());
        }

        Set<String> thatPropNames = new HashSet<String>();
        for (PluginCommandProperty thatProp : that.getPluginProps()) {
            thatPropNames.add(thatProp.getName());
        }

        result = thisPropNames.equals(thatPropNames);

        // The extension is compared only when this command has one, so swapping the two commands
        // can change the result.
        if (result && (extension != null)) {
            result = extension.apiEquals(that.extension);
        }

        if (result) {
            for (PluginCommandProperty thisProp : propertyList) {
                // Each property is matched to the first property of the other command with the
                // same name and must have the same API. The loop stops at the first mismatch.
                PluginCommandProperty thatProp = that.getPluginProp(thisProp.getName());
                result = (thatProp != null) && thisProp.apiEquals(thatProp);

                if (!result) {
                    break;
                }
            }
        }

        return result;
    }


    @Override
    public boolean equals(Object o) {
        return EqualsBuilder.reflectionEquals(this, o);
    }
}
