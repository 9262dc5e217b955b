/*
 * Runs the validate-plugin and release-plugin Ant tasks through a generated build.xml in a
 * temporary directory. Each test first writes its inputs, either plugin zips or an info.xml, into
 * that directory. It then calls ant, which rebuilds build.xml around a single task element and
 * runs its only target. Task failures come back as BuildException, and the tests match its
 * message.
 */
package com.torrotix.air.plugin.ant;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Ant tasks as a build.xml uses them, defined from the shipped antlib. */
class PluginAntTasksTest {

    /**
     * The tests build faulty variants of this descriptor with String.replace, so the replaced
     * fragments (the id attribute and required='true') must stay here exactly as written. The
     * step's command names hello.groovy as an argument file, and the zip must contain that file.
     */
    static final String PLUGIN_XML = "<plugin xmlns='http://www.torrotix.com/PluginXMLSchema_v1'>"
            + "<header><identifier id='com.example.hello' name='Hello' version='3'/>"
            + "<description>Says hello</description><tag>Utilities/Hello</tag></header>"
            + "<step-type name='Say Hello'><properties><property name='who' required='true'>"
            + "<property-ui type='textBox'/></property></properties>"
            + "<post-processing>properties.put('Status', 'Success')</post-processing>"
            + "<command program='groovy'><arg file='hello.groovy'/></command></step-type></plugin>";

    @TempDir
    Path dir;

    @Test
    void validatePluginAcceptsAGoodZipAndFailsOnSchemaErrorsAndMissingFiles() throws Exception {
        // The four archives differ by one thing each: good has both entries, missing lacks
        // hello.groovy, noid has no id attribute, and badxsd gives required a value that is not a
        // boolean.
        zip("good.zip", PLUGIN_XML, true);
        zip("missing.zip", PLUGIN_XML, false);
        zip("noid.zip", PLUGIN_XML.replace("id='com.example.hello' ", ""), true);
        zip("badxsd.zip", PLUGIN_XML.replace("required='true'", "required='yes'"), true);
        // Passing means only that no BuildException is thrown.
        ant("<validate-plugin plugin='${zip}'/>", "zip", "good.zip");

        assertTrue(failure("missing.zip").contains("non-existent argument file(s) [hello.groovy]"));
        assertTrue(failure("noid.zip").contains("id not found"));
        assertTrue(failure("badxsd.zip").contains("'yes' is not a valid value for 'boolean'"));
    }

    @Test
    void releasePluginStampsTheReleaseVersionExceptForDevBuilds() throws Exception {
        Path info = dir.resolve("info.xml");
        Files.write(info, "<pluginInfo><release-version>dev</release-version></pluginInfo>".getBytes());
        // A version of 2.0-dev counts as a dev build, so the file keeps its dev tag; the plain
        // 1.4.2 below replaces it.
        ant("<release-plugin infoXml='info.xml' version='${v}'/>", "v", "2.0-dev");
        assertTrue(new String(Files.readAllBytes(info)).contains("<release-version>dev</release-version>"));

        ant("<release-plugin infoXml='info.xml' version='${v}'/>", "v", "1.4.2");
        assertTrue(new String(Files.readAllBytes(info)).contains("<release-version>1.4.2</release-version>"));

        // Without a release-version element the task fails instead of adding one.
        Files.write(info, "<pluginInfo/>".getBytes());
        BuildException e = assertThrows(BuildException.class,
                () -> ant("<release-plugin infoXml='info.xml' version='${v}'/>", "v", "1.4.3"));
        assertEquals("release-version tag required in info.xml", e.getMessage());
    }

    private String failure(String zip) {
        return assertThrows(BuildException.class,
                () -> ant("<validate-plugin plugin='${zip}'/>", "zip", zip)).getMessage();
    }

    /**
     * Overwrites build.xml on every call. The user property is set before configureProject, so the
     * ${...} reference in the task attribute resolves to the given value. The base dir makes
     * relative names such as info.xml or good.zip resolve inside the temp dir.
     */
    private void ant(String task, String property, String value) throws IOException {
        Path build = dir.resolve("build.xml");
        Files.write(build, ("<project default='run'>"
                + "<taskdef resource='com/torrotix/air/plugin/ant/antlib.xml'/>"
                + "<target name='run'>" + task + "</target></project>").getBytes());
        Project project = new Project();
        project.init();
        project.setBaseDir(dir.toFile());
        project.setUserProperty(property, value);
        ProjectHelper.configureProject(project, build.toFile());
        project.executeTarget("run");
    }

    /**
     * try-with-resources closes the ZipOutputStream before the file stream, which writes the
     * archive's central directory. The plugin.xml entry is always written first.
     */
    private void zip(String name, String pluginXml, boolean withScript) throws IOException {
        try (OutputStream out = Files.newOutputStream(dir.resolve(name));
                ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry("plugin.xml"));
            zip.write(pluginXml.getBytes(StandardCharsets.UTF_8));
            if (withScript) {
                zip.putNextEntry(new ZipEntry("hello.groovy"));
                zip.write("println 'hello'".getBytes());
            }
        }
    }
}
