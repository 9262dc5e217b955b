package com.torrotix.ud.client;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.UUID;

import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * The server's component versions: ids, details, z/OS version creation, version properties and files.
 */
public class VersionClient extends RestClient {

    public VersionClient(URI url, String user, String password) {
        super(url, user, password);
    }

    /**
     * @return the id of the component's version of that name, null when there is none
     */
    public UUID getVersionId(String component, String version) throws IOException {
        String id = executeForText(new HttpGet(uri("/cli/version/getVersionId", "component", component, "version", version)), true);
        return id == null ? null : UUID.fromString(id.trim());
    }

    /**
     * @return the version as JSON: id, name, type, created (epoch milliseconds), importing, component
     *         {name} and properties [{name, value, secure}]
     */
    public JSONObject getVersion(String versionId) throws IOException, JSONException {
        return new JSONObject(executeForText(new HttpGet(uri("/rest/deploy/version/" + versionId)), false));
    }

    public void deleteVersion(UUID versionId) throws IOException {
        execute(new HttpDelete(uri("/rest/deploy/version/" + versionId)), false);
    }

    /**
     * Creates a z/OS version from its package manifest (a UTF-8 file); while importing is "true" the version
     * stays in the importing state until markImportFinished.
     */
    public UUID createZosVersion(String component, String name, String type, String packageManifestPath,
            String repositoryType, String importing) throws IOException, JSONException {
        String manifest = new String(Files.readAllBytes(Paths.get(packageManifestPath)), StandardCharsets.UTF_8);
        HttpPost post = form(new HttpPost(uri("/cli/version/createZosVersion")), "component", component, "name", name,
                "type", type, "repositoryType", repositoryType, "importing", importing, "manifest", manifest);
        return UUID.fromString(new JSONObject(executeForText(post, false)).getString("id"));
    }

    public void setVersionProperty(String version, String component, String name, String value, boolean isSecure)
            throws IOException {
        execute(form(new HttpPut(uri("/cli/version/versionProperty")), "component", component, "version", version,
                "name", name, "value", value, "isSecure", String.valueOf(isSecure)), false);
    }

    public void markImportFinished(String component, String versionId) throws IOException {
        execute(form(new HttpPut(uri("/cli/version/finishedImporting")), "component", component, "version", versionId), false);
    }

    /**
     * Downloads one file of the version into the directory, under its path in the version.
     * @throws IOException "404: File not found..." when the version has no such file
     */
    public void downloadFiles(String component, String version, String directory, String singleFilePath)
            throws IOException {
        byte[] content = execute(new HttpGet(uri("/cli/version/downloadFiles", "component", component, "version", version,
                "singleFilePath", singleFilePath)), false);
        Path file = new File(directory, singleFilePath).toPath();
        Files.createDirectories(file.toAbsolutePath().getParent());
        Files.write(file, content);
    }
}
