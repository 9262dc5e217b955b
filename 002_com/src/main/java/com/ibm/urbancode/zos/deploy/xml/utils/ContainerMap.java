/*
 * Loads a container mapper file once, in from, into a source-to-target map, then answers lookups
 * by source container name.
 */
package com.ibm.urbancode.zos.deploy.xml.utils;

import com.ibm.torrotix.zos.deploy.common.ContainerMapperParser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import javax.xml.stream.XMLStreamException;

/**
 * A container mapper file (containerMapper.xml or containerMapperHFS.xml): source container to target container.
 */
public class ContainerMap {

    /**
     * Set only by from, to the map the parser returned.
     */
    private final Map<String, String> sourceToTarget;

    private ContainerMap(Map<String, String> sourceToTarget) {
        this.sourceToTarget = sourceToTarget;
    }

    public static ContainerMap from(String containerMapperFilePath) throws IOException, XMLStreamException {
        // The stream is closed when parsing ends or fails; IO and XML errors reach the caller.
        try (InputStream inputStream = Files.newInputStream(Paths.get(containerMapperFilePath))) {
            return new ContainerMap(ContainerMapperParser.parseDeployRulerMapper(inputStream));
        }
    }

    /**
     * Null when the source container is not mapped.
     */
    public String getTarget(String sourceContainerName) {
        // Looks up the name exactly as passed, in the parser's map.
        return sourceToTarget.get(sourceContainerName);
    }
}
