package com.torrotix.air.plugin_command;

import com.torrotix.air.plugin_command.properties.PluginCommandProperty;
import com.torrotix.air.plugin_command.schema_migration.SchemaValidationException;
import com.torrotix.air.plugin_command.validation.PluginCommandValidator;
import com.torrotix.commons.xml.marshall.MarshallingContext;
import com.torrotix.commons.xml.marshall.MarshallingEngine;
import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.log4j.Logger;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Top level object for subclasses to interact with. This represents an <i>installed</i> plugin.
 * The main entry point is AutomationPlugin(pluginDirectory, MarshallingEngine).
 */
public class AutomationPlugin
implements Extensible {

    private final static Logger logger = Logger.getLogger(AutomationPlugin.class);

    private static final String PLUGIN_XML_NAME = "plugin.xml";
    private static final String PLUGIN_INFO_XML_NAME = "info.xml";
    private static final String PLUGIN_EXTENSIONS_XML_NAME = "plugin-extensions.xml";
    private static final String PLUGIN_EXTENSIONS_TAG = "plugin-extensions";
    private static final String REQUIRE_ENCRYPTION_TAG = "require-property-file-encryption";
    private static final String RELEASE_VERSION_TAG = "release-version";

    private String id;
    private String name; // the human readable name
    private long version; // integer version of the plugin
    private String release; // tag version of the plugin
    private String description;
    private String tag;
    private String requiredServerVersion;
    private boolean requirePropertyEncryption = false;

    private Map<String, Command> commands = new HashMap<String, Command>();

    private Extension extension;

    /**
     * Constructor for Existing Plugins in the file system
     * @param homeDirectory
     * @param eng
     */
    public AutomationPlugin(File homeDirectory, MarshallingEngine eng) {
        // Failures caused by the plugin's own files become IllegalArgumentException naming the
        // directory. A parser setup failure has nothing to do with the plugin, so it is rethrown
        // as a plain RuntimeException.
        try {
            loadPluginFromHomeDirectory(homeDirectory, eng);
        }
        catch (ParserConfigurationException e) {
            throw new RuntimeException(e.getMessage(), e);

        }
        catch (SAXException e) {
            throw new IllegalArgumentException("Invalid plugin in directory "
                    + homeDirectory.getAbsolutePath(), e);
        }
        catch (IOException e) {
            throw new IllegalArgumentException("Invalid plugin in directory "
                    + homeDirectory.getAbsolutePath(), e);
        }
        catch (XPathExpressionException e) {
            throw new IllegalArgumentException("Invalid plugin in directory "
                    + homeDirectory.getAbsolutePath(), e);
        }
        catch (DOMException e) {
            throw new IllegalArgumentException("Invalid plugin in directory "
                    + homeDirectory.getAbsolutePath(), e);
        }
        catch (SchemaValidationException e) {
            throw new IllegalArgumentException("Invalid plugin in directory "
                    + homeDirectory.getAbsolutePath(), e);
        }
    }

    /**
     * Create a document builder that does not resolve external entities.
     * @return DocumentBuilder
     * @throws ParserConfigurationException
     */
    private static DocumentBuilder newDocumentBuilder()
    throws ParserConfigurationException {
        // External general and parameter entities are turned off and entity references are left
        // unexpanded, so parsing plugin-extensions.xml and info.xml does not pull in content from
        // outside the file.
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        factory.setExpandEntityReferences(false);
        return factory.newDocumentBuilder();
    }

    /**
    * Load the plugin descriptor file and load into AutomationPlugin object
     * @param pluginHomeDirectory
     * @param marshallingEngine
     * @throws ParserConfigurationException
     * @throws SAXException
     * @throws IOException
     * @throws XPathExpressionException
     * @throws DOMException
     * @throws SchemaValidationException
    */
    private void loadPluginFromHomeDirectory(File pluginHomeDirectory, MarshallingEngine marshallingEngine)
    throws ParserConfigurationException, SAXException, IOException, XPathExpressionException, DOMException, SchemaValidationException {

        logger.debug("AutomationPlugin home directory: " + pluginHomeDirectory.getPath());

        File configFile = new File(pluginHomeDirectory, PLUGIN_XML_NAME);

        // validate the plugin schema before trying to marshal and load the plugin
        PluginCommandValidator validator = new PluginCommandValidator();
        // plugin.xml must pass validation and be transformed before unmarshalling. A
        // SchemaValidationException stops loading before any field is set.
        Document doc = validator.validateAndTransform(configFile);

        MarshallingContext context = new MarshallingContext();
        // This instance is pushed as the unmarshalling target. The object read back from the
        // context afterwards is the one that receives the encryption flag and the release.
        context.push(this);
        try {
            // Any unmarshalling failure is wrapped in RuntimeException, so it passes through the
            // constructor's IllegalArgumentException handling unchanged.
            marshallingEngine.unmarshall(doc.getDocumentElement(), context);
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
        AutomationPlugin result = (AutomationPlugin) context.get();

        // extract the additional xml data for the plugin extensions object
        File extensionsFile = new File(pluginHomeDirectory, PLUGIN_EXTENSIONS_XML_NAME);
        // plugin-extensions.xml is optional. Without it the encryption flag keeps its current
        // value.
        if (extensionsFile.isFile()) {
            DocumentBuilder builder = newDocumentBuilder();
            Document extDoc = builder.parse(extensionsFile);
            Element rootElem = extDoc.getDocumentElement();

            // Only a root named plugin-extensions is read, and only its direct child elements. The
            // presence of require-property-file-encryption turns the flag on, its text is ignored,
            // and nothing here turns the flag off.
            if (rootElem.getNodeName().equals(PLUGIN_EXTENSIONS_TAG)) {
                NodeList nodes = rootElem.getChildNodes();
                int length = nodes.getLength();
                for (int i = 0; i < length; i++) {
                    Node node = nodes.item(i);

                    if (Node.ELEMENT_NODE == node.getNodeType()) {
                        if(node.getNodeName().equals(REQUIRE_ENCRYPTION_TAG)) {
                            result.setRequiresPropertyFileEncryption(true);
                        }
                    }
                }
            }
        }

        //extract the release version
        File infoFile = new File(pluginHomeDirectory, PLUGIN_INFO_XML_NAME);
        // info.xml is optional and its root name is not checked. The text of the first direct
        // release-version child becomes the release. Without one, the release is left unchanged.
        if(infoFile.isFile()) {
            DocumentBuilder builder = newDocumentBuilder();
            Document extDoc = builder.parse(infoFile);
            Element rootElem = extDoc.getDocumentElement();
            NodeList nodes = rootElem.getChildNodes();
            int length = nodes.getLength();
            for(int i = 0; i < length; i++) {
                Node node = nodes.item(i);
                if(Node.ELEMENT_NODE == node.getNodeType()) {
                    if(node.getNodeName().equals(RELEASE_VERSION_TAG)) {
                        result.setRelease(node.getTextContent());
                        break;
                    }
                }
            }
        }
    }

    /**
     * Constructor for Plugins that are <b>not</b> in the file system
     * @param id
     * @param name
     * @param version
     * @param description
     * @param tag
     */
    public AutomationPlugin(String id, String name, long version, String description, String tag) {
        // Leaves requiredServerVersion null.
        this(id, name, version, description, tag, null);
    }

    /**
     * Constructor for Plugins that are <b>not</b> in the file system
     * @param id
     * @param name
     * @param version
     * @param description
     * @param tag
     * @param requiredServerVersion
     */
    public AutomationPlugin(String id, String name, long version, String description, String tag,
            String requiredServerVersion) {
        this.id = id;
        this.name = name;
        this.version = version;
        // description must not be null. Runs of whitespace collapse to one space and the ends are
        // trimmed, so "  Runs" followed by a newline and "   Ant  " becomes "Runs Ant".
        this.description = Utils.removeDuplicateWhitespace(description).trim();
        this.tag = tag;
        this.requiredServerVersion = requiredServerVersion;
    }

    /**
     * Search Commands for a command with same name
     *
     * @param name
     * @return Command found
     */
    public Command getCommandByName(String name){
        // Returns null when no command has this name.
        return commands.get(name);
    }

    /**
     * Add a Command object to Plugin
     *
     * @param command
     */
    public void addCommand(Command command) {
        // Commands are keyed by name, so adding a second command with the same name replaces the
        // first.
        commands.put(command.getName(), command);
    }

    /**
     * Get all Commands in Plugin
     *
     * @return list of Command objects
     */
    public Collection<Command> getCommands() {
        // This is a live view of the map's values, in no fixed order. Removing an element from it
        // removes that command from this plugin.
        return commands.values();
    }

    /**
     * Description of Plugin
     *
     * @return Description
     */
    public String getDescription() {
        return description;
    }

    /**
     * Command object is responsible to get execute command
     *
     * @param commandName
     * @return command
     */
    public String[] getExecuteCommand(String commandName) {
        // commandName must name an existing command. Otherwise the lookup returns null and this
        // throws NullPointerException.
        Command command = getCommandByName(commandName);
        return command.getExecuteCommand();
    }

    /**
     * Command object is responsible to get post processing script
     *
     * @param commandName
     * @return post processing script
     */
    public String getPostProcessingScript(String commandName) {
        // An unknown commandName throws NullPointerException here, as in getExecuteCommand.
        Command command = getCommandByName(commandName);
        return command.getPostProcessingScript();
    }

    /**
     * Set the plugin ID
     *
     * @param id
     */
    public void setId(String id) {
        this.id = id;
    }

    /**
     * Set the plugin name
     *
     * @param name
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Set the plugin description
     *
     * @param description
     */
    public void setDescription(String description) {
        // Unlike the constructors, this stores the text without collapsing whitespace or trimming.
        this.description = description;
    }

    /**
     * Set the plugin version
     *
     * @param version
     */
    public void setVersion(long version) {
        this.version = version;
    }

    public void setRelease(String release) {
        this.release = release;
    }

    /**
     * Set the plugin tag
     *
     * @param tag
     */
    public void setTag(String tag) {
        this.tag = tag;
    }

    /**
     * Get the plugin ID set at creation
     *
     * @return Plugin ID
     */
    public String getId() {
        return id;
    }

    /**
     * Get the plugin Name set at creation
     *
     * @return Plugin Name
     */
    public String getName() {
        return name;
    }

    /**
     * Get a list of Required Plugin Properties
     *
     * @param commandName
     * @return requiredPluginProps
     */
    public List<PluginCommandProperty> getRequiredProperties(String commandName) {
        List<PluginCommandProperty> result = new LinkedList<PluginCommandProperty>();
        // An unknown commandName throws NullPointerException. The returned list is new, so
        // changing it does not affect the command.
        Command command = getCommandByName(commandName);
        for (PluginCommandProperty prop : command.getPluginProps()) {
            if (prop.isRequired()) {
                result.add(prop);
            }
        }
        return result;
    }

    /**
     * Get the plugin Tag set at creation
     *
     * @return Plugin Tag
     */
    public String getTag() {
        return tag;
    }

    /**
     * get the integer based plugin version.
     * @return The plugin version
     */
    public long getVersion() {
        return version;
    }

    /**
     * get the tag based version
     * @return The plugin release version
     */
    public String getRelease() {
        return release;
    }

    /**
     * Get the extension element defining extensions to existing plug-ins for the specific host
     * @return Extension
     */
    public Extension getExtension() {
        return extension;
    }

    /**
     * Set the extension element descibing plug-in extensions for the specific host
     * @param extension
     */
    public void setExtension(Extension extension) {
        this.extension = extension;
    }

    /**
     * The required plugin server version set at creation.
     * @return Required Server Version
     */
    public String getRequiredServerVersion(){
        return requiredServerVersion;
    }


    public boolean hasCommand(String actionName) {
        return commands.containsKey(actionName);
    }


    /** Return true if this plugin requires all property files to be encrypted. */
    public boolean requiresPropertyFileEncryption() {
        return requirePropertyEncryption;
    }

    /** Set to indicate whether this plugin requires all property files to be encrypted. */
    public void setRequiresPropertyFileEncryption(boolean require) {
        requirePropertyEncryption = require;
    }

    /**
     * Is that plugin similar to this plugin for the purpose of making an API call?
     * @param that
     * @return true if the plugins have the same API
     */
    public boolean apiEquals(AutomationPlugin that) {
        // Ids match either directly or after both have ".air." replaced by ".anthill3.". For
        // example, "com.torrotix.air.plugin.X" and "com.torrotix.anthill3.plugin.X" count as the
        // same plugin.
        boolean result = id.equals(that.id);
        // also compare the ids under the older anthill3 naming
        if (!result) {
            String oldThisId = id.replace(".air.", ".anthill3.");
            String oldThatId = that.id.replace(".air.", ".anthill3.");
            result = oldThisId.equals(oldThatId);
        }

        // Extensions are compared only when this plugin has one. If this plugin has none, the
        // other plugin's extension is never looked at, so the result can depend on which side the
        // call is made from.
        if (result && (extension != null)) {
            result = extension.apiEquals(that.extension);
        }

        if (result) {
            Set<String> thisCommandNames = commands.keySet();
            Set<String> thatCommandNames = that.commands.keySet();
            // Both plugins must have exactly the same set of command names before their commands
            // are compared one by one.
            result = thatCommandNames.equals(thisCommandNames);
        }

        // Because the name sets are equal, thatCom is found for every name. The loop stops at the
        // first command whose API differs, or at once if an earlier check already failed.
        for (Command thisCom : commands.values()) {
            if (!result) {
                break;
            }

            String name = thisCom.getName();
            Command thatCom = that.commands.get(name);
            result = thisCom.apiEquals(thatCom);
        }

        return result;
    }


    @Override
    public boolean equals(Object o) {
        return EqualsBuilder.reflectionEquals(this, o);
    }

}
