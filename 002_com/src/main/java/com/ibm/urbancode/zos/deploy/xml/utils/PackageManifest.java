package com.ibm.urbancode.zos.deploy.xml.utils;

import com.ibm.torrotix.zos.deploy.common.PackageManifestParser;
import com.ibm.torrotix.zos.deploy.common.XmlHelper;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;

/**
 * A package manifest (packageManifest.xml or packageManifest_deploy.xml) read by the deploy-common parser: its
 * containers in document order, each with its target container from the container mapper when one is given.
 */
public class PackageManifest {

    private static final String VERSION_ATTRIBUTE = "version";

    private final List<Container> containers;
    private final String version;

    private PackageManifest(List<Container> containers, String version) {
        this.containers = containers;
        this.version = version;
    }

    public static PackageManifest from(String packageManifestFilePath) throws IOException, XMLStreamException {
        return from(packageManifestFilePath, null);
    }

    public static PackageManifest from(String packageManifestFilePath, String containerMapperFilePath)
            throws IOException, XMLStreamException {
        ContainerMap containerMap = containerMapperFilePath == null ? null : ContainerMap.from(containerMapperFilePath);
        List<Container> containers;
        try (InputStream inputStream = Files.newInputStream(Paths.get(packageManifestFilePath))) {
            containers = PackageManifestParser.parseDeployedDatasets(inputStream).stream()
                    .map(dataSet -> new Container(dataSet, containerMap == null ? null : containerMap.getTarget(dataSet.getName())))
                    .collect(Collectors.toList());
        }
        return new PackageManifest(containers, readRootVersion(packageManifestFilePath));
    }

    private static String readRootVersion(String packageManifestFilePath) throws IOException, XMLStreamException {
        XMLInputFactory inputFactory = XMLInputFactory.newInstance();
        inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
        try (InputStream inputStream = Files.newInputStream(Paths.get(packageManifestFilePath))) {
            XMLEventReader reader = inputFactory.createXMLEventReader(inputStream, XmlHelper.ENCODING_CP037);
            while (reader.hasNext() && !reader.peek().isStartElement()) {
                reader.nextEvent();
            }
            return reader.hasNext() ? XmlHelper.getAttributeValue(reader.nextEvent().asStartElement(), VERSION_ATTRIBUTE) : null;
        }
    }

    public List<Container> getContainers() {
        return containers;
    }

    /**
     * A manifest whose root carries a version attribute other than 1.x is of the new package format (the package
     * holds one folder per PDS and one file per sequential dataset, copied with cp); without it, of the old one.
     */
    public boolean isNewPackageFormat() {
        return version != null && !version.startsWith("1");
    }
}
