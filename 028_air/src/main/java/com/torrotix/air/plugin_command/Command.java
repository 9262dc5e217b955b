package com.torrotix.air.plugin_command;

import org.apache.commons.lang.builder.EqualsBuilder;
import com.torrotix.air.plugin_command.properties.PluginCommandProperty;
import com.torrotix.air.plugin_command.xml.PropertyHolder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * This class contains the definition of a plugin command.
 */
public class Command implements Extensible, PropertyHolder {
    private String name;

    private String description;

    private List<PluginCommandProperty> propertyList;

    private CommandLine commandLine;

    private String postProcessingScript;

    private List<String> propertyToEnvironmentList;

    private Extension extension;

    /**
     * Constructor.
     * @param name
     * @param description
     */
    public Command(String name, String description) {
        this.propertyList = new ArrayList<PluginCommandProperty>();
        this.propertyToEnvironmentList = new ArrayList<String>();
        this.name = name;
        // The description must not be null. It is whitespace-collapsed and trimmed here, but
        // setDescription stores its argument unchanged.
        this.description = Utils.removeDuplicateWhitespace(description).trim();
    }

    /**
     * Gets the command's name.
     * @return the command's name.
     */
    public String getName() {
        return name;
    }

    /**
     * Gets the command's description.
     * @return the command's description.
     */
    public String getDescription() {
        return description;
    }

    /**
     * Sets the command's description.
     * @param desc
     */
    public void setDescription(String desc) {
        description = desc;
    }

    /**
     * Gets the command's command line.
     * @return the command's command line.
     */
    public CommandLine getCommand() {
        return commandLine;
    }

    /**
     * Sets the command's command line.
     * @param commandLine
     */
    public void setCommand(CommandLine commandLine) {
        this.commandLine = commandLine;
    }

    /**
     * Gets the command's executable command line and args.
     * @return the command's executable command line and args.
     */
    public String[] getExecuteCommand() {
        // This throws NullPointerException until setCommand has been called with a non-null
        // command line.
        return commandLine.getExecuteCommand();
    }

    /**
     * Gets the command's post processing scripts.
     * @return the command's post processing scripts.
     */
    public String getPostProcessingScript() {
        return postProcessingScript;
    }

    /**
     * Sets the command's post processing scripts.
     * @param postProcessingScript
     */
    public void setPostProcessingScript(String postProcessingScript) {
        this.postProcessingScript = postProcessingScript;
    }

    /**
     * Gets a list of properties to be set as environment variables.
     * @return a list of properties to be set as environment variables.
     */
    public List<String> getPropertyToEnvironmentList() {
        // Returns the internal list, so changes made through it change this command.
        return propertyToEnvironmentList;
    }

    /**
     * Sets the list of properties to be set as environment variables.
     * @param propertyToEnvironmentList
     */
    public void setPropertyToEnvironmentList(
            List<String> propertyToEnvironmentList) {
        // The values are copied into this command's own list, so later changes to the argument do
        // not affect it.
        List<String> values = new ArrayList<String>(propertyToEnvironmentList);
        this.propertyToEnvironmentList.clear();
        this.propertyToEnvironmentList.addAll(values);
    }


    /**
     * Gets this command's custom vendor extensions.
     *
     * @return null if does not exist
     */
    public Extension getExtension() {
        return extension;
    }


    /**
     * Sets this command's extensions.
     */
    public void setExtension(Extension extension) {
        this.extension = extension;
    }


    /**
     * Gets the plugin property by name, if not found returns null.
     * @param name
     * @return the plugin property by name, if not found returns null.
     */
    public PluginCommandProperty getPluginProp(String name) {
        PluginCommandProperty matchingProperty = null;
        for (PluginCommandProperty property : propertyList) {
            // The name must not be null. When names repeat, the first property added wins.
            if (name.equals(property.getName())) {
                matchingProperty = property;
                break;
            }
        }
        return matchingProperty;
    }

    /**
     * Gets a copy of the list of plugin properties.
     * @return a copy of the list of plugin properties.
     */
    public List<PluginCommandProperty> getPluginProps() {
        // Returns a copy, so callers cannot add or remove properties through the result.
        return new ArrayList<PluginCommandProperty>(propertyList);
    }

    /**
     * Adds a property to the command's property list.
     * @param property
     */
    public void addPluginProp(PluginCommandProperty property) {
        // There is no duplicate-name check, so getPluginProp will only ever return the first of
        // two same-named properties.
        propertyList.add(property);
    }

    /**
     * Returns true if two commands are API compatible.
     * Compares on name and property set and extensions.
     *
     * @param that the command to compare against
     * @return true if this command is backward compatible with that one
     */
    public boolean apiEquals(Command that) {
        boolean result = true;

        Set<String> thisPropNames = new HashSet<String>();
        for (PluginCommandProperty thisProp : propertyList) {
            thisPropNames.add(thisProp.getName());
        }

        Set<String> thatPropNames = new HashSet<String>();
        for (PluginCommandProperty thatProp : that.getPluginProps()) {
            thatPropNames.add(thatProp.getName());
        }

        // Names are compared as sets, so order and repeated names do not matter.
        result = thisPropNames.equals(thatPropNames);

        // The extension is checked only when this command has one, so a null extension here
        // accepts any extension on the other command.
        if (result && extension != null) {
            result = extension.apiEquals(that.extension);
        }

        if (result) {
            Iterator<PluginCommandProperty> propIterator
                        = propertyList.iterator();
            while (propIterator.hasNext()) {
                PluginCommandProperty thisProp = propIterator.next();
                PluginCommandProperty thatProp
                            = that.getPluginProp(thisProp.getName());
                // Each property is compared against the first same-named property of the other
                // command. The loop stops at the first mismatch.
                result = (thatProp != null && thisProp.apiEquals(thatProp));

                if (!result) {
                    break;
                }
            }
        }

        return result;
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object o) {
        return EqualsBuilder.reflectionEquals(this, o);
    }
}
