package com.torrotix.air.plugin.server.ur.ext;

import com.torrotix.air.plugin.server.ext.PluginCommandPropertyUIExtension;
import com.torrotix.air.plugin.server.ext.PluginCommandPropertyUIType;
import com.torrotix.air.property.prop_def.http.HttpPropInfo;
import com.torrotix.air.property.prop_def.scripted.ScriptedPropInfo;

/**
 * This class contains extended information about fields in the plugin command XML document.
 * 
 */
public class URPluginCommandPropertyExtension extends PluginCommandPropertyUIExtension
{
    /** if this field was created from an HttpPropDef property, we will hang onto this info. */
    protected HttpPropInfo httpPropInfo;

    /** if this field was created from an Script property, we will hang onto this info. */
    protected ScriptedPropInfo scriptedPropInfo;
    
    /** the prerequisites in the UI. */
    protected String prerequisites;
    
    /** the parent property in the UI. */
    protected String parent;


    
    /**
     * Only the base UI fields are set here. httpPropInfo, scriptedPropInfo, prerequisites and
     * parent stay null until their setters run, so readers must allow for null.
     */
    public URPluginCommandPropertyExtension(PluginCommandPropertyUIType type,
            String label, String description, String defaultValue, boolean hidden) {
        super(type, label, description, defaultValue, hidden);
    }

    /**
     * @return the parent
     */
    public String getParent() {
        return this.parent;
    }

    /**
     * @param parent the parent to set
     */
    public void setParent(String parent) {
        // Stored as given, with no check that the named parent exists or is non-null.
        this.parent = parent;
    }

    /**
     * @return the prerequisites
     */
    public String getPrerequisites() {
        return this.prerequisites;
    }

    /**
     * @param prerequisites the prerequisites to set
     */
    public void setPrerequisites(String prerequisites) {
        this.prerequisites = prerequisites;
    }

    /**
     * @return the httpPropInfo
     */
    public HttpPropInfo getHttpPropInfo() {
        return this.httpPropInfo;
    }

    /**
     * @param httpPropInfo the httpPropInfo to set
     */
    public void setHttpPropInfo(HttpPropInfo httpPropInfo) {
        // Set independently of scriptedPropInfo. Nothing here stops both being present, so code
        // reading them must decide which one applies.
        this.httpPropInfo = httpPropInfo;
    }
    
    /**
     * @return the scriptedPropInfo
     */
    public ScriptedPropInfo getScriptedPropInfo() {
        return this.scriptedPropInfo;
    }

    /**
     * @param scriptedPropInfo the scriptedPropInfo to set
     */
    public void setScriptedPropInfo(ScriptedPropInfo scriptedPropInfo) {
        this.scriptedPropInfo = scriptedPropInfo;
    }


    
}
