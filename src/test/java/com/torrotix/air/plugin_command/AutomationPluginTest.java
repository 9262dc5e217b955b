/*
 * Checks that AutomationPlugin, built from a plugin directory and the runtime marshall engine,
 * combines plugin.xml with info.xml and plugin-extensions.xml. The first test writes all three
 * files and reads back the header fields, release, encryption flag and one step's details: its
 * command line, arg types, required properties, environment pattern and post-processing script.
 * The second test rewrites plugin.xml in two invalid forms and expects the constructor to throw
 * IllegalArgumentException for each.
 */
package com.torrotix.air.plugin_command;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrotix.air.plugin_command.properties.PluginCommandProperty;
import com.torrotix.air.plugin_command.xml.AutomationPluginRuntimeMarshallEngine;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The step runtime's plugin.xml reader: an installed plugin directory to an AutomationPlugin. */
class AutomationPluginTest {

    /**
     * Both namespaces are declared so that header and step elements can mix plain and
     * server-prefixed children. The description, value and arg texts carry extra whitespace and a
     * blank argument, so the assertions below can show how these are normalised.
     */
    static final String PLUGIN_XML = "<plugin xmlns='http://www.torrotix.com/PluginXMLSchema_v1'"
            + " xmlns:server='http://www.torrotix.com/PluginServerXMLSchema_v1'>"
            + "<header><identifier id='com.example.deploy' name='Deploy' version='7'/>"
            + "<description>Deploys\n   files</description><tag>Deploy/Files</tag>"
            + "<server:plugin-type>Automation</server:plugin-type></header>"
            + "<step-type name='Copy'><description>Copies   a file</description><server:type>AUTO_CONFIGURE</server:type>"
            + "<properties><property name='target' required='true'><property-ui type='selectBox'/>"
            + "<value label='Test'> test </value><value label='Prod'>prod</value></property>"
            + "<property name='verbose'><property-ui type='checkBox'/></property></properties>"
            + "<post-processing><![CDATA[ if (properties.get('exitCode') != 0) properties.put('Status', 'Failure'); ]]></post-processing>"
            + "<command program='${p:java}/bin/java'><arg value='-cp'/><arg path='lib/a.jar:lib/b.jar'/>"
            + "<arg file='copy.groovy'/><arg value=' '/></command>"
            + "<env><prop-ref name='COPY_*'/></env></step-type></plugin>";

    @TempDir
    Path dir;

    @Test
    void readsAnInstalledPluginWithItsStepsReleaseAndEncryptionFlag() throws Exception {
        Files.write(dir.resolve("plugin.xml"), PLUGIN_XML.getBytes());
        Files.write(dir.resolve("info.xml"), "<pluginInfo><release-version>1.2</release-version></pluginInfo>".getBytes());
        Files.write(dir.resolve("plugin-extensions.xml"),
                "<plugin-extensions><require-property-file-encryption/></plugin-extensions>".getBytes());

        AutomationPlugin plugin = new AutomationPlugin(dir.toFile(), AutomationPluginRuntimeMarshallEngine.getInstance());

        // The version comes back as the long 7, and the newline plus indent inside the header
        // description collapses to one space.
        assertEquals(Arrays.asList("com.example.deploy", "Deploy", 7L, "Deploys files", "Deploy/Files", "1.2"),
                Arrays.asList(plugin.getId(), plugin.getName(), plugin.getVersion(), plugin.getDescription(),
                        plugin.getTag(), plugin.getRelease()));
        assertTrue(plugin.requiresPropertyFileEncryption());
        Command copy = plugin.getCommandByName("Copy");
        assertEquals("Copies a file", copy.getDescription());
        // The command declares a program and four args, yet only four strings come back: the final
        // arg, whose value is a single space, is left out.
        assertArrayEquals(new String[] { "${p:java}/bin/java", "-cp", "lib/a.jar:lib/b.jar", "copy.groovy" },
                plugin.getExecuteCommand("Copy"));
        // The second arg is declared with a path attribute, so its type is PATH and not a plain
        // value.
        assertEquals(Arg.ArgType.PATH, copy.getCommand().getArgs().get(1).getType());
        // Only target carries required='true'; verbose has no required attribute and is not
        // counted.
        List<PluginCommandProperty> required = plugin.getRequiredProperties("Copy");
        assertEquals(1, required.size());
        assertEquals("prod", required.get(0).getAllowedValues().get(1).getValue());
        // The allowed value written as " test " comes back trimmed, and both values keep their
        // declared order.
        assertEquals("test", required.get(0).getAllowedValues().get(0).getValue());
        assertEquals(Arrays.asList("COPY_*"), copy.getPropertyToEnvironmentList());
        // The CDATA body starts with a space, so this startsWith check shows the script is
        // returned trimmed.
        assertTrue(plugin.getPostProcessingScript("Copy").startsWith("if (properties.get('exitCode')"));
    }

    @Test
    void refusesAPluginThatBreaksTheSchemaOrHasAnotherNamespace() throws Exception {
        // The first variant drops the required tag element and the second changes the default
        // namespace to another schema; both must be rejected.
        for (String xml : new String[] { PLUGIN_XML.replace("<tag>Deploy/Files</tag>", ""),
                PLUGIN_XML.replace("PluginXMLSchema_v1'", "PluginXMLSchema_v2'") }) {
            // Each pass overwrites the same plugin.xml in this test's temporary directory.
            Files.write(dir.resolve("plugin.xml"), xml.getBytes());
            assertThrows(IllegalArgumentException.class,
                    () -> new AutomationPlugin(dir.toFile(), AutomationPluginRuntimeMarshallEngine.getInstance()));
        }
    }
}
