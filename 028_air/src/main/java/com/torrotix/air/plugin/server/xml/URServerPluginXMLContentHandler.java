/*
 * Extends the base plugin XML content handler with the tags for property groups, step types, the
 * plugin type and HTTP or scripted property info, and stricter checks on steps and properties.
 * startElement and endElement route each extra tag to its own start or end handler, then push or
 * pop tagNameStack, and pass every other tag to the superclass. The handlers share state across
 * callbacks: curCommand and curProp, flags such as hasType and hasPropUi, and attribute fields
 * that are filled when a prop-info element starts and read and cleared when it ends. The parse
 * order matters: plugin-type must be read before handleHeaderEnd runs, property-ui must come
 * before any prop-info in the same property, and steps are added to the plugin only when the
 * plugin element ends.
 */
package com.torrotix.air.plugin.server.xml;

import com.torrotix.air.i18n.TranslateUtil;
import com.torrotix.air.plugin.server.ext.PluginCommandPropertyUIType;
import com.torrotix.air.plugin.server.ext.PluginCommandType;
import com.torrotix.air.plugin.server.ext.PluginExtension;
import com.torrotix.air.plugin.server.ext.PluginType;
import com.torrotix.air.plugin.server.ext.PropertyGroupPropertyUIType;
import com.torrotix.air.plugin.server.ur.ext.URCommandExtension;
import com.torrotix.air.plugin.server.ur.ext.URPluginCommandGroupProperty;
import com.torrotix.air.plugin.server.ur.ext.URPluginCommandPropertyExtension;
import com.torrotix.air.plugin.server.ur.ext.URPropertyGroupUIPropertyType;
import com.torrotix.air.plugin_command.Command;
import com.torrotix.air.plugin_command.properties.PluginCommandProperty;
import com.torrotix.air.property.prop_def.http.HttpPropInfo;
import com.torrotix.air.property.prop_def.scripted.ScriptedPropInfo;

import java.security.GeneralSecurityException;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Handlers run in SAX document order, so a field set in one handler is only valid until a later
 * handler resets it, for example curProp from a property start to its end.
 */
public class URServerPluginXMLContentHandler extends ServerPluginXMLContentHandler {
    
    // element names and tags
    public static final String PROPERTY_GROUP_ELEMENT = "property-group";
    public static final String TYPE_ELEMENT = "type";
    public static final String SPECIAL_TYPE = "specialType";
    public static final String PLUGIN_TYPE_ELEMENT = "plugin-type";
    public static final String SUB_TAG_ELEMENT = "sub-tag";
    public static final String HTTP_PROP_INFO_ELEMENT = "http-prop-info";
    public static final String SCRIPTED_PROP_INFO_ELEMENT = "scripted-prop-info";
    
    // UI element names
    public static final String PROPERTY_GROUP_UI_ELEMENT = "property-group-ui";
    
    // attributes
    public static final String DEPENDS_ATTRIBUTE = "depends";
    public static final String TITLE_ATTRIBUTE = "title";
    public static final String PARENT_ATTRIBUTE = "parent";
    public static final String BASE_PATH_ATTRIBUTE = "basePath";
    public static final String VALUE_PATH_ATTRIBUTE = "valuePath";
    public static final String LABEL_PATH_ATTRIBUTE = "labelPath";
	public static final String USERNAME_ATTRIBUTE = "username";
	public static final String PASSWORD_ATTRIBUTE = "password";
	public static final String URL_ATTRIBUTE = "url";
	public static final String FORMAT_ATTRIBUTE = "dataFormat";
	public static final String DATA_SOURCE_TYPE_ATTRIBUTE = "dataSourceType";
	public static final String AUTHENTICATION_TYPE_ATTRIBUTE = "authType";
	public static final String SOURCE_ATTRIBUTE = "source";
	public static final String ARGUMENTS_ATTRIBUTE = "arguments";
    public static final String DISPLAYED_ATTRIBUTE = "displayed";
    
    public final static String INTEGRATION = "Integration";
    
    /**
     * Group built at property-group start, added to the current command's extension at
     * property-group end and then set back to null.
     */
    URPluginCommandGroupProperty commandPropertyGroup = null;
    boolean groupHasProp = false;
    /**
     * Set by handleTypeEnd and cleared at step-type end; handleTypeStart uses it to reject a
     * second type element inside one step-type.
     */
    boolean hasType = false;
    /**
     * Read from the step-type's displayed attribute, reset to false at each step-type start, and
     * written into the command extension when the step-type ends.
     */
    boolean displayed = false;
    
    String subTag = null;
    boolean hasSubTag = false;
    
    /**
     * Stays null until a plugin-type element ends; while it is null, or any value other than
     * Connector or Task, handleHeaderEnd gives the plugin a null extension.
     */
    PluginType pluginType;
    
    // attributes for prop info
    protected String basePath = null;
    protected String username = null;
    protected String password = null;
    protected String dataFormat = null;
    protected String dataSourceType = null;
    protected String url = null;
    protected String valuePath = null;
    protected String authenticationType = null;
    protected String labelPath = null;
    protected String source = null;
    protected String arguments = null;
    /**
     * Set by handlePropertyStart and read by handlePropertyUIStart, so each property-ui picks up
     * the parent and depends values of the property that encloses it.
     */
    protected String parent = null;
    protected String prerequisites = null;
    
    
    
    @Override
    public void startElement(String ns, String localName, String qName, Attributes attrs)
            throws SAXException {
        
        // For each extra tag the handler runs before the push, so while it checks the parent
        // element the top of tagNameStack is still the enclosing element; tagText is reset so that
        // only this element's text is read at its end.
        if (localName.equals(PROPERTY_GROUP_ELEMENT)) {
            handlePropertyGroupStart(attrs);
            tagNameStack.push(localName);
            tagText = new StringBuilder();
        }
        else if (localName.equals(TYPE_ELEMENT)) {
            handleTypeStart(attrs);
            tagNameStack.push(localName);
            tagText = new StringBuilder();
        }
        else if (localName.equals(PLUGIN_TYPE_ELEMENT)) {
            handlePluginTypeStart(attrs);
            tagNameStack.push(localName);
            tagText = new StringBuilder();
        }
        else if (localName.equals(HTTP_PROP_INFO_ELEMENT)) {
            handleHttpPropInfoStart(attrs);
            tagNameStack.push(localName);
            tagText = new StringBuilder();
        }
        else if (localName.equals(SCRIPTED_PROP_INFO_ELEMENT)) {
            handleScriptedPropInfoStart(attrs);
            tagNameStack.push(localName);
            tagText = new StringBuilder();
        }
        else {
            super.startElement(ns, localName, qName, attrs);
        }
    }
    
    
    @Override
    public void endElement(String ns, String localName, String qName)
            throws SAXException {
        // The end handler runs before the pop, so the closing element is still on the stack while
        // it works.
        if (localName.equals(PROPERTY_GROUP_ELEMENT)) {
            handlePropertyGroupEnd();
            tagNameStack.pop();
        }
        else if (localName.equals(TYPE_ELEMENT)) {
            handleTypeEnd();
            tagNameStack.pop();
        }
        else if (localName.equals("description")) {
            handleDescriptionEnd();
            tagNameStack.pop();
        }
        else if (localName.equals(PLUGIN_TYPE_ELEMENT)) {
            handlePluginTypeEnd();
            tagNameStack.pop();
        }
        else if (localName.equals(HTTP_PROP_INFO_ELEMENT)) {
            handleHttpPropInfoEnd();
            tagNameStack.pop();
        }
        else if (localName.equals(SCRIPTED_PROP_INFO_ELEMENT)) {
            handleScriptedPropInfoEnd();
            tagNameStack.pop();
        }
        else {
            super.endElement(ns, localName, qName);
        }
    }
    
    @Override
    protected void handleHeaderEnd() throws SAXException {
        // create that kind of extension
        PluginExtension ext = null;
        // Only Connector and Task produce an extension; any other plugin type leaves ext null.
        if (PluginType.Connector.equals(pluginType)) {
            ext = new PluginExtension(PluginType.Connector);
        }
        else if (PluginType.Task.equals(pluginType)) {
            ext = new PluginExtension(PluginType.Task);
        }

        super.handleHeaderEnd();

        // Runs after super.handleHeaderEnd, so the extension is set on the plugin as it stands
        // once the superclass has finished with the header.
        plugin.setExtension(ext);
    }
    
    
    @Override
    protected void handlePropertyStart(Attributes attrs) throws SAXException {
        // A property may sit directly under properties or inside a property-group.
        checkParentElementType(new String[] {"properties", PROPERTY_GROUP_ELEMENT}, "property");
        String name = null;
        // Cleared for every property so that a property without parent or depends does not inherit
        // them from the previous one.
        prerequisites = null;
        parent = null;
        Boolean required = false;
        
        // process the attributes
        String attrName;
        String attrValue;
        for (int i = 0; i < attrs.getLength(); i++)
        {
            attrName = attrs.getLocalName(i);
            attrValue = attrs.getValue(i);
            if (attrName.equals("name")) {
                name = attrValue;
            }
            else if (attrName.equals("required")) {
                // Boolean.valueOf gives true only for "true" in any case, so a value such as "yes"
                // leaves the property not required.
                required = Boolean.valueOf(attrValue);
            }
            else if (attrName.equals(PARENT_ATTRIBUTE)) {
                parent = attrValue;
            }
            
            else if (attrName.equals("required")) {
                required = Boolean.valueOf(attrValue);
            }
            else if (attrName.equals(DEPENDS_ATTRIBUTE)) {
                prerequisites = attrValue;
            }
            else {
                throw new SAXException("Unknown attribute on property element " 
                        + attrName);
            }
        }
        
        if (name == null) {
            throw new SAXException("name is a required attribute on property");
        }
        
        // The property goes straight onto the current command, even inside a property-group;
        // curProp lets the nested property-ui, default-value and prop-info handlers reach it.
        PluginCommandProperty prop = new PluginCommandProperty(name, required, null);
        curCommand.addPluginProp(prop);
        curProp = prop;
    }
    
    @Override
    protected void handlePropertyUIStart(Attributes attrs) throws SAXException {
        checkParentElementType("property", "property-ui");
        
        PropertyGroupPropertyUIType type = null;
        PluginCommandPropertyUIType propType = null;
        String label = null;
        String description = null;
        String placeholder = null;
        String defaultValue = null;
        Boolean hidden = false;
        
        // process the attributes
        String attrName;
        String attrValue;
        for (int i = 0; i < attrs.getLength(); i++) {
            attrName = attrs.getLocalName(i);
            attrValue = attrs.getValue(i);
            if (attrName.equals("label")) {
                label = attrValue;
            }
            else if (attrName.equals("description")) {
                // remove extra whitespace from descriptions
                description = attrValue.replaceAll("\\s+", " ");
            }
            else if (attrName.equals("placeholder")) {
                placeholder = attrValue;
            }
            else if (attrName.equals("default-value")) {
                defaultValue = attrValue;
            }
            else if (attrName.equals("hidden")) {
                hidden = Boolean.valueOf(attrValue);
            }
            else if (attrName.equals("type")) {
                // Enum valueOf throws IllegalArgumentException, not SAXException, when the text
                // matches no constant name exactly.
                propType = PluginCommandPropertyUIType.valueOf(attrValue);
            }
            else {
                throw new SAXException("Unknown attribute on property-ui : " 
                        + attrName);
            }
        }
        
        // Without a label attribute the property's name is shown as its label.
        if (label == null) {
            label = curProp.getName();
        }
        // A property-ui without a type attribute is rejected.
        if (type == null && propType == null) {
            throw new SAXException("type is a required attribute on property-ui");
        }
        
        URPluginCommandPropertyExtension ext = new URPluginCommandPropertyExtension(
                propType, label, description, defaultValue, hidden);
        
        // Parent and depends come from the enclosing property element, staged in fields by
        // handlePropertyStart.
        ext.setParent(parent);
        ext.setPrerequisites(prerequisites);
        curProp.setExtension(ext);
        // Marks that this property has its property-ui; handlePropertyEnd rejects the property
        // otherwise.
        hasPropUi = true;
    }
    
    @Override
    protected void handlePropertyEnd() throws SAXException {
        if (!hasPropUi) {
            throw new SAXException("All properties must have a property-ui"
                    + ". None found in property named "
                    + curProp.getName() + " at location " + getTagStackPath());
        }
        // Clearing curProp means a prop-info element after this property has ended attaches
        // nothing, since both prop-info end handlers check curProp first.
        hasPropUi = false;
        curProp = null;
    }
    
    private void handlePropertyGroupStart(Attributes attrs) throws SAXException {
        // Groups are accepted only directly under properties, so they cannot nest.
        checkParentElementType("properties", PROPERTY_GROUP_ELEMENT);

        String name = null;
        String description = null;
        String title = null;
        String depends = null;
        URPropertyGroupUIPropertyType type = null;
        
        String attrName;
        String attrValue;
        for (int i = 0; i < attrs.getLength(); i++)
        {
            attrName = attrs.getLocalName(i);
            attrValue = attrs.getValue(i);
            if (attrName.equals("type")) {
                // The group type must match a URPropertyGroupUIPropertyType constant name exactly,
                // or valueOf throws IllegalArgumentException.
                type = URPropertyGroupUIPropertyType.valueOf(attrValue);
            }
            else if (attrName.equals("name")) {
                name = attrValue;
            }
            else if (attrName.equals("description")) {
                description = attrValue;
            }
            else if (attrName.equals(TITLE_ATTRIBUTE)) {
                title = attrValue;
            }
            else if (attrName.equals(DEPENDS_ATTRIBUTE)) {
                depends = attrValue;
            }
            else {
                throw new SAXException(TranslateUtil.i18n("Unknown attribute on %1 : %2", 
                        new Object[] { PROPERTY_GROUP_UI_ELEMENT, attrName }));
            }
        }
        
        
        // type, name, title and description are required and checked in that order, so only the
        // first missing one is reported; depends may be absent.
        if (type == null) {
            throw new SAXException(TranslateUtil.i18n("Attribute %1 is required on %2",
                    new Object[] { "type", PROPERTY_GROUP_ELEMENT }));
        }
        if (name == null) {
            throw new SAXException(TranslateUtil.i18n("Attribute %1 is required on %2",
                    new Object[] { "name", PROPERTY_GROUP_ELEMENT }));
        }
        if (title == null) {
            throw new SAXException(TranslateUtil.i18n("Attribute %1 is required on %2",
                    new Object[] { TITLE_ATTRIBUTE, PROPERTY_GROUP_ELEMENT }));
        }
        if (description == null) {
            throw new SAXException(TranslateUtil.i18n("Attribute %1 is required on %2",
                    new Object[] { "description", PROPERTY_GROUP_ELEMENT }));
        }
        
        
        // create the group property; it is added to the command when the group ends
        commandPropertyGroup = new URPluginCommandGroupProperty(name, title, 
                description, depends, type);
    }
    
    
    /**
     * A property-group can end before the step's type element, so an empty extension is created
     * here; handleTypeEnd later copies these groups into the extension it builds.
     */
    private void handlePropertyGroupEnd() throws SAXException {
        if (curCommand.getExtension() == null) {
            URCommandExtension ext = new URCommandExtension(null, null);
            curCommand.setExtension(ext);
        }

        ((URCommandExtension) curCommand.getExtension()).addGroupProperty(commandPropertyGroup);
        commandPropertyGroup = null;
    }
    
    
    // handle http property information
    protected void handleHttpPropInfoStart(Attributes attrs) throws SAXException {
        checkParentElementType("property", HTTP_PROP_INFO_ELEMENT);
        
        String attrName;
        String attrValue;
        for (int i = 0; i < attrs.getLength(); i++) {
            attrName = attrs.getLocalName(i);
            attrValue = attrs.getValue(i);
            if (attrName.equals(BASE_PATH_ATTRIBUTE)) {
                basePath = attrValue;
            }
            else if (attrName.equals(USERNAME_ATTRIBUTE)) {
                username = attrValue;
            }
            else if (attrName.equals(PASSWORD_ATTRIBUTE)) {
                password = attrValue;
            }
            else if (attrName.equals(FORMAT_ATTRIBUTE)) {
                dataFormat = attrValue;
            }
            else if (attrName.equals(LABEL_PATH_ATTRIBUTE)) {
                labelPath = attrValue;
            }
            else if (attrName.equals(VALUE_PATH_ATTRIBUTE)) {
                valuePath = attrValue;
            }
            else if (attrName.equals(URL_ATTRIBUTE)) {
                url = attrValue;
            }

            else if (attrName.equals(AUTHENTICATION_TYPE_ATTRIBUTE)) {
                authenticationType = attrValue;
            }
            else {
                throw new SAXException(TranslateUtil.i18n("Unknown attribute %1 on %2", 
                        new Object[] { attrName, HTTP_PROP_INFO_ELEMENT }));
            }
        }
        
        // url, dataFormat, labelPath and valuePath are required; basePath, username, password and
        // authType are optional.
        if (url == null) {
            throw new SAXException(TranslateUtil.i18n("%1 is a required attribute on %2",
                    new Object[] { URL_ATTRIBUTE, HTTP_PROP_INFO_ELEMENT }));
        }
        if (dataFormat == null) {
            throw new SAXException(TranslateUtil.i18n("%1 is a required attribute on %2",
                    new Object[] { FORMAT_ATTRIBUTE, HTTP_PROP_INFO_ELEMENT }));
        }
        if (labelPath == null) {
            throw new SAXException(TranslateUtil.i18n("%1 is a required attribute on %2",
                    new Object[] { LABEL_PATH_ATTRIBUTE, HTTP_PROP_INFO_ELEMENT }));
        }
        if (valuePath == null) {
            throw new SAXException(TranslateUtil.i18n("%1 is a required attribute on %2",
                    new Object[] { VALUE_PATH_ATTRIBUTE, HTTP_PROP_INFO_ELEMENT }));
        }
        
    }
    
    protected void handleScriptedPropInfoStart(Attributes attrs) throws SAXException {
        // Like the HTTP form, the scripted prop-info must sit directly inside a property and only
        // stages attributes here.
        checkParentElementType("property", SCRIPTED_PROP_INFO_ELEMENT);
        
        String attrName;
        String attrValue;
        for (int i = 0; i < attrs.getLength(); i++) {
            attrName = attrs.getLocalName(i);
            attrValue = attrs.getValue(i);
            if (attrName.equals(BASE_PATH_ATTRIBUTE)) {
                basePath = attrValue;
            }
            else if (attrName.equals(ARGUMENTS_ATTRIBUTE)) {
                arguments = attrValue;
            }
            else if (attrName.equals(SOURCE_ATTRIBUTE)) {
                source = attrValue;
            }
            else if (attrName.equals(PASSWORD_ATTRIBUTE)) {
                password = attrValue;
            }
            else if (attrName.equals(FORMAT_ATTRIBUTE)) {
                dataFormat = attrValue;
            }
            else if (attrName.equals(DATA_SOURCE_TYPE_ATTRIBUTE)) {
                dataSourceType = attrValue;
            }
            else if (attrName.equals(LABEL_PATH_ATTRIBUTE)) {
                labelPath = attrValue;
            }
            else if (attrName.equals(VALUE_PATH_ATTRIBUTE)) {
                valuePath = attrValue;
            }
            else {
                throw new SAXException(TranslateUtil.i18n("Unknown attribute %1 on %2", 
                        new Object[] { attrName, SCRIPTED_PROP_INFO_ELEMENT }));
            }
        }
        
        // source and dataSourceType are required; the others may be absent.
        if (source == null) {
            throw new SAXException(TranslateUtil.i18n("%1 is a required attribute on %2",
                    new Object[] { SOURCE_ATTRIBUTE, SCRIPTED_PROP_INFO_ELEMENT }));
        }
        if (dataSourceType == null) {
            throw new SAXException(TranslateUtil.i18n("%1 is a required attribute on %2",
                    new Object[] { DATA_SOURCE_TYPE_ATTRIBUTE, SCRIPTED_PROP_INFO_ELEMENT }));
        }
        
    }
    
    /**
     * Builds the HttpPropInfo from the staged fields and attaches it to the current property's
     * extension, which handlePropertyUIStart creates, so property-ui must come before this element
     * inside the property.
     */
    protected void handleHttpPropInfoEnd() throws SAXException {
        if (curProp != null) {
            
            HttpPropInfo propInfo = new HttpPropInfo();
            propInfo.setBasePath(basePath);
            try {
                // setPassword can throw GeneralSecurityException; it is rethrown as SAXException
                // carrying the url and data format so the failing element can be found.
                propInfo.setPassword(password);
            }
            catch (GeneralSecurityException e) {
                throw new SAXException(TranslateUtil.i18n("Could not encrypt the "
                        + "password for propInfo %1 %2 %3", 
                        new Object[] { url, dataFormat, e.getMessage() }));
            }
            propInfo.setUsername(username);
            propInfo.setFormatName(dataFormat);
            propInfo.setUrl(url);
            propInfo.setLabelPath(labelPath);
            propInfo.setValuePath(valuePath);
            
            // authType is applied only when it was given, so otherwise the HttpPropInfo keeps its
            // own value.
            if (authenticationType != null) {
                propInfo.setAuthenticationType(authenticationType);
            }
            
            ((URPluginCommandPropertyExtension) curProp.getExtension()).setHttpPropInfo(propInfo);
            
            // clean up
            username = null;
            dataFormat = null;
            url = null;
            labelPath = null;
            valuePath = null;
            basePath = null;
            password = null;
            authenticationType = null;
        }
    }
    
    /**
     * Builds the ScriptedPropInfo in the same way, attaching it to the extension created by the
     * property-ui.
     */
    protected void handleScriptedPropInfoEnd() throws SAXException {
        if (curProp != null) {
            
            ScriptedPropInfo propInfo = new ScriptedPropInfo();
            propInfo.setBasePath(basePath);
            // dataFormat is optional for scripted info and is set only when present.
            if (dataFormat != null) {
                propInfo.setFormatName(dataFormat);
            }
            propInfo.setDataSourceType(dataSourceType);
            propInfo.setSource(source);
            propInfo.setArguments(arguments);
            propInfo.setLabelPath(labelPath);
            propInfo.setValuePath(valuePath);
            
            
            ((URPluginCommandPropertyExtension) curProp.getExtension()).setScriptedPropInfo(propInfo);
            
            // clean up
            dataFormat = null;
            dataSourceType = null;
            labelPath = null;
            valuePath = null;
            basePath = null;
            source = null;
            arguments = null;
            password = null;
        }
        
    }
    
    @Override
    protected void handleDefaultValueEnd()
            throws SAXException {
        // The default-value element is still on top of the stack, so size - 2 gives its parent;
        // for a stack ending property, property-ui, default-value this reads property-ui.
        String parentElementName = tagNameStack.get(tagNameStack.size() - 2);
        String defaultValue;
        
        // The trimmed element text replaces any default-value attribute already set on the
        // property-ui.
        defaultValue = tagText.toString().trim();
        if (parentElementName.equals("property-ui")) {
            URPluginCommandPropertyExtension extension = 
                (URPluginCommandPropertyExtension) curProp.getExtension();
            extension.setDefaultValue(defaultValue);
        }
        else {
            throw new SAXException("default-value not allowed in: " + parentElementName);
        }
    }
    
    protected void handleTypeStart(Attributes attrs) throws SAXException {
        // A type must sit directly inside step-type and appear at most once per step.
        checkParentElementType("step-type", TYPE_ELEMENT);
        if (hasType) {
            throw new SAXException(TranslateUtil.i18n("%1 cannot have more than one %2",
                    new Object[] { "step-type", TYPE_ELEMENT }));
        }
    }
    
    protected void handleTypeEnd() throws SAXException {
        // The text is not trimmed, so whitespace around the name makes PluginCommandType.valueOf
        // throw IllegalArgumentException.
        String val = tagText.toString();
        PluginCommandType type = PluginCommandType.valueOf(val);
        // This replaces any extension the command already has, keeping the property groups read
        // before the type.
        URCommandExtension ext = new URCommandExtension(type, null);
        if (curCommand.getExtension() != null) {
            // Groups from an earlier property-group end are carried into the new extension so they
            // are not lost when it replaces the old one.
            ext.getGroupProperties().addAll(
                    ((URCommandExtension) curCommand.getExtension()).getGroupProperties());
        }
        curCommand.setExtension(ext);
        hasType = true;
    }
    
    @Override
    protected void handleStepTypeStart(Attributes attrs) throws SAXException {
        String name = null;
        // Reset for each step; Boolean.parseBoolean gives true only for "true" in any case, so a
        // missing or other value leaves the step hidden.
        displayed = false;
        checkParentElementType("plugin", "step-type");
        
        // process the attributes
        String attrName;
        String attrValue;
        for (int i = 0; i < attrs.getLength(); i++)
        {
            attrName = attrs.getLocalName(i);
            attrValue = attrs.getValue(i);
            if (attrName.equals("name")) {
                name = attrValue;
            }
            else if (attrName.equals(DISPLAYED_ATTRIBUTE)) {
                displayed = Boolean.parseBoolean(attrValue);
            }
            else {
                throw new SAXException("Unknown attribute on step-type : " 
                        + attrName);
            }
        }
        
        if (name == null) {
            throw new SAXException("name is a required attribute on step-type");
        }
        
        // The new command becomes curCommand, which the property, group and type handlers fill
        // until the step ends.
        curCommand = new Command(name, "");
    }
    
    @Override
    protected void handleStepTypeEnd() throws SAXException {

        // A step with neither type nor property groups has no extension yet, so one is created to
        // carry the displayed flag.
        if (curCommand.getExtension() == null) {
            URCommandExtension ext = new URCommandExtension(null, null);
            ext.setDisplayed(displayed);
            curCommand.setExtension(ext);
        }
        else {
            ((URCommandExtension) curCommand.getExtension()).setDisplayed(displayed);
        }
        
        // verify things
        hasType = false;
        // hasCommand and hasPostProcessing are inherited flags; a step must contain both a command
        // and a post-processing element.
        if (!hasCommand) {
            throw new SAXException(TranslateUtil.i18n("%1 has to have a %2", 
                    new Object[] { "step-type", "command" }));
        }
        if (!hasPostProcessing) {
            throw new SAXException(TranslateUtil.i18n("%1 has to have a %2",
                    new Object[] { "step-type", "post-processing" }));
        }
        hasPostProcessing = false;
        hasProperties = false;
        hasCommand = false;
        // Finished steps wait in commands and are added to the plugin only in handlePluginEnd.
        commands.add(curCommand);
        curCommand = null;
    }
    
    protected void handlePluginTypeStart(Attributes attrs) throws SAXException {
        // plugin-type is accepted only directly inside header.
        checkParentElementType("header", PLUGIN_TYPE_ELEMENT);
    }
    
    protected void handlePluginTypeEnd() throws SAXException {
        String val = tagText.toString().trim();
        try {
            // Any exception from valueOf, such as a name matching no PluginType constant, is
            // reported as a SAXException that names the given value.
            pluginType = PluginType.valueOf(val);
        }
        catch (Exception e) {
            throw new SAXException(TranslateUtil.i18n("%s is not a valid plugin type",
                    new Object[] { val }));
        }
    }
    
    
    @Override
    protected void handlePluginEnd() throws SAXException {
        // The header is required, and its flag is reset so a following plugin element is checked
        // again.
        if (!hasHeader) {
            throw new SAXException(TranslateUtil.i18n("All plugins must have a header element!",
                    new Object[0]));
        }
        hasHeader = false;
        
        // Adds every step collected during the parse to the plugin.
        for (Command command : commands) {
            plugin.addCommand(command);
        }
        
        // require at least one displayed step
        boolean atLeastOneStepIsDisplayable = false;
        // Scans all of the plugin's commands; for example steps with displayed false and true
        // pass, while steps that are all false, or that have no extension, make the plugin fail.
        for (Command cmd : plugin.getCommands()) {
            if (cmd.getExtension() != null) {
                URCommandExtension ext = (URCommandExtension) cmd.getExtension();
                if (ext.isDisplayed()) {
                    atLeastOneStepIsDisplayable = true;
                }
            }
        }
        if (!atLeastOneStepIsDisplayable) {
            throw new SAXException(TranslateUtil.i18n("A plugin must have at least one "
                    + "Step containing properties and the attribute displayed=true.",
                    new Object[0]));
        }
    }
}
