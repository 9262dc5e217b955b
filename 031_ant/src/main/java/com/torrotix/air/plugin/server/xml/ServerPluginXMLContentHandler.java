/*
 * Validates a plugin descriptor read through SAX and builds an AutomationPlugin with its commands
 * from it. startElement sends each element name to its own start handler and then pushes the name
 * on a stack. characters gathers text into a buffer, and endElement runs the matching end handler
 * before popping. Start handlers check the parent by peeking at the stack top, since the current
 * element is not pushed yet. End handlers read the parent at size minus two, since the element is
 * still on top. Boolean flags record which required children were seen; the enclosing element's
 * end handler checks and resets them. The plugin is created when the header ends, and the commands
 * collected from step-type elements are attached when plugin ends, after which getPlugin returns
 * the result.
 */
package com.torrotix.air.plugin.server.xml;

import com.torrotix.air.plugin.server.ext.PluginCommandPropertyUIExtension;
import com.torrotix.air.plugin.server.ext.PluginCommandPropertyUIType;
import com.torrotix.air.plugin.server.ext.PropertyGroupPropertyUIType;
import com.torrotix.air.plugin_command.AutomationPlugin;
import com.torrotix.air.plugin_command.Command;
import com.torrotix.air.plugin_command.properties.PluginCommandProperty;
import com.torrotix.air.plugin_command.properties.SelectValue;
import org.apache.commons.lang.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ServerPluginXMLContentHandler extends DefaultHandler {
    
    /**
     * Element names matched against the localName SAX passes in, which SAX fills only when the
     * parser has namespace processing turned on.
     */
    public static final String PLUGIN_ELEMENT = "plugin"; 
    public static final String HEADER_ELEMENT = "header";
    public static final String TAG_ELEMENT = "tag";
    public static final String IDENTIFIER_ELEMENT = "identifier";
    public static final String DESCRIPTION_ELEMENT = "description";
    public static final String REQUIRED_SERVER_VERSION_ELEMENT = "required-server-version";
    public static final String STEP_TYPE_ELEMENT = "step-type";
    public static final String PROPERTIES_ELEMENT = "properties";
    public static final String PROPERTY_ELEMENT = "property";
    public static final String DEFAULT_VALUE_ELEMENT = "default-value";
    public static final String PROPERTY_UI_ELEMENT = "property-ui";
    public static final String VALUE_ELEMENT = "value";
    public static final String POST_PROCESSING_ELEMENT = "post-processing";
    public static final String COMMAND_ELEMENT = "command";
    public static final String ARG_ELEMENT = "arg";
    public static final String ENVIRONMENT_ELEMENT = "env";
    public static final String ENVIRONMENT_PROP_ELEMENT = "prop-ref";
    
    /**
     * Attribute names matched against Attributes.getLocalName in the start handlers; any attribute
     * an element does not list makes its handler throw.
     */
    public static final String DEFAULT_VALUE_ATTRIBUTE = "default-value";
    public static final String DESCRIPTION_ATTRIBUTE = "description";
    public static final String PLACEHOLDER_ATTRIBUTE = "placeholder";
    public static final String HIDDEN_ATTRIBUTE = "hidden";
    public static final String LABEL_ATTRIBUTE = "label";
    public static final String NAME_ATTRIBUTE = "name";
    public static final String ID_ATTRIBUTE = "id";
    public static final String FILE_ATTRIBUTE = "file";
    public static final String VERSION_ATTRIBUTE = "version";
    public static final String REQUIRED_ATTRIBUTE = "required";
    public static final String TYPE_ATTRIBUTE = "type";
    public static final String PROGRAM_ATTRIBUTE = "program";
    public static final String PATH_ATTRIBUTE = "path";
    
    /**
     * Names of the currently open elements, root at the bottom; the depth of nesting equals the
     * stack size.
     */
    protected Stack<String> tagNameStack = new Stack<String>();
    /**
     * Created only in handleHeaderEnd, so it stays null until the header element has closed.
     */
    protected AutomationPlugin plugin;
    /**
     * The step-type being built; set at step-type start, read by description, property and
     * post-processing handlers, and cleared once appended to commands.
     */
    protected Command curCommand;
    /**
     * The property being built; set at property start and used by property-ui, default-value and
     * value children until property end clears it.
     */
    protected PluginCommandProperty curProp;
    /**
     * Commands collected from step-type elements, copied into the plugin only when the plugin
     * element ends.
     */
    protected List<Command> commands;
    
    protected String id;
    protected String name;
    protected String versionString;
    protected String pluginDescription;
    protected String tag;
    protected String requiredServerVersion;
    /**
     * Label of the value element being read, kept from its start handler until its end handler
     * builds the SelectValue.
     */
    protected String curAllowedValueLabel;
    protected String curAllowedValueValue;
    
    /**
     * Presence flags: each is set when a child is seen and checked by the parent's end handler,
     * and most are reset there so the next sibling parent is checked afresh.
     */
    protected boolean hasPropUi;
    protected boolean hasCommand;
    protected boolean hasProperties;
    protected boolean hasTag;
    protected boolean hasRequiredServerVersion;
    protected boolean hasIdent;
    protected boolean hasValue;
    protected boolean hasPostProcessing;
    protected boolean hasHeader;
    
    /**
     * Text of the element being read; replaced at every start and end, so it holds only the text
     * after the most recent tag.
     */
    protected StringBuilder tagText;

    /*
     * (non-Javadoc)
     * @see
     * org.xml.sax.helpers.DefaultHandler#startElement(java.lang.String,
     * java.lang.String, java.lang.String, org.xml.sax.Attributes)
     */
    @Override
    public void startElement(String ns, String localName, String qName,
            Attributes attrs) throws SAXException {
        // Each branch validates the element and its attributes; the push below happens after the
        // handler so that the handler still sees the parent on top.
        if (localName.equals(PLUGIN_ELEMENT)) {
            handlePluginStart(attrs);
        }
        else if (localName.equals(HEADER_ELEMENT)) {
            handleHeaderStart(attrs);
        }
        else if (localName.equals(IDENTIFIER_ELEMENT)) {
            handleIdentifierStart(attrs);
        }
        else if (localName.equals(DESCRIPTION_ELEMENT)) {
            handleDescriptionStart(attrs);
        }
        else if (localName.equals(DEFAULT_VALUE_ELEMENT)) {
            handleDefaultValueStart(attrs);
        }
        else if (localName.equals(TAG_ELEMENT)) {
            handleTagStart(attrs);
        }
        else if (localName.equals(REQUIRED_SERVER_VERSION_ELEMENT)) {
            handleRequiredServerVersionStart(attrs);
        }
        else if (localName.equals(STEP_TYPE_ELEMENT)) {
            handleStepTypeStart(attrs);
        }
        else if (localName.equals(PROPERTIES_ELEMENT)) {
            handlePropertiesStart(attrs);
        }
        else if (localName.equals(PROPERTY_ELEMENT)) {
            handlePropertyStart(attrs);
        }
        else if (localName.equals(PROPERTY_UI_ELEMENT)) {
            handlePropertyUIStart(attrs);
        }
        else if (localName.equals(VALUE_ELEMENT)) {
            handleValueStart(attrs);
        }
        else if (localName.equals(POST_PROCESSING_ELEMENT)) {
            handlePostProcessingStart(attrs);
        }
        else if (localName.equals(COMMAND_ELEMENT)) {
            handleCommandStart(attrs);
        }
        else if (localName.equals(ARG_ELEMENT)) {
            handleArgStart(attrs);
        }
        else if (localName.equals(ENVIRONMENT_ELEMENT) 
        		|| localName.equals(ENVIRONMENT_PROP_ELEMENT)) {
        	// ignore for now
        }
        else {
            // Any element not listed is rejected here, so the end dispatch below needs no matching
            // else branch.
            throw new SAXException("Unknown element:" + localName);
        }
        // Pushed only after the handler ran without throwing, keeping the stack in step with the
        // open elements.
        tagNameStack.push(localName);
        // Fresh buffer so a leaf element collects only its own text; for an element with children,
        // only the text after its last child tag survives.
        tagText = new StringBuilder();
    }

    /*
     * (non-Javadoc)
     * @see
     * org.xml.sax.helpers.DefaultHandler#endElement(java.lang.String,
     * java.lang.String, java.lang.String)
     */
    @Override
    public void endElement(String ns, String localName, String qName)
            throws SAXException {
        // End handlers run while the element is still on the stack, which lets them find their
        // parent at index size minus two.
        if (localName.equals(PLUGIN_ELEMENT)) {
            handlePluginEnd();
        }
        else if (localName.equals(HEADER_ELEMENT)) {
            handleHeaderEnd();
        }
        else if (localName.equals(IDENTIFIER_ELEMENT)) {
            handleIdentifierEnd();
        }
        else if (localName.equals(DESCRIPTION_ELEMENT)) {
            handleDescriptionEnd();
        }
        else if (localName.equals(DEFAULT_VALUE_ELEMENT)) {
            handleDefaultValueEnd();
        }
        else if (localName.equals(TAG_ELEMENT)) {
            handleTagEnd();
        }
        else if (localName.equals(REQUIRED_SERVER_VERSION_ELEMENT)) {
            handleRequiredServerVersionEnd();
        }
        else if (localName.equals(STEP_TYPE_ELEMENT)) {
            handleStepTypeEnd();
        }
        else if (localName.equals(PROPERTIES_ELEMENT)) {
            handlePropertiesEnd();
        }
        else if (localName.equals(PROPERTY_ELEMENT)) {
            handlePropertyEnd();
        }
        else if (localName.equals(PROPERTY_UI_ELEMENT)) {
            handlePropertyUIEnd();
        }
        else if (localName.equals(VALUE_ELEMENT)) {
            handleValueEnd();
        }
        else if (localName.equals(POST_PROCESSING_ELEMENT)) {
            handlePostProcessingEnd();
        }
        else if (localName.equals(COMMAND_ELEMENT)) {
            handleCommandEnd();
        }
        else if (localName.equals(ARG_ELEMENT)) {
            handleArgEnd();
        }
        // Popped after the handler so the next end or start sees the enclosing element on top.
        tagNameStack.pop();
        tagText = new StringBuilder();
    }

    /*
     * (non-Javadoc)
     * @see org.xml.sax.helpers.DefaultHandler#characters(char[], int, int)
     */
    @Override
    public void characters(char[] chars, int start, int length)
            throws SAXException {
        // SAX may deliver one run of text in several calls, so chunks are appended rather than
        // assigned.
        tagText.append(chars, start, length);
    }

    /**
     * Checks that plugin is the root element and has no attributes
     * 
     * @param attrs
     * @throws SAXException
     */
    protected void handlePluginStart(Attributes attrs) throws SAXException {
        // An empty stack means no element is open yet, so this is the document root.
        if (!tagNameStack.isEmpty()) {
            throw new SAXException(
                    "element plugin has to be the root element!");
        }
        if (attrs.getLength() != 0) {
            throw new SAXException(
                "plugin should not have any attributes on it.");
        }
    }

    /**
     * Adds the collected commands to the plugin object
     * 
     * @throws SAXException
     */
    protected void handlePluginEnd() throws SAXException {
        // The header flag is the only child check here; step-type elements are optional, and zero
        // of them gives a plugin with no commands.
        if (!hasHeader) {
            throw new SAXException(
                "All plugins must have a header element!");
        }
        hasHeader = false;
        // Commands are added in document order, the order step-type elements ended.
        for (Command command : commands) {
            this.plugin.addCommand(command);
        }
    }

    protected void handleHeaderStart(Attributes attrs) throws SAXException {
        // The header is not pushed yet, so the stack top must be plugin for it to pass.
        checkParentElementType(PLUGIN_ELEMENT, HEADER_ELEMENT);
        if (attrs.getLength() != 0) {
            throw new SAXException(
                "header should not have any attributes on it.");
        }
        // Second header under the same plugin is rejected; the flag is cleared only at plugin end.
        if (hasHeader) {
            throw new SAXException("plugin can have only one header");
        }
        hasHeader = true;
    }

    protected void handleHeaderEnd() throws SAXException {
        // Identifier and tag presence are checked before the plugin is built, and their flags are
        // cleared so they can be checked again.
        if (!hasIdent) {
            throw new SAXException(
                "header element must contain an identifier");
        }
        if (!hasTag) {
            throw new SAXException(
                "header element must contain an tag");
        }
        // Clearing these flags lets a later header be validated from scratch.
        hasIdent = false;
        hasTag = false;
        // end of header element, build the plugin object
        this.plugin = new AutomationPlugin(id, name, Long
                .valueOf(versionString).longValue(), pluginDescription, tag, requiredServerVersion);
    }

    /**
     * checks the attributes and sets the version name and id
     * 
     * @param attrs
     * @throws SAXException
     */
    protected void handleIdentifierStart(Attributes attrs) throws SAXException {
        // Identifier must sit directly inside header.
        checkParentElementType(HEADER_ELEMENT, IDENTIFIER_ELEMENT);
        // Each attribute goes to its field; an unknown name stops the parse at once.
        for (int i = 0; i < attrs.getLength(); i++) {
            String attrName = attrs.getLocalName(i);
            String attrValue = attrs.getValue(i);
            if (attrName.equals(ID_ATTRIBUTE)) {
                this.id = attrValue;
            }
            else if (attrName.equals(NAME_ATTRIBUTE)) {
                this.name = attrValue;
            }
            else if (attrName.equals(VERSION_ATTRIBUTE)) {
                this.versionString = attrValue;
            }
            else {
                throw new SAXException(
                        "Unknown attribute on identifier element: " + attrName);
            }
        }
        // All three attributes are required; each missing one gets its own message.
        if (this.id == null) {
            throw new SAXException(
                    "id not found from the identifier tag in the header tag.");
        }
        if (this.name == null) {
            throw new SAXException(
                    "name not found from the identifier tag in the header tag.");
        }
        if (this.versionString == null) {
            throw new SAXException(
                    "version not found from the identifier tag in the header tag.");
        }
        // A second identifier in the same header trips this check, because hasIdent is cleared
        // only at header end.
        if (hasIdent) {
            throw new SAXException("header can have only one identifier");
        }
        hasIdent = true;
    }

    /**
     * Single-parent form, wrapping the name in a one-element array for the general check.
     */
    protected void checkParentElementType(String expectedParent,
            String elementName) throws SAXException {
        checkParentElementType(new String[] { expectedParent }, elementName);
    }

    /**
     * Compares the stack top, which at start time is the parent of the element being opened,
     * against the allowed parents.
     */
    protected void checkParentElementType(String[] expectedParents,
            String elementName) throws SAXException {
        boolean hasGoodParent = false;
        // Stack.peek throws EmptyStackException when nothing is open, so this check assumes an
        // enclosing element exists.
        String actualParent = tagNameStack.peek();
        for (String expectedParent : expectedParents) {
            if (expectedParent.equals(actualParent)) {
                hasGoodParent = true;
                break;
            }
        }
        if (!hasGoodParent) {
            // Builds a message naming the allowed parents and then the open elements from
            // innermost outward, e.g. for an arg inside properties: "arg element can only appear
            // in one of the following elements :command\n not :properties->step-type->plugin".
            String errString = elementName 
                    + " element can only appear in one of the "
                    + "following elements :";
            boolean first = true;
            for (String expectedParent : expectedParents) {
                if (first) {
                    errString += expectedParent;
                    first = false;
                }
                else {
                    errString += ", " + expectedParent;
                }
            }
            errString += "\n not :";
            boolean firstTag = true;
            // Pops to walk the stack innermost first, which leaves it empty before the exception
            // is thrown.
            while (!tagNameStack.isEmpty()) {
                String tagNamePar = tagNameStack.pop();
                if (firstTag) {
                    errString += tagNamePar;
                    firstTag = false;
                }
                else {
                    errString += "->" + tagNamePar;
                }
            }
            throw new SAXException(errString);
        }
    }

    protected void handleIdentifierEnd() throws SAXException {
        // nothing to do, identifier carries only attributes
    }

    /**
     * The parent of description is not checked here; handleDescriptionEnd does that once the text
     * is known.
     */
    protected void handleDescriptionStart(Attributes attrs) throws SAXException {
        if (attrs.getLength() != 0) {
            throw new SAXException(
                "description should not have any attributes on it.");
        }
    }

    protected void handleDescriptionEnd() throws SAXException {
        // With the stack [plugin, header, description], index size minus two gives header.
        String parentElementName = tagNameStack.get(tagNameStack.size() - 2);
        // Trimmed so indentation and line breaks around the text are dropped.
        String val = tagText.toString().trim();
        if (parentElementName.equals(HEADER_ELEMENT)) {
            this.pluginDescription = val;
        }
        else if (parentElementName.equals(STEP_TYPE_ELEMENT)) {
            // curCommand was created at step-type start, so a description there replaces the empty
            // description the Command started with.
            curCommand.setDescription(val);
        } else {
            throw new SAXException("description not allowed in: " + parentElementName);
        }
    }

    /**
     * Placement is checked later, in handleDefaultValueEnd.
     */
    protected void handleDefaultValueStart(Attributes attrs) throws SAXException {
        if (attrs.getLength() != 0) {
            throw new SAXException("default-value should not have any attributes on it.");
        }
    }

    protected void handleDefaultValueEnd() throws SAXException {
        // Parent read at size minus two because default-value is still on top of the stack.
        String parentElementName = tagNameStack.get(tagNameStack.size() - 2);
        String defaultValue = tagText.toString().trim();
        if (parentElementName.equals(PROPERTY_UI_ELEMENT)) {
            // property-ui can only sit inside property, and its start handler has already set this
            // extension on curProp, so the cast reads that object.
            PluginCommandPropertyUIExtension extension = (PluginCommandPropertyUIExtension)curProp.getExtension();
            extension.setDefaultValue(defaultValue);
        } else {
            throw new SAXException("default-value not allowed in: " + parentElementName);
        }
    }
    /**
     * Checks that the tag element sits in the header, has no attributes
     * and appears only once
     * 
     * @param attrs
     * @throws SAXException
     */
    protected void handleTagStart(Attributes attrs) throws SAXException {
        // Tag must be a direct child of header.
        checkParentElementType(HEADER_ELEMENT, TAG_ELEMENT);
        if (attrs.getLength() != 0) {
            throw new SAXException(
                "tag should not have any attributes on it.");
        }
        if (hasTag) {
            throw new SAXException("header can only have one tag");
        }
        hasTag = true;
    }

    protected void handleTagEnd() throws SAXException {
        // Trimmed text becomes the plugin tag that handleHeaderEnd passes to AutomationPlugin.
        String val = tagText.toString().trim();
        this.tag = val;
    }
    

    /**
     * Checks that the required-server-version element sits in the header,
     * has no attributes and appears only once
     * 
     * @param attrs
     * @throws SAXException
     */
    protected void handleRequiredServerVersionStart(Attributes attrs) throws SAXException {
        // Must be a direct child of header.
        checkParentElementType(HEADER_ELEMENT, REQUIRED_SERVER_VERSION_ELEMENT);
        if (attrs.getLength() != 0) {
            throw new SAXException(
                "required-server-version should not have any attributes on it.");
        }
        if (hasRequiredServerVersion) {
            throw new SAXException("header can only have one required-server-version");
        }
        hasRequiredServerVersion = true;
    }

    protected void handleRequiredServerVersionEnd() throws SAXException {
        // Stored trimmed; it reaches the plugin only if this element closes before the header
        // does.
        String val = tagText.toString().trim();
        this.requiredServerVersion = val;
    }
    

    /**
     * Creates the curCommand object from the step-type attributes
     * 
     * @param attrs
     * @throws SAXException
     */
    protected void handleStepTypeStart(Attributes attrs) throws SAXException {
        // Local variable that shadows the plugin name field, so the identifier's name is
        // untouched.
        String name = null;
        // step-type sits directly under plugin, beside the header.
        checkParentElementType(PLUGIN_ELEMENT, STEP_TYPE_ELEMENT);
        for (int i = 0; i < attrs.getLength(); i++) {
            String attrName = attrs.getLocalName(i);
            String attrValue = attrs.getValue(i);
            if (attrName.equals(NAME_ATTRIBUTE)) {
                name = attrValue;
            }
            else {
                throw new SAXException("Unknown attribute on step-type : " + attrName);
            }
        }
        if (name == null) {
            throw new SAXException("name is a required attribute on step-type");
        }
        // Description starts empty and is filled later if a description child follows.
        this.curCommand = new Command(name, "");
    }

    protected void handleStepTypeEnd() throws SAXException {
        // Each of command, properties and post-processing is required; the first missing one is
        // reported.
        if (!hasCommand) {
            throw new SAXException("step-type has to have a command");
        }
        if (!hasProperties) {
            throw new SAXException("step-type has to have a properties");
        }
        if (!hasPostProcessing) {
            throw new SAXException("step-type has to have a post-processing");
        }
        // Flags reset so the next step-type is validated on its own.
        hasPostProcessing = false;
        hasProperties = false;
        hasCommand = false;
        commands.add(curCommand);
        curCommand = null;
    }

    protected void handlePropertiesStart(Attributes attrs) throws SAXException {
        // Any number of properties elements is accepted; this only marks that one was seen.
        checkParentElementType(STEP_TYPE_ELEMENT, PROPERTIES_ELEMENT);
        if (attrs.getLength() != 0) {
            throw new SAXException(
                "properties element should have no attributes!");
        }
        hasProperties = true;
    }

    /**
     * Nothing to finish; each property was already added to the command at its start.
     */
    protected void handlePropertiesEnd() throws SAXException {
    }

    protected void handlePropertyStart(Attributes attrs) throws SAXException {
        // Property must be inside properties.
        checkParentElementType(new String[] { PROPERTIES_ELEMENT },
            PROPERTY_ELEMENT);
        String name = null;
        // Defaults to false when the attribute is absent; Boolean.valueOf gives true only for
        // "true" in any letter case, so "yes" gives false.
        Boolean required = false;
        for (int i = 0; i < attrs.getLength(); i++) {
            String attrName = attrs.getLocalName(i);
            String attrValue = attrs.getValue(i);
            if (attrName.equals(NAME_ATTRIBUTE)) {
                name = attrValue;
            }
            else if (attrName.equals(REQUIRED_ATTRIBUTE)) {
                required = Boolean.valueOf(attrValue);
            }
            else {
                throw new SAXException(
                        "Unknown attribute on property element "
                                + attrName);
            }
        }
        if (name == null) {
            throw new SAXException("name is a required attribute on property");
        }
        // Added to the command right away so later children like value modify the object the
        // command already holds.
        PluginCommandProperty prop = new PluginCommandProperty(name, 
                required, null);
        curCommand.addPluginProp(prop);
        this.curProp = prop;
    }

    /**
     * Every property needs exactly the property-ui check passed; the error shows the open elements
     * as Stack.toString renders them, e.g. "[plugin, step-type, properties, property]".
     */
    protected void handlePropertyEnd() throws SAXException {
        if (!hasPropUi) {
            throw new SAXException("All properties must have a property-ui. None found in property named "+this.curProp.getName()+" at location "+getTagStackPath());
        }
        // Reset so the next property must bring its own property-ui.
        hasPropUi = false;
        curProp = null;
    }

    protected void handlePropertyUIStart(Attributes attrs) throws SAXException {
        // property-ui must be a direct child of property, so curProp is set.
        checkParentElementType(PROPERTY_ELEMENT, PROPERTY_UI_ELEMENT);
        PropertyGroupPropertyUIType type = null;
        PluginCommandPropertyUIType propType = null;
        String label = null;
        String description = null;
        String placeholder = null;
        String defaultValue = null;
        Boolean hidden = false;
        for (int i = 0; i < attrs.getLength(); i++) {
            String attrName = attrs.getLocalName(i);
            String attrValue = attrs.getValue(i);
            if (attrName.equals(LABEL_ATTRIBUTE)) {
                label = attrValue;
            }
            else if (attrName.equals(DESCRIPTION_ATTRIBUTE)) {
                // Collapses runs of whitespace, including line breaks, to single spaces, e.g.
                // "Path  to\n file" becomes "Path to file".
                description = attrValue.replaceAll("\\s+"," ");
            }
            else if (attrName.equals(PLACEHOLDER_ATTRIBUTE)) {
                placeholder = attrValue;
            }
            else if (attrName.equals(DEFAULT_VALUE_ATTRIBUTE)) {
                defaultValue = attrValue;
            }
            else if (attrName.equals(HIDDEN_ATTRIBUTE)) {
                // Same parsing as required: only "true" in any letter case gives true.
                hidden = Boolean.valueOf(attrValue);
            }
            else if (attrName.equals(TYPE_ATTRIBUTE)) {
                // Enum lookup by exact constant name; a name with no matching constant raises
                // IllegalArgumentException rather than SAXException.
                propType = PluginCommandPropertyUIType.valueOf(attrValue);
            }
            else {
                throw new SAXException(
                        "Unknown attribute on property-ui : " + attrName);
            }
        }
        // Without a label attribute the property name is shown instead.
        if (label == null) {
            label = curProp.getName();
        }
        
        // type is not assigned in this method, so the check passes only when a type attribute was
        // present.
        if (type == null && propType == null) {
            throw new SAXException("type is a required attribute on property-ui");
        }
        // The default-value attribute is passed here; a default-value child element later
        // overwrites it through setDefaultValue.
        PluginCommandPropertyUIExtension ext = new PluginCommandPropertyUIExtension(
                propType, label, description, defaultValue, hidden);
        curProp.setExtension(ext);
        
        // Lets handlePropertyEnd confirm the property had its UI description.
        hasPropUi = true;
    }

    /**
     * Nothing to finish; the extension was built entirely from attributes.
     */
    protected void handlePropertyUIEnd() throws SAXException {
    }

    protected void handleValueStart(Attributes attrs) throws SAXException {
        // Values are direct children of property and become the property's allowed choices.
        checkParentElementType(PROPERTY_ELEMENT, VALUE_ELEMENT);
        for (int i = 0; i < attrs.getLength(); i++) {
            String attrName = attrs.getLocalName(i);
            String attrValue = attrs.getValue(i);
            if (attrName.equals(LABEL_ATTRIBUTE)) {
                this.curAllowedValueLabel = attrValue;
            }
            else {
                throw new SAXException("Unknown attribute " + attrName + " on "
                        + "value");
            }
        }
        // The label field is cleared at each value end, so every value element must carry its own
        // label.
        if (this.curAllowedValueLabel == null) {
            throw new SAXException("label is a required attribute on value");
        }
    }

    protected void handleValueEnd() throws SAXException {
        // Trimmed element text is the stored value, paired with the label from the start tag.
        String val = tagText.toString().trim();
        this.curAllowedValueValue = val;
        SelectValue value = new SelectValue(curAllowedValueLabel,
                curAllowedValueValue);
        // Appended in document order, so the choices keep the order they were written.
        curProp.addAllowedValue(value);
        // Cleared so a following value without a label fails the start check.
        curAllowedValueLabel = null;
        curAllowedValueValue = null;
    }

    protected void handlePostProcessingStart(Attributes attrs)
            throws SAXException {
        // Post-processing must be a direct child of step-type.
        checkParentElementType(STEP_TYPE_ELEMENT, POST_PROCESSING_ELEMENT);
        if (attrs.getLength() != 0) {
            throw new SAXException(
                "post-processing should not have any attributes on it!");
        }
    }

    protected void handlePostProcessingEnd() throws SAXException {
        // The element text is the script, trimmed of surrounding whitespace.
        String postProcessingScript = this.tagText.toString().trim();
        // A whitespace-only or empty script leaves the flag false, so handleStepTypeEnd then
        // rejects the step-type.
        hasPostProcessing = StringUtils.isNotBlank(postProcessingScript);
        curCommand.setPostProcessingScript(postProcessingScript);
    }

    protected void handleCommandStart(Attributes attrs) throws SAXException {
        // Command must be a direct child of step-type.
        checkParentElementType(STEP_TYPE_ELEMENT, COMMAND_ELEMENT);
        for (int i = 0; i < attrs.getLength(); i++) {
            String attrName = attrs.getLocalName(i);
            // program is accepted and ignored; any other attribute is rejected.
            if (attrName.equals(PROGRAM_ATTRIBUTE)) {
                // we don't really care about this attribute
            }
            else {
                throw new SAXException("Unknown attribute in command : "
                        + attrName);
            }
        }
        // A second command in the same step-type is rejected; the flag is cleared at step-type
        // end.
        if (hasCommand) {
            throw new SAXException("step-type can have only one command");
        }
        hasCommand = true;
    }

    protected void handleCommandEnd() throws SAXException {
    }

    protected void handleArgStart(Attributes attrs) throws SAXException {
        // arg must sit inside command.
        checkParentElementType(COMMAND_ELEMENT, ARG_ELEMENT);
        for (int i = 0; i < attrs.getLength(); i++) {
            String attrName = attrs.getLocalName(i);
            // path, value and file are accepted without being stored; any other name throws.
            if (attrName.equals(PATH_ATTRIBUTE) || attrName.equals(VALUE_ELEMENT) || attrName.equals(FILE_ATTRIBUTE)) {
                // for now we really don't care about these
            }
            else {
                throw new SAXException("Unknown attribute on arg : "
                        + attrName);
            }
        }
    }

    /**
     * Nothing to finish; arg carries no stored data.
     */
    protected void handleArgEnd() throws SAXException {
    }

    
    /**
     * Returns the plugin after a full parse; its commands are only attached at the plugin end tag.
     */
    public AutomationPlugin getPlugin() {
        return this.plugin;
    }
    
    /**
     * Renders the open elements root first, used in error messages.
     */
    protected String getTagStackPath() {
        return this.tagNameStack.toString();
    }

    /**
     * Starts with an empty stack, an empty command list and all flags false; the command list is
     * only ever appended to, so each instance collects the step-types of every document it parses.
     */
    public ServerPluginXMLContentHandler() {
        this.tagNameStack = new Stack<String>();
        this.plugin = null;
        this.curCommand = null;
        this.curProp = null;
        this.commands = new ArrayList<Command>();
        this.id = null;
        this.name = null;
        this.versionString = null;
        this.pluginDescription = null;
        this.tag = null;
        this.requiredServerVersion = null;
        this.curAllowedValueLabel = null;
        this.curAllowedValueValue = null;
        this.hasPropUi = false;
        this.hasCommand = false;
        this.hasProperties = false;
        this.hasTag = false;
        this.hasRequiredServerVersion = false;
        this.hasIdent = false;
        this.hasValue = false;
        this.hasPostProcessing = false;
        this.hasHeader = false;
        this.tagText = new StringBuilder();
    }

}
