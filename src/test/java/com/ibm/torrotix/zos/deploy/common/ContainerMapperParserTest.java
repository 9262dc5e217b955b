/*
 * Checks that parseDeployRulerMapper turns encoded map elements into a source-to-target container
 * map.
 */
package com.ibm.torrotix.zos.deploy.common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ContainerMapperParserTest {

    @Test
    void mapsSourceToTargetContainersAndSkipsIncompleteMaps() throws Exception {
        String xml = "<maps>"
                + "<map><sourceContainer name=\"DEV.LOAD\"/><targetContainer name=\"PROD.LOAD\"/></map>"
                + "<MAP><sourceContainer name=\"DEV.DBRM\"/></MAP>"
                + "<map><sourceContainer name=\"DEV.LOAD\"/><targetContainer name=\"QA.LOAD\"/></map>"
                + "</maps>";
        Map<String, String> map = ContainerMapperParser.parseDeployRulerMapper(
                new ByteArrayInputStream(xml.getBytes(XmlHelper.ENCODING_CP037)));
        // The later map for DEV.LOAD replaces the earlier target, and the MAP element, which has
        // no target, adds no entry.
        assertEquals(Map.of("DEV.LOAD", "QA.LOAD"), map);
    }
}
