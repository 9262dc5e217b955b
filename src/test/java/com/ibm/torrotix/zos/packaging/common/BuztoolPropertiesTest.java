/*
 * Reads a properties file written in IBM1047, formats it, and checks key and value normalization
 * and the validators' rejections.
 */
package com.ibm.torrotix.zos.packaging.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ibm.torrotix.zos.packaging.common.properties.BuztoolPropertyFormatter;
import com.ibm.torrotix.zos.packaging.common.properties.DeployTypeValidator;
import com.ibm.torrotix.zos.packaging.common.properties.InvalidBuztoolPropertyException;
import com.ibm.torrotix.zos.packaging.common.properties.InvalidDeployTypeException;
import com.ibm.torrotix.zos.packaging.common.properties.PropertiesHelper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BuztoolPropertiesTest {

    @Test
    void formatsKnownPropertiesAndRejectsUnknownOnes(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("buztool.properties");
        // Keys are lower case and the server.url value has spaces around it, which formatting must
        // strip.
        Files.write(file, "server.url = http://host:8443 \ndeploytype.load=BINARY\nextrepo.url=http://repo\n".getBytes("IBM1047"));
        Properties properties = PropertiesHelper.readPropertiesFromFile(file.toString(), "IBM1047");
        BuztoolPropertyFormatter formatter = new BuztoolPropertyFormatter(properties);
        formatter.formatProperties();
        // Formatted keys are upper case and the trailing space is gone.
        assertEquals("http://host:8443", formatter.getReformattedProperties().getProperty("SERVER.URL"));
        assertEquals("BINARY", formatter.getReformattedProperties().getProperty("DEPLOYTYPE.LOAD"));

        // The same Properties object is changed and formatted afresh: first with an empty
        // noload.data value, then with a valid one plus server.port.
        properties.setProperty("noload.data", "");
        assertThrows(EmptyInputException.class, () -> new BuztoolPropertyFormatter(properties).formatProperties());
        properties.setProperty("noload.data", "x");
        properties.setProperty("server.port", "1");
        assertThrows(InvalidBuztoolPropertyException.class, () -> new BuztoolPropertyFormatter(properties).formatProperties());
        // Lower case exec passes as a deploy type for DEPLOYTYPE.LOAD, ZIP does not, and yes is
        // not accepted as a boolean string.
        DeployTypeValidator.validate("DEPLOYTYPE.LOAD", "exec");
        assertThrows(InvalidDeployTypeException.class, () -> DeployTypeValidator.validate("DEPLOYTYPE.LOAD", "ZIP"));
        assertThrows(InvalidBooleanException.class, () -> InputValidator.validateBooleanString("NOLOAD.DATA", "yes"));
    }
}
