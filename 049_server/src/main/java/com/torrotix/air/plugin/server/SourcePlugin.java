package com.torrotix.air.plugin.server;

import com.torrotix.air.plugin.server.ext.ubuild.PluginCommandType;
import com.torrotix.air.plugin.server.ext.ubuild.PropertyGroupType;
import com.torrotix.air.property.prop_def.PropDef;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.air.property.prop_sheet_def.PropSheetDefFactory;
import com.torrotix.air.property.prop_sheet_def.PropSheetDefFactoryRegistry;
import com.torrotix.air.property.prop_sheet_group.PropSheetGroup;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;

/**
 * Persisted with discriminator value "source", so rows carrying that value load as this class;
 * changing it would stop existing rows mapping here.
 */
@Entity
@DiscriminatorValue("source")
/**
 * Relation to a plugin which defines the source plugin functionality.
 */
public class SourcePlugin
extends Plugin {
    
    private static final long serialVersionUID = 1L;
    
    public static final String TRIGGER_PROP_DEF_NAME = "triggerScript";
    public static final String TRIGGER_LANG_PROP_DEF_NAME = "triggerScriptLanguage";
    
    //************************************************************************************************
    // Construction
    //************************************************************************************************

    protected SourcePlugin() {
        // No-arg constructor for JPA loading; it creates no prop sheet defs, so those come from
        // the persisted state.
        super();
    }
    
    /**
     * Constructor
     * @param pluginId
     * @param name
     * @param pluginVersion
     */
    protected SourcePlugin(String pluginId, String name, Long pluginVersion) {
        super(pluginId, name, pluginVersion);
        
        PropSheetDefFactory propSheetDefFactory = PropSheetDefFactoryRegistry.getFactory();
        PropSheetGroup propSheetGroup = getPropSheetGroup();
        
        // The sheet names are the enum constant names, which the getters below use as lookup keys;
        // renaming Repository or Source breaks the lookup.
        propSheetDefFactory.createPropSheetDef(propSheetGroup, PropertyGroupType.Repository.name());
        propSheetDefFactory.createPropSheetDef(propSheetGroup, PropertyGroupType.Source.name());
    }
    
    /**
     * Gets the repository prop sheet def
     * @return the prop sheet def
     */
    public PropSheetDef getRepositoryPropSheetDef() {
        // Same key as the one used in the constructor; both must stay on
        // PropertyGroupType.Repository.
        return getPropSheetGroup().getPropSheetDef(PropertyGroupType.Repository.name());
    }

    /**
     * Gets the source prop sheet def
     * @return the prop sheet def
     */
    public PropSheetDef getSourcePropSheetDef() {
        return getPropSheetGroup().getPropSheetDef(PropertyGroupType.Source.name());
    }
    
    /**
     * Gets the repository trigger prop def
     * @return the prop def
     */
    public PropDef getRepositoryTriggerPropDef() {
        // The trigger script and its language are prop defs on the repository sheet, looked up by
        // the constants above.
        PropSheetDef propSheetDef = getRepositoryPropSheetDef();
        return propSheetDef.getPropDef(TRIGGER_PROP_DEF_NAME);
    }
    
    /**
     * Gets the repository trigger language prop def
     * @return the prop def
     */
    public PropDef getRepositoryTriggerLanguagePropDef() {
        PropSheetDef propSheetDef = getRepositoryPropSheetDef();
        return propSheetDef.getPropDef(TRIGGER_LANG_PROP_DEF_NAME);
    }
    
    /**
     * Gets the name of the prop sheet for repositories
     * @return the prop sheet name
     */
    public String getRepositoryPropSheetPropName() {
        // This is a fixed name, not taken from the prop sheet group or PropertyGroupType.
        return "repo";
    }
    
    /**
     * Gets the repository trigger script
     * @return the script
     */
    public String getRepositoryTriggerScript() {
        // The script is the prop def's default value; null when the repository sheet has no
        // triggerScript prop def.
        String triggerScript = null;
        
        PropDef propDef = getRepositoryTriggerPropDef();
        if (propDef != null) {
            triggerScript = propDef.getDefaultValue();
        }
        
        return triggerScript;
    }
    
    /**
     * Gets the repository trigger script language
     * @return the language
     */
    public String getRepositoryTriggerScriptLanguage() {
        // The language is also a default value, taken from the triggerScriptLanguage prop def;
        // null when that prop def is missing.
        String language = null;
        
        PropDef propDef = getRepositoryTriggerLanguagePropDef();
        if (propDef != null) {
            language = propDef.getDefaultValue();
        }
        
        return language;
    }
    
    /**
     * Gets the repository trigger description
     * @return the description
     */
    public String getRepositoryTriggerDescription() {
        String triggerDesc = null;
        
        // This reads the description of the same triggerScript prop def, not of the language prop
        // def.
        PropDef propDef = getRepositoryTriggerPropDef();
        if (propDef != null) {
            triggerDesc = propDef.getDescription();
        }
        
        return triggerDesc;
    }
    
    /**
     * Gets the populate command
     * @return the populate command, null if it doesn't exist
     */
    public PluginCommand getPopulateCommand() {
        return getCommandByType(PluginCommandType.SCM_Populate);
    }
    
    /**
     * Gets the cleanup command
     * @return the cleanup command, null if it doesn't exist
     */
    public PluginCommand getCleanupCommand() {
        return getCommandByType(PluginCommandType.SCM_Cleanup);
    }
    
    /**
     * Gets the changelog command
     * @return the changelog command, null if it doesn't exist
     */
    public PluginCommand getChangelogCommand() {
        return getCommandByType(PluginCommandType.SCM_Changelog);
    }
    
    /**
     * Gets the quiet period command
     * @return the quiet period command, null if it doesn't exist
     */
    public PluginCommand getQuietPeriodCommand() {
        return getCommandByType(PluginCommandType.SCM_QuietPeriod);
    }
    
    /**
     * Gets the label command
     * @return the label command, null if it doesn't exist
     */
    public PluginCommand getLabelCommand() {
        return getCommandByType(PluginCommandType.SCM_Label);
    }
}
