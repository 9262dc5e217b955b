package com.torrotix.air.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrotix.air.securedata.SecretContainerImpl;
import com.torrotix.air.securedata.SecureBlob;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The z/OS plugin steps, each started as the agent starts it, on the dataset and gateway stand-ins. */
class ZosStepsTest {

    @TempDir
    Path dir;

    private Path datasets() throws Exception {
        return Files.createDirectories(dir.resolve("datasets"));
    }

    private int run(Map<String, String> env, String stdin, String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path")));
        command.addAll(List.of(args));
        ProcessBuilder builder = new ProcessBuilder(command).directory(dir.toFile()).inheritIO()
                .redirectInput(ProcessBuilder.Redirect.PIPE);
        builder.environment().put("JZOS_ROOT", datasets().toString());
        builder.environment().putAll(env);
        Process process = builder.start();
        try (OutputStream in = process.getOutputStream()) {
            in.write(stdin.getBytes());
        }
        return process.waitFor();
    }

    /** Writes an input file of alternating keys and values, leaving out keys whose value is null. */
    private String props(String name, String... keysAndValues) throws Exception {
        Properties properties = new Properties();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            if (keysAndValues[i + 1] != null) {
                properties.setProperty(keysAndValues[i], keysAndValues[i + 1]);
            }
        }
        Path file = dir.resolve(name);
        try (OutputStream out = Files.newOutputStream(file)) {
            properties.store(out, null);
        }
        return file.toString();
    }

    private Properties load(String name) throws Exception {
        Properties properties = new Properties();
        properties.load(new ByteArrayInputStream(Files.readAllBytes(dir.resolve(name))));
        return properties;
    }

    private String writer(String text, String allocate, String append, String recordLength) throws Exception {
        return props("dw.in", "inputText", text, "zDataset", "demo.text", "allocateDataset", allocate,
                "deleteExistingDataset", "true", "volumeSerial", "", "spaceUnit", "TRACKS", "averRecUnit", "---",
                "primaryQuantity", "1", "secondaryQuantity", "1", "recordFormat", "F,B", "recordLength", recordLength,
                "blockSize", "100", "isAppend", append);
    }

    @Test
    void datasetWriterWritesPaddedRecordsAndAppends() throws Exception {
        assertEquals(0, run(Map.of(), "", "com.torrotix.air.plugin.Main", "DatasetWriter", writer("ONE\nTWO  ", "true", "false", "10"), "dw.out"));
        assertEquals("DEMO.TEXT", load("dw.out").getProperty("DatasetName"));
        assertEquals(0, run(Map.of(), "", "com.torrotix.air.plugin.Main", "DatasetWriter", writer("THREE", "false", "true", "10"), "dw.out"));
        assertEquals(List.of("ONE       ", "TWO       ", "THREE     "), Files.readAllLines(datasets().resolve("DEMO.TEXT")));
        assertEquals(1, run(Map.of(), "", "com.torrotix.air.plugin.Main", "DatasetWriter", writer("ELEVEN CHARS", "false", "false", "10"), "dw.out"));
        assertEquals(1, run(Map.of(), "", "com.torrotix.air.plugin.Main", "DatasetWriter", writer("X", "true", "false", null), "dw.out"));
    }

    @Test
    void rexxExecutorRunsInlineAndDatasetRexxThroughTheGateway() throws Exception {
        Path agent = Files.createDirectories(dir.resolve("agent/conf/toolkit"));
        Files.write(agent.resolve("ISPF.conf"), "sysproc=\n".getBytes());
        Files.write(Files.createDirectories(datasets().resolve("USER.REXX")).resolve("RC4"), "/* REXX */\nsay 'four'\nexit 4\n".getBytes());
        Map<String, String> env = Map.of("AGENT_HOME", dir.resolve("agent").toString());
        String gateway = Paths.get("stubs/ispf").toAbsolutePath().toString();

        String inline = props("rx.in", "sourceType", "INLINE", "sourceValue", "/* REXX */\nparse arg a\ncall SETPROP 'GREETING hello' a\nexit 0",
                "sysprocDatasets", "", "rexxArguments", "to you", "tempDsnPrefix", "", "ispfGatewayPath", gateway);
        assertEquals(0, run(env, "", "com.torrotix.air.plugin.Main", "RexxExecutor", inline, "rx.out"));
        assertEquals("hello to you", load("rx.out").getProperty("GREETING"));
        assertEquals("0", load("rx.out").getProperty("RexxReturnCode"));

        String member = props("rx.in", "sourceType", "DATASET", "sourceValue", "'user.rexx(rc4)'", "sysprocDatasets", "",
                "rexxArguments", "", "tempDsnPrefix", "TMP", "ispfGatewayPath", gateway);
        assertEquals(8, run(env, "", "com.torrotix.air.plugin.Main", "RexxExecutor", member, "rx.out"));
        assertEquals("4", load("rx.out").getProperty("RexxReturnCode"));
        assertEquals(List.of("USER.REXX"), List.of(datasets().toFile().list()));

        String missing = props("rx.in", "sourceType", "INLINE", "sourceValue", "exit", "sysprocDatasets", "",
                "rexxArguments", "", "tempDsnPrefix", "", "ispfGatewayPath", null);
        assertEquals(8, run(env, "", "com.torrotix.air.plugin.Main", "RexxExecutor", missing, "rx.out"));
    }

    @Test
    void encryptedPropertyFilesRoundTrip() throws Exception {
        byte[] key = new byte[16];
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        Files.copy(Paths.get(writer("ENCRYPTED", "true", "false", "20")), plain);
        Files.write(dir.resolve("enc.in"), SecureBlob.fromUnencryptedBytes(new SecretContainerImpl(key), plain.toByteArray()).getEncryptedBytes());
        assertEquals(0, run(Map.of("UCD_USE_ENCRYPTED_PROPERTIES", "true"), "ucd.properties.secret=" + Base64.getEncoder().encodeToString(key) + "\n",
                "com.torrotix.air.plugin.Main", "DatasetWriter", "enc.in", "enc.out"));
        Properties out = new Properties();
        out.load(new ByteArrayInputStream(SecureBlob.fromEncryptedBytes(new SecretContainerImpl(key), Files.readAllBytes(dir.resolve("enc.out"))).get()));
        assertEquals("DEMO.TEXT", out.getProperty("DatasetName"));
    }

    @Test
    void deleteDatasetDeletesDatasetsAndMembersAndRefusesWildcards() throws Exception {
        Files.createFile(datasets().resolve("A.SEQ"));
        Path pds = Files.createDirectories(datasets().resolve("A.PDS"));
        Files.createFile(pds.resolve("M1"));
        Files.createFile(pds.resolve("M2"));
        String main = "com.torrotix.air.plugin.command.DeleteDataset";
        assertEquals(0, run(Map.of(), "", main, props("del.in", "datasetName", "'A.SEQ'\n'A.NONE'", "membersList", ""), "del.out"));
        assertEquals(0, run(Map.of(), "", main, props("del.in", "datasetName", "'A.PDS'", "membersList", "M1"), "del.out"));
        assertEquals(List.of("A.PDS"), List.of(datasets().toFile().list()));
        assertEquals(List.of("M2"), List.of(pds.toFile().list()));
        assertEquals(1, run(Map.of(), "", main, props("del.in", "datasetName", "'A.*'", "membersList", ""), "del.out"));
        assertEquals(1, run(Map.of(), "", main, props("del.in", "datasetName", "'A.PDS'", "membersList", null), "del.out"));
        assertTrue(Files.exists(pds.resolve("M2")));
    }

    @Test
    void cleanupBackupFilesDeletesTheVersionDirectory() throws Exception {
        Path version = Files.createDirectories(dir.resolve("base/deploy/r1/app/1.0/sub"));
        String main = "com.torrotix.air.plugin.command.CleanupBackupFiles";
        assertEquals(0, run(Map.of(), "", main, props("c.in", "resourceId", "r1", "componentName", "app", "versionName", "1.0",
                "deployBasePath", dir.resolve("base").toString()), "c.out"));
        assertFalse(Files.exists(version.getParent()));
        assertEquals(1, run(Map.of(), "", main, props("c.in", "resourceId", "r1", "componentName", "app", "versionName", "1.0"), "c.out"));
    }
}
