/*
 * Exercises z/OS deployment commands by starting the Main entry point in a separate JVM. Each run
 * passes a command name and an in.props file of step properties. The environment points JZOS_ROOT
 * at the temp dir's ds folder, where each dataset is a directory of member files or a plain file,
 * and puts the scripts under stubs/ispf first on PATH. The deploy, rollback and restore helpers
 * build the property sets, and the tests check the exit codes and the resulting ds tree. Rollback
 * and restore use the backup that deploy writes under base, so within a test they must follow a
 * deploy.
 */
package com.torrotix.air.plugin.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.team.enterprise.deployment.toolkit.manifest.GenerateRollbackManifest;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The z/OS deploy engine's steps, started by the step launcher on the dataset, gateway and host program stand-ins. */
class ZosDeployTest {

    /**
     * The %s receives the version attribute: an empty string gives the old manifest format and a
     * version attribute gives the new one. APP.LOAD is a PDS with members PGM1 and PGM2, APP.PARM
     * is a sequential dataset, and the deleted section asks for member OLD9 of APP.LOAD to be
     * removed.
     */
    private static final String MANIFEST = "<manifest%s><container name=\"APP.LOAD\" type=\"PDS\" copyType=\"BINARY\">"
            + "<property name=\"SYS.id.RECFM\" value=\"FB\"/><property name=\"SYS.id.RECLN\" value=\"80\"/>"
            + "<property name=\"SYS.id.LIBTYPE\" value=\"PDS\"/><resource name=\"PGM1\"/><resource name=\"PGM2\"/></container>"
            + "<container name=\"APP.PARM\" type=\"sequential\" deployType=\"PARM\"><resource name=\"APP.PARM\"/></container>"
            + "<deleted><container name=\"APP.LOAD\" type=\"PDS\"><resource name=\"OLD9\"/></container></deleted></manifest>";

    @TempDir
    Path dir;

    /**
     * Resolved against the test JVM's working directory, so the tests must run from the project
     * root.
     */
    private final Path stubs = Paths.get("stubs/ispf").toAbsolutePath();

    /**
     * A dataset maps to a path under ds, and a member such as PROD.LOAD/PGM1 is a file inside the
     * dataset's directory.
     */
    private Path ds(String name) {
        return dir.resolve("ds").resolve(name);
    }

    /**
     * Returns sorted paths relative to ds, such as PROD.LOAD/PGM1. The empty path of ds itself and
     * entries starting with a dot are left out.
     */
    private List<String> datasets() throws Exception {
        try (Stream<Path> files = Files.walk(dir.resolve("ds"))) {
            return files.map(f -> dir.resolve("ds").relativize(f).toString()).filter(f -> !f.isEmpty() && !f.startsWith("."))
                    .sorted().collect(Collectors.toList());
        }
    }

    /**
     * trim drops trailing newlines that the commands may add, so contents compare as plain words.
     */
    private String read(Path file) throws Exception {
        return new String(Files.readAllBytes(file)).trim();
    }

    /** Runs Main with the command and an input file of the alternating keys and values, in the temp dir. */
    private int run(String command, String... keysAndValues) throws Exception {
        // Arguments are read in key/value pairs, so an odd count throws
        // ArrayIndexOutOfBoundsException.
        Properties properties = new Properties();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            properties.setProperty(keysAndValues[i], keysAndValues[i + 1]);
        }
        try (OutputStream out = Files.newOutputStream(dir.resolve("in.props"))) {
            properties.store(out, null);
        }
        // Gives the agent configuration the temporary unit setting under AGENT_HOME.
        Files.createDirectories(dir.resolve("agent/conf/agent"));
        Files.write(dir.resolve("agent/conf/agent/installed.properties"), "mvs.tempunit=SYSDA\n".getBytes());
        // The child uses the same java binary and classpath as the test. It runs in the temp dir,
        // so in.props and out.props are relative names, and its output goes to the test console.
        ProcessBuilder builder = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "com.torrotix.air.plugin.Main", command, "in.props", "out.props")
                .directory(dir.toFile()).inheritIO();
        // createDirectories returns the path, so ds exists before the child starts.
        builder.environment().put("JZOS_ROOT", Files.createDirectories(dir.resolve("ds")).toString());
        builder.environment().put("AGENT_HOME", dir.resolve("agent").toString());
        builder.environment().put("BUZ_TOOLKIT_HOME", dir.toString());
        builder.environment().put("PLUGIN_HOME", stubs.toString());
        // The stubs directory comes first so its programs are found before any system ones; the
        // colon separator assumes a Unix path.
        builder.environment().put("PATH", stubs + ":" + System.getenv("PATH"));
        // Returns the child's exit code, which the tests compare to 0, 1 or 4.
        return builder.start().waitFor();
    }

    /** Makes the version's package (members of APP.LOAD, file APP.PARM) and the target PROD.LOAD, then deploys it. */
    private int deploy(String versionAttribute, String versionType, String containerFilter) throws Exception {
        // The package lives at resourceId/versionName, here r1/1.0, matching the resourceId and
        // versionName passed below.
        Path version = Files.createDirectories(dir.resolve("r1/1.0/APP.LOAD"));
        Files.write(version.resolve("PGM1"), "new1".getBytes());
        Files.write(version.resolve("PGM2"), "new2".getBytes());
        Files.write(version.resolveSibling("APP.PARM"), "PARM=1".getBytes());
        // The manifest is written in the IBM1047 EBCDIC code page, and the rollback manifest is
        // read back in the same code page.
        Files.write(version.resolveSibling("packageManifest.xml"), String.format(MANIFEST, versionAttribute).getBytes("IBM1047"));
        // pax must be on PATH. It archives the two datasets into package.zip in the 1.0 directory.
        assertEquals(0, new ProcessBuilder("pax", "-w", "-f", "package.zip", "APP.LOAD", "APP.PARM")
                .directory(version.getParent().toFile()).start().waitFor());
        // PROD.LOAD starts with an old PGM1 and with OLD9, which the manifest deletes, so the
        // backup has something to capture.
        Files.createDirectories(ds("PROD.LOAD"));
        Files.write(ds("PROD.LOAD/PGM1"), "old1".getBytes());
        Files.write(ds("PROD.LOAD/OLD9"), "old9".getBytes());
        // Each pdsMapping line maps a source pattern to a target. APP.LOAD goes to PROD.LOAD, and
        // APP.PARM falls to the APP.* line and goes to PROD.PARM.
        return run("version.deployment.DeployPackage", "resourceId", "r1", "componentId", "c1", "componentName", "app",
                "versionName", "1.0", "versionId", "v1", "versionType", versionType, "deployBasePath", dir.resolve("base").toString(),
                "tempDsnPrefix", "TMP", "pdsMapping", "APP.LOAD,PROD.LOAD\nAPP.*,PROD.PARM", "checkAccess", "false",
                "allowCreateDataset", "true", "allowCreateDirectory", "false", "versionMerge", "false", "printLogs", "false",
                "deleteCurrentContents", "false", "incrementalMode", "FULL", "containerFilter", containerFilter, "binderPath", "/bin",
                "hfsTargetDir", "", "doBackup", "true", "ispfGatewayPath", stubs.toString());
    }

    private int rollback(String versionName) throws Exception {
        return run("version.rollback.RollbackPackage", "resourceId", "r1", "environmentId", "e1", "versionId", "v1",
                "componentId", "c1", "componentName", "app", "versionName", versionName, "versionType", "FULL",
                "deployBasePath", dir.resolve("base").toString(), "tempDsnPrefix", "", "preventRiskyRollback", "false",
                "dryRunForRisky", "false", "printLogs", "false", "checkAccess", "false", "delBackUpFiles", "true",
                "hfsTargetDir", "", "ispfGatewayPath", stubs.toString());
    }

    /**
     * Copies the backed-up datasets matching APP.* into SAVED.LOAD. allowCreate decides whether
     * that missing target may be created.
     */
    private int restore(String allowCreate) throws Exception {
        return run("restore.backup.RestoreBackupDatasets", "resourceId", "r1", "componentName", "app", "versionName", "1.0",
                "deployBasePath", dir.resolve("base").toString(), "datasetMapping", "APP.*,SAVED.LOAD",
                "allowCreateDataset", allowCreate, "tempDsnPrefix", "TMP", "ispfGatewayPath", stubs.toString());
    }

    @Test
    void newFormatDeployBacksUpAndRollbackRestoresTheDatasets() throws Exception {
        // With the new format, a PARTIAL version type exits 1, while FULL deploys: PGM2 is added,
        // PGM1 is replaced and OLD9 is deleted.
        assertEquals(1, deploy(" version=\"2.0\"", "PARTIAL", ""));
        assertEquals(0, deploy(" version=\"2.0\"", "FULL", ""));
        assertEquals(List.of("PROD.LOAD", "PROD.LOAD/PGM1", "PROD.LOAD/PGM2", "PROD.PARM"), datasets());
        assertEquals("new1", read(ds("PROD.LOAD/PGM1")));
        assertEquals("PARM=1", read(ds("PROD.PARM")));
        // The rollback manifest inverts the deploy. PGM2 was added, so it is deleted on rollback,
        // and PROD.PARM is marked missing. PGM1 is updated back to its old content, and OLD9 is
        // created again.
        String rollback = new String(Files.readAllBytes(dir.resolve("base/deploy/r1/app/1.0/rollbackManifest.xml")), "IBM1047");
        assertTrue(rollback.matches("(?s).*<deleted>.*\"PGM2\".*missing=\"true\" name=\"APP.PARM\".*<updated>.*\"PGM1\".*"
                + "<created>.*\"OLD9\".*"), rollback);

        // Rolling back versionName 2.0 exits 1 because 1.0 was deployed. Rolling back 1.0 restores
        // PROD.LOAD, and with delBackUpFiles true it removes the version's deploy directory.
        assertEquals(1, rollback("2.0"));
        assertEquals(0, rollback("1.0"));
        assertEquals(List.of("PROD.LOAD", "PROD.LOAD/OLD9", "PROD.LOAD/PGM1"), datasets());
        assertEquals("old1", read(ds("PROD.LOAD/PGM1")));
        assertTrue(Files.notExists(dir.resolve("base/deploy/r1/app/1.0")));
    }

    @Test
    void oldFormatDeployOfFilteredContainersThenRestoreBackupDatasets() throws Exception {
        // No version attribute selects the old format. The filter /.*LOAD/ keeps only the APP.LOAD
        // container, so PROD.PARM is never created.
        assertEquals(0, deploy("", "INCREMENTAL", "/.*LOAD/"));
        assertEquals(List.of("PROD.LOAD", "PROD.LOAD/PGM1", "PROD.LOAD/PGM2"), datasets());
        assertEquals("new2", read(ds("PROD.LOAD/PGM2")));

        // SAVED.LOAD does not exist yet, so the first restore exits 1. The second creates it from
        // the backup, which holds PROD.LOAD's original PGM1 and OLD9.
        assertEquals(1, restore("false"));
        assertEquals(0, restore("true"));
        assertEquals(List.of("PROD.LOAD", "PROD.LOAD/PGM1", "PROD.LOAD/PGM2", "SAVED.LOAD", "SAVED.LOAD/OLD9", "SAVED.LOAD/PGM1"),
                datasets());
        assertEquals("old1", read(ds("SAVED.LOAD/PGM1")));
    }

    @Test
    void deleteDatasetsAppliesDeleteRecords() throws Exception {
        Files.createDirectories(ds("A.PDS"));
        Files.write(ds("A.PDS/M1"), new byte[0]);
        Files.write(ds("A.PDS/M2"), new byte[0]);
        Files.write(ds("A.SEQ"), new byte[0]);
        String gateway = stubs.toString();
        // A wildcard name with no temp prefix exits 1, and the dataset list checked below shows
        // nothing was deleted by it.
        assertEquals(1, run("delete.DeleteDatasets", "datasetName", "'A.*'", "membersList", "", "tempDsnPrefix", "", "ispfGatewayPath", gateway));
        // The member name is given in lowercase and still removes M1.
        assertEquals(0, run("delete.DeleteDatasets", "datasetName", "'A.PDS'", "membersList", "m1", "tempDsnPrefix", "TMP", "ispfGatewayPath", gateway));
        assertEquals(List.of("A.PDS", "A.PDS/M2", "A.SEQ"), datasets());
        // One name per line. The lowercase 'a.pds(m2)' deletes member M2, and the dataset A.NONE,
        // which does not exist, does not make the run fail.
        assertEquals(0, run("delete.DeleteDatasets", "datasetName", "'A.SEQ'\n'a.pds(m2)'\n'A.NONE'", "membersList", "", "tempDsnPrefix", "TMP",
                "ispfGatewayPath", gateway));
        assertEquals(List.of("A.PDS"), datasets());
        // A relative generation name in the list makes the run exit 1, and A.PDS is left in place.
        assertEquals(1, run("delete.DeleteDatasets", "datasetName", "'A.PDS'\n'A.GDG(0)'", "membersList", "", "tempDsnPrefix", "TMP",
                "ispfGatewayPath", gateway));
        assertEquals(List.of("A.PDS"), datasets());
    }

    @Test
    void rollbackManifestDropsAdjacentMissingEntries() throws Exception {
        // Two adjacent missing containers, and two adjacent missing members next to a present one.
        Files.write(dir.resolve("delta.xml"), ("<manifest><created/><deleted><container name=\"A\" type=\"PDS\" missing=\"true\"/>"
                + "<container name=\"B\" type=\"PDS\" missing=\"true\"/><container name=\"C\" type=\"PDS\"><resource name=\"M1\" missing=\"true\"/>"
                + "<resource name=\"M2\" missing=\"true\"/><resource name=\"M3\"/></container></deleted></manifest>").getBytes());
        // Runs in-process, not through Main.
        new GenerateRollbackManifest(dir.resolve("delta.xml").toString(), dir.resolve("rollback.xml").toString()).generate();
        String rollback = new String(Files.readAllBytes(dir.resolve("rollback.xml")), "IBM1047");
        // Every missing entry is dropped, while the present member M3 is kept.
        assertTrue(!rollback.contains("missing") && rollback.contains("\"M3\""), rollback);
    }

    @Test
    void tsoIspfCommandsRunLineByLineAndStopOnFailure() throws Exception {
        // MARK writes "ran" to the file named by its argument, and FAIL exits with code 4.
        Files.createDirectories(ds("USER.REXX"));
        Files.write(ds("USER.REXX/MARK"), "/* REXX */\nparse arg f\ncall lineout f, 'ran'\nexit 0\n".getBytes());
        Files.write(ds("USER.REXX/FAIL"), "/* REXX */\nexit 4\n".getBytes());
        // Four lines: MARK into one, a blank line, FAIL, then MARK into two.
        String commands = "EX 'USER.REXX(MARK)' '" + dir.resolve("one") + "'\n\nEX 'USER.REXX(FAIL)'\nEX 'USER.REXX(MARK)' '" + dir.resolve("two") + "'";
        // A command text of only a space exits 1.
        assertEquals(1, run("tso.ispf.TsoIspfCommands", "tsoCommand", " ", "stopOnFail", "true", "reuseSession", "false", "showLog",
                "false", "serviceType", "ISPF", "ispProf", "", "ispfGatewayPath", stubs.toString()));
        // With stopOnFail the run returns FAIL's code 4 and never reaches the last line, so two is
        // not created.
        assertEquals(4, run("tso.ispf.TsoIspfCommands", "tsoCommand", commands, "stopOnFail", "true", "reuseSession", "false",
                "showLog", "true", "serviceType", "ISPF", "ispProf", "", "ispfGatewayPath", stubs.toString()));
        assertTrue(Files.exists(dir.resolve("one")) && Files.notExists(dir.resolve("two")));
        // Without stopOnFail the last line still runs, yet the exit code stays 4 from the failed
        // command.
        assertEquals(4, run("tso.ispf.TsoIspfCommands", "tsoCommand", commands, "stopOnFail", "false", "reuseSession", "false",
                "showLog", "false", "serviceType", "ISPF", "ispProf", "", "ispfGatewayPath", stubs.toString()));
        assertTrue(Files.exists(dir.resolve("two")));
    }
}
