/*
 * Runs the RuleAppDeployer main and the example Ant build as child java processes, giving them a
 * data file through a system property. It then inspects the rule app jars they leave in the
 * temporary working directory. The test checks that a baseline's archive holds only its rule's
 * text and that wrong credentials exit 1. It also checks that a second write picks a "(1)"
 * suffixed name, and that a rule with an empty body yields no archive while the step still exits
 * 0.
 */
package com.torrotix.air.plugin;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.jar.JarFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** RuleAppDeployer's main and its Ant task on the Decision Center stand-in holding 044's example repository. */
class RuleAppDeployerTest {

    @TempDir
    Path dir;

    /**
     * Puts the data-file property first so it reaches the JVM as an option before the main class;
     * the path is made absolute because the child runs in dir, not this process's working
     * directory.
     */
    private int run(String data, String... args) throws Exception {
        String[] command = new String[args.length + 1];
        command[0] = "-Dilog.teamserver.data=" + Paths.get(data).toAbsolutePath();
        System.arraycopy(args, 0, command, 1, args.length);
        return StepRunner.run(dir, Map.of(), command);
    }

    @Test
    void extractsTheRuleAppArchiveOfADeployedBaseline() throws Exception {
        String data = "044_odm/example/decisioncenter.properties";
        String main = "com.torrotix.air.plugin.odm.RuleAppDeployer";
        String url = "http://localhost:9080/decisioncenter";
        // Arguments are server URL, data source, user, password and rule app, then "from" and the
        // baseline name v1.
        assertEquals(0, run(data, main, url, "jdbc/ilogDataSource", "rtsAdmin", "rtsAdmin", "loan", "from", "v1"));
        try (JarFile jar = new JarFile(dir.resolve("loan-1.2-v1.jar").toFile())) {
            assertArrayEquals("if the amount is more than 2000 then set the discount to 5".getBytes(),
                    jar.getInputStream(jar.getEntry("pricing/discount.brl")).readAllBytes());
            assertEquals(null, jar.getEntry("pricing/limit.brl"));
        }
        // Wrong password, and no baseline arguments: the run exits 1.
        assertEquals(1, run(data, main, url, "jdbc/ilogDataSource", "rtsAdmin", "wrong", "loan"));

        // the Ant task of the example build.xml writes the next free name; a rule that does not parse gives no archive
        assertEquals(0, run(data, "org.apache.tools.ant.Main", "-f", Paths.get("044_odm/example/build.xml").toAbsolutePath().toString()));
        // loan-1.2-v1.jar is already there from the first run, so the Ant task's archive gets the
        // "(1)" suffix.
        assertEquals(true, Files.isRegularFile(dir.resolve("loan-1.2-v1(1).jar")));
        // Minimal data file: data source ds, user a with password b, and rule app r at version 1.0
        // whose only project p holds one rule with an empty body.
        Path broken = Files.writeString(dir.resolve("dc.properties"), "datasource=ds\nuser.a=b\nruleapp.r.version=1.0\n"
                + "ruleapp.r.projects=p\nproject.p.rule.empty=\n");
        assertEquals(0, run(broken.toString(), main, url, "ds", "a", "b", "r"));
        assertFalse(Files.list(dir).anyMatch(p -> p.getFileName().toString().startsWith("r-1.0")));
    }
}
