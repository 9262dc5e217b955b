/*
 * Tests the version steps: download from an external repository, merge into two repository
 * layouts, import through buztool, and version type lookup. Each step runs as a child JVM. One
 * server stub and one repository stub start once for the class and share a static temporary
 * directory, so each test uses its own component name to keep versions apart. Tests seed versions
 * through the server's CLI REST paths with call and write package zips straight into the
 * repository's files with pack. They then run the step through step and read results back over
 * REST or from the repository directory.
 */
package com.torrotix.air.plugin;

import static com.torrotix.air.plugin.StepRunner.load;
import static com.torrotix.air.plugin.StepRunner.props;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrotix.commons.httpcomponentsutil.HttpClientBuilder2;
import com.torrotix.stubs.repository.RepositoryServer;
import com.torrotix.stubs.server.StubServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The version steps, each started as the agent starts it, on the server and artifact repository stand-ins. */
class VersionStepsTest {

    @TempDir
    static Path dir;
    static StubServer server;
    static RepositoryServer repository;
    static String serverUrl;
    static String repositoryUrl;

    @BeforeAll
    static void start() throws Exception {
        // The server stub keeps its data under server/, including the keystore the steps are told
        // to trust.
        server = new StubServer(0, dir.resolve("server").toFile());
        server.start();
        // The repository stub serves files under repo/ with user "u" and password "p", which the
        // step inputs repeat.
        repository = new RepositoryServer(0, dir.resolve("repo").toFile(), "u", "p");
        serverUrl = "https://localhost:" + server.getPort();
        repositoryUrl = "http://localhost:" + repository.getPort();
    }

    @AfterAll
    static void stop() {
        server.stop();
        repository.stop();
    }

    /**
     * AH_WEB_URL and AUTH_TOKEN are set after copying env, so they override any same-named entry.
     * The trust-store options go before args so they reach the child JVM ahead of the main class.
     */
    private static int step(Path work, Map<String, String> env, String... args) throws Exception {
        Map<String, String> all = new HashMap<>(env);
        all.put("AH_WEB_URL", serverUrl);
        all.put("AUTH_TOKEN", "token");
        List<String> command = new ArrayList<>(List.of("-Djavax.net.ssl.trustStore=" + dir.resolve("server/stub-server.p12"),
                "-Djavax.net.ssl.trustStorePassword=changeit"));
        command.addAll(List.of(args));
        return StepRunner.run(work, all, command.toArray(new String[0]));
    }

    /** Calls the server stand-in with query (GET) or form parameters; returns the body. */
    private static String call(String method, String path, String... parameters) throws Exception {
        HttpClientBuilder2 builder = new HttpClientBuilder2();
        // Accepts any certificate, so this client needs no keystore, unlike the steps.
        builder.setTrustAllCerts(true);
        RequestBuilder request = RequestBuilder.create(method).setUri(serverUrl + path).setCharset(StandardCharsets.UTF_8);
        for (int i = 0; i < parameters.length; i += 2) {
            request.addParameter(parameters[i], parameters[i + 1]);
        }
        try (CloseableHttpClient client = builder.buildClient(); CloseableHttpResponse response = client.execute(request.build())) {
            // A response without a body gives "" instead of null.
            return response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity());
        }
    }

    private static JSONObject version(String component, String name) throws Exception {
        // Two calls: the inner one resolves component and version name to the version id as plain
        // text; the outer one fetches that version's JSON by id.
        return new JSONObject(call("GET", "/rest/deploy/version/" + call("GET", "/cli/version/getVersionId", "component", component, "version", name)));
    }

    private static Map<String, String> properties(JSONObject version) throws Exception {
        Map<String, String> properties = new HashMap<>();
        JSONArray array = version.getJSONArray("properties");
        for (int i = 0; i < array.length(); i++) {
            // A repeated property name keeps its last value.
            properties.put(array.getJSONObject(i).getString("name"), array.getJSONObject(i).getString("value"));
        }
        return properties;
    }

    /**
     * Writes a version's zip into the repository: packageManifest.xml (with that format version, if any) naming the
     * DEV.LOAD members, and package.zip, a tar of them (member, content, ...). Returns its versionChecksum.properties.
     */
    private static String pack(String name, String format, String... members) throws Exception {
        // The tar is built in memory so the same bytes can be both stored and hashed.
        ByteArrayOutputStream tar = new ByteArrayOutputStream();
        // A null format leaves the version attribute out, which the merge test uses for the old
        // package format.
        StringBuilder manifest = new StringBuilder("<manifest" + (format == null ? "" : " version=\"" + format + "\"")
                + "><container name=\"DEV.LOAD\" type=\"PDS\">");
        try (TarArchiveOutputStream out = new TarArchiveOutputStream(tar)) {
            for (int i = 0; i < members.length; i += 2) {
                TarArchiveEntry entry = new TarArchiveEntry("DEV.LOAD/" + members[i]);
                // Size comes from the string's length, which equals the getBytes() count only for
                // single-byte characters, as all contents here are.
                entry.setSize(members[i + 1].length());
                out.putArchiveEntry(entry);
                out.write(members[i + 1].getBytes());
                out.closeArchiveEntry();
                manifest.append("<resource name=\"").append(members[i]).append("\" type=\"Load\"/>");
            }
        }
        byte[] manifestBytes = manifest.append("</container></manifest>").toString().getBytes();
        // For name "dl/1.0.zip" this creates repo/libs/dl and writes repo/libs/dl/1.0.zip.
        Path zip = Files.createDirectories(dir.resolve("repo/libs").resolve(name).getParent()).resolve(Paths.get(name).getFileName());
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("packageManifest.xml"));
            out.write(manifestBytes);
            out.putNextEntry(new ZipEntry("package.zip"));
            out.write(tar.toByteArray());
        }
        // Two lines of name=SHA-256 hex over the exact bytes stored in the zip, so a copy kept on
        // the server matches this package until it is rewritten.
        return "packageManifest.xml=" + DigestUtils.sha256Hex(manifestBytes) + "\npackage.zip=" + DigestUtils.sha256Hex(tar.toByteArray());
    }

    /** Creates a version on the server whose package is at repository path libs/NAME. */
    private static void createVersion(String component, String version, String type, String name) throws Exception {
        // Created with a placeholder manifest; the package location is then set as the extRepoURL
        // property, marked not secure.
        call("POST", "/cli/version/createZosVersion", "component", component, "name", version, "type", type, "manifest", "<manifest/>");
        call("PUT", "/cli/version/versionProperty", "component", component, "version", version, "name", "extRepoURL",
                "value", repositoryUrl + "/libs/" + name, "isSecure", "false");
    }

    /**
     * Reads every entry of a zip, or of a tar when tar is true, into a map by entry name; the
     * stream is left open for the caller.
     */
    private static Map<String, byte[]> unzip(InputStream in, boolean tar) throws Exception {
        Map<String, byte[]> entries = new HashMap<>();
        if (tar) {
            TarArchiveInputStream tarIn = new TarArchiveInputStream(in);
            for (TarArchiveEntry e; (e = tarIn.getNextEntry()) != null; ) {
                entries.put(e.getName(), tarIn.readAllBytes());
            }
        } else {
            ZipInputStream zipIn = new ZipInputStream(in);
            for (ZipEntry e; (e = zipIn.getNextEntry()) != null; ) {
                entries.put(e.getName(), zipIn.readAllBytes());
            }
        }
        return entries;
    }

    private static String download(Path work, String version) throws Exception {
        // Points the download at repo/libs/dl/VERSION.zip with the repository stub's credentials
        // and no proxy; resourceId "res" decides where the step extracts.
        return props(work.resolve("in.props"), "extRepoURL", repositoryUrl + "/libs/dl/" + version + ".zip", "username", "u",
                "password", "p", "apiKey", "", "proxyCheckBox", "false", "httpProxyHost", "", "httpProxyPort", "",
                "allowInsecure", "false", "USE_ATTLS", "false", "versionName", version, "resourceId", "res", "componentName", "dl");
    }

    @Test
    void extRepoDownloadVerifiesTheChecksumsAndExtractsThePackage() throws Exception {
        // The checksums are computed from the package, then attached to the new version 1.0 as its
        // versionChecksum.properties file.
        String checksums = pack("dl/1.0.zip", "2.0", "PGM1", "one");
        call("POST", "/cli/version/createZosVersion", "component", "dl", "name", "1.0", "type", "FULL", "manifest", "<manifest/>");
        call("POST", "/cli/version/addFile", "component", "dl", "version", "1.0", "path", "versionChecksum.properties", "content", checksums);
        Path work = dir.resolve("dl");
        assertEquals(0, step(work, Map.of(), "com.torrotix.air.plugin.Main", "download.ExtRepoDownload", download(work, "1.0"), "out"));
        // Extraction goes under res/VERSION in the step's working directory, keeping tar paths
        // such as DEV.LOAD/PGM1.
        assertEquals("one", Files.readString(work.resolve("res/1.0/DEV.LOAD/PGM1")));
        assertTrue(Files.isRegularFile(work.resolve("res/1.0/processed_package.zip")));

        // a version without checksums on the server is not checked; a package unlike its checksums fails
        pack("dl/1.1.zip", "2.0", "PGM1", "two");
        assertEquals(0, step(work, Map.of(), "com.torrotix.air.plugin.Main", "download.ExtRepoDownload", download(work, "1.1"), "out"));
        // Rewriting 1.0's package changes its hashes while the server keeps the old checksums, so
        // the step exits 8.
        pack("dl/1.0.zip", "2.0", "PGM1", "changed");
        assertEquals(8, step(work, Map.of(), "com.torrotix.air.plugin.Main", "download.ExtRepoDownload", download(work, "1.0"), "out"));
    }

    @Test
    void mergeVersionsUploadsTheMergedPackageAndRecordsTheNewVersion() throws Exception {
        // 1.0 is FULL with PGM1 and PGM2; 1.1 is INCREMENTAL and replaces only PGM1.
        createVersion("mg", "1.0", "FULL", "mg/1.0.zip");
        pack("mg/1.0.zip", "2.0", "PGM1", "old", "PGM2", "two");
        createVersion("mg", "1.1", "INCREMENTAL", "mg/1.1.zip");
        pack("mg/1.1.zip", "2.0", "PGM1", "new");
        // The versions value lists one name per line. All three merge runs share these inputs and
        // differ only in the keys appended by concat.
        String[] inputs = {"componentName", "mg", "versions", "1.0\n1.1", "extRepoURL", repositoryUrl, "extRepository", "libs",
            "username", "u", "password", "p", "useAtTls", "false", "allowInsecure", "false"};
        String artifactory = props(dir.resolve("mg.props"), concat(inputs, "mergedVersionName", "2.0", "httpProxyHost", "", "httpProxyPort", ""));
        // "../out" puts the output file in the shared directory, outside the run's own working
        // directory.
        assertEquals(0, step(dir.resolve("mg1"), Map.of(), "com.torrotix.air.plugin.Main", "merge.jfrog.MergeArtifactoryVersions", artifactory, "../out"));

        // The merged zip lands at repo/libs/2.0.zip, from extRepository libs and the merged
        // version name; like pack's zips it holds the manifest and a tar as package.zip.
        Map<String, byte[]> merged = unzip(Files.newInputStream(dir.resolve("repo/libs/2.0.zip")), false);
        Map<String, byte[]> members = unzip(new ByteArrayInputStream(merged.get("package.zip")), true);
        // PGM1 takes the later version's content, and PGM2 carries over from 1.0.
        assertEquals("new", new String(members.get("DEV.LOAD/PGM1")));
        assertEquals("two", new String(members.get("DEV.LOAD/PGM2")));
        // The merged manifest writes resources with an open tag, not the self-closing form pack
        // writes.
        assertTrue(new String(merged.get("packageManifest.xml")).contains("<resource name=\"PGM2\" type=\"Load\">"));
        JSONObject version = version("mg", "2.0");
        // The merged version is FULL even though its newest input was INCREMENTAL.
        assertEquals("FULL", version.getString("type"));
        // mergefromversions lists the inputs newest first, and extRepoURL points at the uploaded
        // zip.
        assertEquals(Map.of("ucd.version.ismerged", "true", "ucd.version.mergefromversions", "1.1,1.0", "extRepoURL",
                repositoryUrl + "/libs/2.0.zip"), properties(version));

        String nexus = props(dir.resolve("nx.props"), concat(inputs, "mergedVersionName", "2.1", "extRawDirectory", "raw"));
        assertEquals(0, step(dir.resolve("mg2"), Map.of(), "com.torrotix.air.plugin.Main", "merge.nexus.MergeNexusVersions", nexus, "../out"));
        // With extRawDirectory raw, this layout stores the zip under repository/libs/raw.
        assertTrue(Files.isRegularFile(dir.resolve("repo/repository/libs/raw/2.1.zip")));

        // versions of the old and the new package format are not merged
        createVersion("mg", "0.9", "FULL", "mg/0.9.zip");
        pack("mg/0.9.zip", null, "PGM3", "three");
        // Index 3 is the versions value: 0.9 has no manifest format while 1.0 has 2.0, so the run
        // exits 1.
        inputs[3] = "0.9\n1.0";
        String mixed = props(dir.resolve("mx.props"), concat(inputs, "mergedVersionName", "2.2", "extRawDirectory", "raw"));
        assertEquals(1, step(dir.resolve("mg3"), Map.of(), "com.torrotix.air.plugin.Main", "merge.nexus.MergeNexusVersions", mixed, "../out"));
        // The server answers an unknown version name with text starting "No version", which shows
        // 2.2 was not created.
        assertTrue(call("GET", "/cli/version/getVersionId", "component", "mg", "version", "2.2").startsWith("No version"));
    }

    /**
     * Builds a new array; neither argument is changed.
     */
    private static String[] concat(String[] a, String... b) {
        List<String> all = new ArrayList<>(List.of(a));
        all.addAll(List.of(b));
        return all.toArray(new String[0]);
    }

    @Test
    void importVersionCreatesTheVersionThroughBuztool() throws Exception {
        // Component iv starts with one FULL version; the imported v2.0 is later checked to be
        // INCREMENTAL.
        call("POST", "/cli/version/createZosVersion", "component", "iv", "name", "1.0", "type", "FULL", "manifest", "<manifest/>");
        // A mutable copy, because the toolkit version changes between runs. The paths are made
        // absolute since the step runs in its own work directory.
        Map<String, String> env = new HashMap<>(Map.of("AGENT_HOME", Paths.get("038_command/examples/agent").toAbsolutePath().toString(),
                "BUZ_TOOLKIT_HOME", Paths.get("stubs/buztool").toAbsolutePath().toString(), "BUZ_TOOLKIT_VERSION", "7.0.0"));
        Path work = dir.resolve("iv");
        // The version name is versionNamePrefix followed by the version input, so "2.0" becomes
        // v2.0.
        String[] inputs = {"componentName", "iv", "versionNamePrefix", "v", "packageAfterTimestamp", "LASTVERSION",
            "shiplistContent", "<manifest type=\"MANIFEST_SHIPLIST\"><container name=\"DEV.LOAD\" type=\"PDS\"/></manifest>"};
        assertEquals(0, step(work, env, "com.torrotix.air.plugin.Main", "ImportVersion", props(work.resolve("in"), concat(inputs, "version", "2.0")), "out"));
        JSONObject version = version("iv", "v2.0");
        // The step writes the new version's id and name to its output file.
        assertEquals(version.getString("id"), load(work.resolve("out")).getProperty("VersionID"));
        assertEquals("v2.0", load(work.resolve("out")).getProperty("VersionName"));
        assertEquals("INCREMENTAL", version.getString("type"));

        // 6.10 is newer than 6.2.1.2, part by part
        env.put("BUZ_TOOLKIT_VERSION", "6.10");
        assertEquals(0, step(work, env, "com.torrotix.air.plugin.Main", "ImportVersion", props(work.resolve("in"), concat(inputs, "version", "2.1")), "out"));
        assertEquals("v2.1", load(work.resolve("out")).getProperty("VersionName"));

        env.put("BUZ_TOOLKIT_VERSION", "6.2.1");
        // With toolkit version 6.2.1 the step exits 1 and no v3.0 is created.
        assertEquals(1, step(work, env, "com.torrotix.air.plugin.Main", "ImportVersion", props(work.resolve("in"), concat(inputs, "version", "3.0")), "out"));
        assertTrue(call("GET", "/cli/version/getVersionId", "component", "iv", "version", "v3.0").startsWith("No version"));
    }

    @Test
    void getVersionTypeWritesTheVersionsType() throws Exception {
        call("POST", "/cli/version/createZosVersion", "component", "gt", "name", "1.0", "type", "INCREMENTAL", "manifest", "<manifest/>");
        Path work = dir.resolve("gt");
        String main = "com.torrotix.air.plugin.udeployversion.GetVersionType";
        // An existing version's type is written as versionType; the unknown name 9.9 makes the
        // step exit 1.
        assertEquals(0, step(work, Map.of(), main, props(work.resolve("in"), "versionName", "1.0", "componentName", "gt"), "out"));
        assertEquals("INCREMENTAL", load(work.resolve("out")).getProperty("versionType"));
        assertEquals(1, step(work, Map.of(), main, props(work.resolve("in"), "versionName", "9.9", "componentName", "gt"), "out"));
    }
}
