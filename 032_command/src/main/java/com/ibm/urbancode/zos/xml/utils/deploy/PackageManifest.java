package com.ibm.urbancode.zos.xml.utils.deploy;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.stream.XMLOutputFactory;

/**
 * A version's package manifest (packageManifest.xml), read with StAX into a tree so that the manifests of several
 * versions can be merged and written back. Containers sit under the root or under a section element such as
 * deleted; their resources are told apart by container name, resource name and type.
 */
public class PackageManifest {
    private static final String ENCODING_IBM_1047 = "IBM-1047";
    private static final String CONTAINER_TAG = "container";
    private static final String RESOURCE_TAG = "resource";
    private static final String NAME_ATTRIBUTE = "name";
    private static final String TYPE_ATTRIBUTE = "type";
    private static final String VERSION_ATTRIBUTE = "version";

    private final Element root;

    private PackageManifest(Element root) {
        this.root = root;
    }

    /**
     * Reads the file in the platform's encoding, the one the steps write manifests in (IBM-1047 on z/OS).
     */
    public static PackageManifest from(String packageManifestFilePath) throws IOException, XMLStreamException {
        String xml = new String(Files.readAllBytes(Paths.get(packageManifestFilePath)), Charset.defaultCharset());
        XMLInputFactory inputFactory = XMLInputFactory.newInstance();
        inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
        inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
        XMLStreamReader reader = inputFactory.createXMLStreamReader(new StringReader(xml));
        Deque<Element> open = new ArrayDeque<>();
        Element root = null;
        while (reader.hasNext()) {
            int event = reader.next();
            if (event == XMLStreamConstants.START_ELEMENT) {
                Element element = new Element(reader.getLocalName());
                for (int i = 0; i < reader.getAttributeCount(); i++) {
                    element.attributes.put(reader.getAttributeLocalName(i), reader.getAttributeValue(i));
                }
                if (open.isEmpty()) {
                    root = element;
                } else {
                    open.peek().children.add(element);
                }
                open.push(element);
            } else if ((event == XMLStreamConstants.CHARACTERS || event == XMLStreamConstants.CDATA) && !reader.isWhiteSpace()) {
                open.peek().text.append(reader.getText());
            } else if (event == XMLStreamConstants.END_ELEMENT) {
                open.pop();
            }
        }
        reader.close();
        if (root == null) {
            throw new XMLStreamException("No root element in " + packageManifestFilePath);
        }
        return new PackageManifest(root);
    }

    /**
     * The package format version of the root element, empty when it has none.
     */
    public String getVersion() {
        String version = root.attributes.get(VERSION_ATTRIBUTE);
        return version == null ? "" : version;
    }

    /**
     * A manifest whose root carries a version other than 1.x is of the new package format (package.zip is a pax
     * archive); without a version, of the old one.
     */
    public boolean isNewPackageFormat() {
        String version = getVersion();
        return !version.isEmpty() && !version.startsWith("1");
    }

    /**
     * Merges an older version's manifest into this one. A resource this manifest already names (deployed or
     * deleted) stays as it is here and is removed from the older manifest, which then lists only what its own
     * package still contributes; the others are added here, in the same section and container.
     */
    public void merge(PackageManifest older) {
        Set<String> present = new HashSet<>();
        for (Element[] sectionAndContainer : containers(root)) {
            present.addAll(keys(sectionAndContainer[1]));
        }
        for (Element[] sectionAndContainer : containers(older.root)) {
            Element section = sectionAndContainer[0];
            Element container = sectionAndContainer[1];
            List<Element> resources = container.children(RESOURCE_TAG);
            if (resources.isEmpty()) {
                if (present.contains(container.attributes.get(NAME_ATTRIBUTE))) {
                    section.children.remove(container);
                } else {
                    section(section, older).children.add(container.copy(true));
                }
                continue;
            }
            Element target = null;
            for (Element resource : resources) {
                if (present.contains(key(container, resource))) {
                    container.children.remove(resource);
                } else {
                    if (target == null) {
                        target = container(section(section, older), container);
                    }
                    target.children.add(resource.copy(true));
                }
            }
            if (container.children(RESOURCE_TAG).isEmpty()) {
                section.children.remove(container);
            }
        }
    }

    /**
     * The manifest as XML text, declared as IBM-1047.
     */
    public String getXml() throws XMLStreamException {
        StringWriter out = new StringWriter();
        XMLStreamWriter writer = XMLOutputFactory.newInstance().createXMLStreamWriter(out);
        writer.writeStartDocument(ENCODING_IBM_1047, "1.0");
        write(writer, root);
        writer.writeEndDocument();
        writer.close();
        return out.toString();
    }

    private static void write(XMLStreamWriter writer, Element element) throws XMLStreamException {
        writer.writeStartElement(element.name);
        for (Map.Entry<String, String> attribute : element.attributes.entrySet()) {
            writer.writeAttribute(attribute.getKey(), attribute.getValue());
        }
        if (element.text.length() > 0) {
            writer.writeCharacters(element.text.toString());
        }
        for (Element child : element.children) {
            write(writer, child);
        }
        writer.writeEndElement();
    }

    /** Each container with the element it sits in, in document order. */
    private static List<Element[]> containers(Element parent) {
        List<Element[]> containers = new ArrayList<>();
        for (Element child : parent.children) {
            if (child.name.equals(CONTAINER_TAG)) {
                containers.add(new Element[] {parent, child});
            } else {
                containers.addAll(containers(child));
            }
        }
        return containers;
    }

    private static List<String> keys(Element container) {
        List<String> keys = new ArrayList<>();
        for (Element resource : container.children(RESOURCE_TAG)) {
            keys.add(key(container, resource));
        }
        if (keys.isEmpty()) {
            keys.add(container.attributes.get(NAME_ATTRIBUTE));
        }
        return keys;
    }

    private static String key(Element container, Element resource) {
        return container.attributes.get(NAME_ATTRIBUTE) + "/" + resource.attributes.get(NAME_ATTRIBUTE) + "/"
                + resource.attributes.get(TYPE_ATTRIBUTE);
    }

    /** This manifest's counterpart of a section of the older manifest, made when missing. */
    private Element section(Element olderSection, PackageManifest older) {
        if (olderSection == older.root) {
            return root;
        }
        for (Element child : root.children) {
            if (child.name.equals(olderSection.name)) {
                return child;
            }
        }
        Element section = olderSection.copy(false);
        root.children.add(section);
        return section;
    }

    /** The container of that name in the section, made (with the older one's attributes and properties) when missing. */
    private static Element container(Element section, Element olderContainer) {
        String name = olderContainer.attributes.get(NAME_ATTRIBUTE);
        for (Element child : section.children) {
            if (child.name.equals(CONTAINER_TAG) && name != null && name.equals(child.attributes.get(NAME_ATTRIBUTE))) {
                return child;
            }
        }
        Element container = olderContainer.copy(false);
        for (Element child : olderContainer.children) {
            if (!child.name.equals(RESOURCE_TAG)) {
                container.children.add(child.copy(true));
            }
        }
        section.children.add(container);
        return container;
    }

    private static final class Element {
        private final String name;
        private final Map<String, String> attributes = new LinkedHashMap<>();
        private final List<Element> children = new ArrayList<>();
        private final StringBuilder text = new StringBuilder();

        private Element(String name) {
            this.name = name;
        }

        private List<Element> children(String childName) {
            List<Element> found = new ArrayList<>();
            for (Element child : children) {
                if (child.name.equals(childName)) {
                    found.add(child);
                }
            }
            return found;
        }

        private Element copy(boolean withChildren) {
            Element copy = new Element(name);
            copy.attributes.putAll(attributes);
            copy.text.append(text);
            if (withChildren) {
                for (Element child : children) {
                    copy.children.add(child.copy(true));
                }
            }
            return copy;
        }
    }
}
