package com.torrotix.air.plugin.server;

import com.torrotix.air.plugin.server.validation.ubuild.UBuildPluginSchemaDocValidator;
import com.torrotix.air.plugin.server.xml.ubuild.UBuildUpgradeXmlParser;
import com.torrotix.air.plugin.server.xml.ubuild.UBuildXmlParser;
import com.torrotix.air.plugin_command.schema_migration.SchemaValidationException;
import com.torrotix.air.plugin_command.upgrade.PluginIdUpgrade;
import com.torrotix.air.plugin_command.upgrade.PluginUpgrade;
import com.torrotix.air.plugin_command.upgrade.PluginVersionMigration;
import com.torrotix.air.plugin_command.validation.PluginUpgradeValidator;
import com.torrotix.commons.fileutils.FileUtils;
import com.torrotix.commons.fileutils.digest.DigestUtil;
import com.torrotix.commons.util.IO;
import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.license.LicenseValidationException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import org.apache.log4j.Logger;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Loader and sanity check for plugins.
 */
public class PluginLoader {
    private static final Logger log = Logger.getLogger(PluginLoader.class);

    public static final String PLUGIN_DESCRIPTOR_FILE = "plugin.xml";
    public static final String PLUGIN_INFO_XML = "info.xml";
    public static final String PLUGIN_INFO_RELEASE_VERSION = "release-version";
    
    public static final String PLUGIN_SIG_FILE = "plugin.sig";
    public static final String PLUGIN_UPGRADE_FILE = "upgrade.xml";

    public static final String DIGEST_ALG = "SHA-256";

    private final PluginConfiguration config;
    private PluginUpgrade pluginUpgrade;
    private Plugin oldPlugin;

    /**
     * Constructor.
     *
     * @param config
     *            the provider of plugin properties.
     */
    public PluginLoader(PluginConfiguration config) {
        this.config = config;
    }

    public enum LoadType {
        NEW,
        NO_CHANGE,
        API_CHANGE,
        IMPL_CHANGE,
    };

    /**
     * @param pluginFile the plugin file to load. It will be deleted once the plugin has been loaded.
     *        It should be assumed that any API calls made during loading will leave the file system
     *        in an untrusted state if the load fails, so the plugin file should probably be deleted
     *        manually once this method is called with the plugin file in general.
     *        Also, plugin files should not be input from directly within the plugin directory.
     * @return the loaded plugin or the pre-existing plugin if the plugin has not changed.
     * @throws Exception
     */
    public Plugin loadPlugin(File pluginFile) throws Exception {
        String hash = getPluginHash(pluginFile);
        ZipFile pluginZip = new ZipFile(pluginFile);
        pluginUpgrade = parseUpgradeFile(pluginZip);

        Plugin result;
        try {
            assertSigned(pluginZip);
            assertValidFileLocation(pluginFile);
            Document pluginDoc = getPluginDocument(pluginZip);
            
            com.torrotix.air.plugin_command.AutomationPlugin rawPlugin = readPlugin(pluginDoc);

            LoadType loadType = getLoadType(rawPlugin, hash);

            String pluginId = rawPlugin.getId();
            long pluginVersion = rawPlugin.getVersion();
            Plugin existingPlugin = PluginFactory.getInstance().getPlugin(pluginId, pluginVersion);

            if (!loadType.equals(LoadType.NO_CHANGE)) {
                File targetFile = config.getPluginFile(pluginId, pluginVersion);
                try {
                    FileUtils.copyFile(pluginFile, targetFile);
                    File finalStepTypeHash = config.getPluginHashFile(pluginId, pluginVersion);
                    IO.writeTextFile(finalStepTypeHash, hash);
                }
                catch (IOException e) {
                    // Something severe and unexpected has happened
                    throw new RuntimeException("Failed to copy staged plugin file (" + pluginFile
                            + ") to its final " + "location (" + targetFile + ")", e);
                }
            }
            
            switch (loadType) {
                case NO_CHANGE:
                    log.debug("Newly loaded plugin " + pluginId + " was identical to the existing plugin. "
                            + "No action needed.");
                    result = existingPlugin;
                    break;
                case NEW:
                    log.debug("Loading new plugin " + pluginId);
                    result = createOrUpdatePlugin(rawPlugin, hash);
                    break;
                case API_CHANGE:
                    log.debug("Performing upgrade and automated migration of plugin " + pluginId);
                    result = upgradePlugin(rawPlugin, oldPlugin, hash);
                    break;
                case IMPL_CHANGE:
                    log.debug("Updating plugin contents and metadata for an implementation change to "
                            + pluginId);
                    result = createOrUpdatePlugin(rawPlugin, hash);
                    break;
                default:
                    throw new RuntimeException("Invalid load type: " + loadType);
            }
            
            if (!LoadType.NO_CHANGE.equals(loadType)) {
                // Do this only if there has been a change, as its not critical to load the info.
                Document pluginInfoDoc = getPluginInfoDocument(pluginZip);
                // get release version, if exists
                String releaseVersion = getReleaseVersion(pluginInfoDoc);
                result.setReleaseVersion(releaseVersion);
            }
        }
        finally {
            // Ensure all resources are closed and files deleted
            IO.close(pluginZip);
            if (!FileUtils.deleteFile(pluginFile)) {
                log.error("Failed to delete staged plugin file " + pluginFile);
            }
        }

        // Expand the dashboard plugin content
        processDashboardPluginContent(result);

        return result;
    }

    public void copyAllTranslationFilesToDirectory(File pluginFile, String bundleName,
            String outputDirectory) throws IOException {
        ZipFile pluginZip = new ZipFile(pluginFile);
        try {
            Enumeration<? extends ZipEntry> entries = pluginZip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                String entryName = entry.getName();
                if (!entry.isDirectory() && entryName.startsWith("locale")
                        && entryName.endsWith(".properties")) {
                    int lastSeparatorIndex = entryName.lastIndexOf("/");
                    String entryFileName = entryName.substring(lastSeparatorIndex + 1);
                    String propFileName = bundleName + "_" + entryFileName;
                    File outputFile = new File(outputDirectory, propFileName);
                    if (!isWithinDirectory(new File(outputDirectory), outputFile)) {
                        throw new IOException("Plugin entry " + entryName
                                + " resolves outside of " + outputDirectory);
                    }
                    InputStream propFileInputStream = pluginZip.getInputStream(entry);
                    IO.copy(propFileInputStream, outputFile);
                }
            }
        }
        finally {
            IO.close(pluginZip);
        }
    }

    private void processDashboardPluginContent(Plugin plugin) throws Exception {
        if (plugin instanceof DashboardPlugin) {
            DashboardPlugin dashboardPlugin = (DashboardPlugin) plugin;
            File pluginFile = config.getPluginFile(dashboardPlugin.getPluginId(),
                    dashboardPlugin.getPluginVersion());
            File contentDir = config.getDashboardPluginContentDir(dashboardPlugin.getPluginId(),
                    dashboardPlugin.getPluginVersion().longValue());
            // Create full path
            contentDir.mkdirs();
            assertEntriesWithinDirectory(pluginFile, contentDir);
            // extract files
            IO.unzip(pluginFile, contentDir);
        }
    }

    private void assertEntriesWithinDirectory(File zipFile, File dir) throws IOException {
        ZipFile zip = new ZipFile(zipFile);
        try {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                if (!isWithinDirectory(dir, new File(dir, entry.getName()))) {
                    throw new IOException("Plugin entry " + entry.getName()
                            + " resolves outside of " + dir);
                }
            }
        }
        finally {
            IO.close(zip);
        }
    }

    private static boolean isWithinDirectory(File dir, File file) throws IOException {
        String dirPath = dir.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        String prefix = dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator;
        return filePath.equals(dirPath) || filePath.startsWith(prefix);
    }

    private String getPluginHash(File pluginFile) throws IOException {
        String result = null;
        try {
            result = DigestUtil.getHexDigest(pluginFile, DIGEST_ALG);
        }
        catch (NoSuchAlgorithmException e) {
            // This should never happen.
            // SHA-256 is a required digest algorithm for JAVA
            throw new RuntimeException("Algorithm " + DIGEST_ALG + " not found", e);
        }
        return result;
    }

    private void assertValidFileLocation(File pluginFile) throws IOException {
        if (config.getPluginDir().equals(pluginFile.getParentFile())) {
            // Loading is disabled from directly within the plugin directory.
            throw new IllegalArgumentException(
                    "Plugin can not be loaded from directly within the Plugin directory");
        }
    }

    private Document getPluginDocument(ZipFile zip) throws XPathExpressionException, DOMException,
            IOException, SchemaValidationException {
        Document result = null;

        ZipEntry entry = zip.getEntry(PLUGIN_DESCRIPTOR_FILE);
        InputStream stream = zip.getInputStream(entry);

        UBuildPluginSchemaDocValidator validator = new UBuildPluginSchemaDocValidator();

        result = validator.validateAndTransform(stream);

        return result;
    }

    private Document getPluginInfoDocument(ZipFile zip) throws ParserConfigurationException,
            SAXException, IOException {
        Document doc = null;
        ZipEntry entry = zip.getEntry(PLUGIN_INFO_XML);
        if (entry != null) {
            // load plugin info document
            InputStream stream = zip.getInputStream(entry);
            try {
                doc = DOMUtils.loadDocument(stream);
            }
            finally {
                stream.close();
            }
        }
        return doc;
    }
    
    private String getReleaseVersion(Document pluginInfoDoc) {
        String releaseVersion = null;
        if (pluginInfoDoc != null) {
            Element pluginElement = pluginInfoDoc.getDocumentElement();
            if (pluginElement != null) {
                releaseVersion = 
                        DOMUtils.getFirstChildText(pluginElement, PLUGIN_INFO_RELEASE_VERSION);
            }
        }
        return releaseVersion;
    }

    private Document getUpgradeDocument(ZipFile zip) throws XPathExpressionException, DOMException,
            IOException, SchemaValidationException {
        Document result = null;

        ZipEntry entry = zip.getEntry(PLUGIN_UPGRADE_FILE);
        InputStream stream = zip.getInputStream(entry);

        PluginUpgradeValidator validator = new PluginUpgradeValidator();

        result = validator.validateAndTransform(stream);

        return result;
    }

    private void assertSigned(ZipFile pluginZip) throws IOException,
            LicenseValidationException, GeneralSecurityException {
        PluginSignatureValidator validator = new PluginSignatureValidator(pluginZip);
        if (validator.isSigned()) {
            // Signature validation. Will not return if signature is invalid.
            // If plugin is unsigned, no check is done.
            validator.validateSignature();
        }
    }
    
    com.torrotix.air.plugin_command.AutomationPlugin readPlugin(Document document) throws IOException,
            XPathExpressionException, SchemaValidationException {
        String xml = DOMUtils.documentToString(document);

        InputStream xmlInput = new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8));
        com.torrotix.air.plugin_command.AutomationPlugin plugin = null;
        try {
            UBuildXmlParser parser = new UBuildXmlParser();
            plugin = parser.parse(xmlInput);
        }
        catch (ParserConfigurationException e) {
            throw new SchemaValidationException(e.getMessage(), e);
        }
        catch (SAXException e) {
            throw new SchemaValidationException(e.getMessage(), e);
        }
        finally {
            xmlInput.close();
        }
        return plugin;
    }
    
    PluginUpgrade readUpgradeDocument(Document document) throws IOException,
            XPathExpressionException, SchemaValidationException {
        String xml = DOMUtils.documentToString(document);

        InputStream xmlInput = new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8));
        PluginUpgrade plugin = null;
        try {
            UBuildUpgradeXmlParser parser = new UBuildUpgradeXmlParser();
            plugin = parser.parse(xmlInput);
        }
        catch (ParserConfigurationException e) {
            throw new SchemaValidationException(e.getMessage(), e);
        }
        catch (SAXException e) {
            throw new SchemaValidationException(e.getMessage(), e);
        }
        finally {
            xmlInput.close();
        }
        return plugin;
    }

    private LoadType getLoadType(com.torrotix.air.plugin_command.AutomationPlugin rawPlugin,
            String hash) throws IOException, XPathExpressionException, DOMException,
            SchemaValidationException {
        String pluginId = rawPlugin.getId();

        Long pluginVersion = rawPlugin.getVersion();
        Plugin existingVersionMatch = PluginFactory.getInstance().getPlugin(pluginId,
                pluginVersion);

        LoadType result;
        if (existingVersionMatch == null) {
            // No plugin with this name and version has been loaded.
            Plugin oldVersion = getExistingPlugin(pluginId);
            this.oldPlugin = oldVersion;
            if (oldVersion == null) {
                // This if the first plugin with this name and version that is being loaded.
                result = LoadType.NEW;
            }
            else if (oldVersion.getPluginVersion() >= pluginVersion) {
                // This is an older plugin version than what we already have loaded.
                throw new RuntimeException("Illegal attempt to load an old version of " + pluginId
                                + " (Current loaded version is " + oldVersion.getPluginVersion() + ")");
            }
            else {
                result = LoadType.API_CHANGE;
            }
        }
        else if (existingVersionMatch.getPluginHash().equals(hash)) {
            // This plugin version has already been loaded and no changes have been made.
            result = LoadType.NO_CHANGE;
        }
        else {
            // This plugin version has already been loaded, but is not identical to the
            // existing version, so we must diff and determine what fields have changed.
            // Here we throw an error on API change.
            // We must get the rawPlugin of the old version of the plugin here
            File pluginFile = config.getPluginFile(pluginId, pluginVersion);
                        
            ZipFile pluginZip = new ZipFile(pluginFile);
            com.torrotix.air.plugin_command.AutomationPlugin oldRawPlugin;
            try {
                Document pluginDocument = getPluginDocument(pluginZip);
                oldRawPlugin = readPlugin(pluginDocument);
            }
            finally {
                IO.close(pluginZip);
            }
            
            if (oldRawPlugin.apiEquals(rawPlugin)) {
                result = LoadType.IMPL_CHANGE;
            }
            else {
                if (!config.isIgnoreAPIChanges()) {
                    // An API change without a version change is a fatal error.
                    throw new RuntimeException("An API change was detected without a corresponding"
                            + " version change while loading a plugin.");
                }
                else {
                    // This should only be done if you know what you're doing.
                    // Having a single version with multiple APIs can cause unforseen API conflicts
                    // to arise, and is something very hard to resolve.
                    log.warn("Plugin contains API changes but the plugin loader is set to ignore "
                            + "API changes.");
                    
                    result = LoadType.IMPL_CHANGE;
                }
            }
        }

        return result;
    }

    private Plugin createOrUpdatePlugin(com.torrotix.air.plugin_command.AutomationPlugin rawPlugin,
            String hash) throws IOException, XPathExpressionException, SchemaValidationException {
        PluginFactory pluginFactory = PluginFactory.getInstance();
        Plugin plugin = pluginFactory.createOrUpdatePlugin(rawPlugin, hash);
        return plugin;
    }

    private void setPluginMetadata(Plugin plugin,
            com.torrotix.air.plugin_command.AutomationPlugin rawPlugin, String hash) {
        plugin.setPluginId(rawPlugin.getId());
        plugin.setName(rawPlugin.getName());
        plugin.setDescription(rawPlugin.getDescription());
        plugin.setTag(rawPlugin.getTag());
        plugin.setPluginHash(hash);
    }

    private Plugin upgradePlugin(com.torrotix.air.plugin_command.AutomationPlugin plugin,
            Plugin oldPlugin, String hash) throws XPathExpressionException, IOException,
            SchemaValidationException {
        plugin.getId();

        // This will never be called when the current plugin is the latest version
        // of an existing plugin, so this should never be null.
        Plugin currentPluginVersion = oldPlugin;

        PluginUpgradeRunnable upgrade = new PluginUpgradeRunnable(
                currentPluginVersion,
                pluginUpgrade,
                plugin,
                hash);
        upgrade.run();

        return currentPluginVersion;
    }

    private PluginUpgrade parseUpgradeFile(ZipFile pluginZip) throws XPathExpressionException,
            IOException, SchemaValidationException {
        Document upgradeDocument = getUpgradeDocument(pluginZip);
        PluginUpgrade pluginUpgrade = readUpgradeDocument(upgradeDocument);
        return pluginUpgrade;
    }

    private Plugin getExistingPlugin(String pluginId) throws XPathExpressionException, IOException,
            SchemaValidationException {
        Plugin result = null;

        result = PluginFactory.getInstance().getLatestPluginVersion(pluginId);
        
        if (result == null) {
            // Try to look backward in the pluginUpgrade chain to see if a plugin exists with an old
            // id.  This *should* be the first result we find when we iterate from the last
            // migration back to the first.
            List<PluginVersionMigration> migrations = pluginUpgrade.getPluginVersionMigrationList();
            for (int i = migrations.size() - 1; i >= 0; i--) {
                PluginVersionMigration migration = migrations.get(i);
                if (migration != null) {
                    PluginIdUpgrade idUpgrade = migration.getIdUpgrade();
                    if (idUpgrade != null) {
                        String oldPluginId = idUpgrade.getOldPluginId();
                        result = PluginFactory.getInstance().getLatestPluginVersion(oldPluginId);
                        if (result != null) {
                            return result;
                        }
                    }
                }
            }
        }

        return result;
    }

}
