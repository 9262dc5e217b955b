/*
 * Ant task that writes a version string into the release-version element of an XML descriptor and
 * saves the file back in place. execute checks its inputs in a fixed order, then runs load, update
 * and write on one shared Document. Each protected helper turns its checked exceptions into
 * BuildException, so Ant reports every failure as a build error.
 */
package com.torrotix.air.plugin.ant;

import com.torrotix.commons.util.IO;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.commons.xml.DOMUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class ReleaseTask
extends Task{
    
    private File infoXmlFile;
    private String version;

    public void setInfoXml(File infoXml) {
        this.infoXmlFile = infoXml;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    @Override
    public void execute()
    throws BuildException {
        // must have a version
        if (StringUtil.isEmpty(version)) {
            throw new BuildException("version is required");
        }
        // skip if dev build
        if (version.toLowerCase().contains("dev")) {
            log("Skipping plugin release because of dev version");
            return;
        }
        // infoXml is required
        if (infoXmlFile == null) {
            throw new BuildException("infoXml is required");
        }
        // exists() only tests that something is at the path; it does not check that the path is a
        // regular file.
        if (!infoXmlFile.exists()) {
            throw new BuildException("infoXml must be file: " + infoXmlFile.getAbsolutePath());
        }
        
        Document doc = loadInfoXmlDocument(infoXmlFile);

        updateDocumentWithReleaseVersion(doc, version);

        writeInfoXmlDocument(doc, infoXmlFile);
        
    }
    
    protected Document loadInfoXmlDocument(File file)
    throws BuildException {
        // Only the SAXException branch passes the original exception on as the cause; the other
        // branches keep only their message.
        try {
            Document doc = DOMUtils.loadDocument(new FileInputStream(file));
            return doc;
        }
        catch (FileNotFoundException e) {
            throw new BuildException(file.getAbsolutePath() + " file not found");
        }
        catch (ParserConfigurationException e) {
            throw new BuildException(file.getAbsolutePath() + " file could not be loaded");
        }
        catch (SAXException e) {
            throw new BuildException(file.getAbsolutePath() + " file is invalid", e);
        }
        catch (IOException e) {
            throw new BuildException(file.getAbsolutePath() + " file could not be read");
        }
    }

    protected void updateDocumentWithReleaseVersion(Document doc,
            String version) {
        
        Element pluginElement = doc.getDocumentElement();
        // Only the first child of the root named release-version is used, and any later ones are
        // left unchanged. setTextContent replaces all of that element's existing content with the
        // version text.
        Element releaseVersionElement = DOMUtils.getFirstChild(pluginElement, "release-version");
        
        if (releaseVersionElement == null) {
            throw new BuildException("release-version tag required in info.xml");
        }
        
        releaseVersionElement.setTextContent(version);

    }

    protected void writeInfoXmlDocument(Document doc, File file)
    throws BuildException {
        try {
            // The serialized document overwrites the same file it was read from.
            IO.copy(DOMUtils.documentToStream(doc), file);
        }
        catch (IOException e) {
            throw new BuildException(file.getAbsolutePath() + " file could not be updated", e);
        }
    }
}
