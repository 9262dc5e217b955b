/*
 * Thin wrapper around one VersionClient, which the constructor builds from the AH_WEB_URL and
 * AUTH_TOKEN environment variables. Its methods cover version lookup, deletion, the
 * createZosVersion call, property updates and the import-finished flag. Each forwards its
 * arguments to the client, except that merge inputs supply the component and the merged version
 * name.
 */
package com.torrotix.air.plugin.command.merge.common;

import com.torrotix.ud.client.VersionClient;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;
import java.util.UUID;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

class VersionClientUtil {
    
    /**
     * The string "true", passed as the last argument of createZosVersion.
     */
    private static final String VERSION_IMPORT_TRUE = Boolean.TRUE.toString();
    
    private final VersionClient versionClient;

    public VersionClientUtil() throws URISyntaxException {
        // The token from AUTH_TOKEN is placed in a one-key JSON object string, which the client
        // receives as its password argument together with the fixed user name.
        String udPass = "{\"token\" : \"" + System.getenv("AUTH_TOKEN") + "\"}";
        String webUrl = System.getenv("AH_WEB_URL");
        versionClient = new VersionClient(new URI(webUrl), "PasswordIsAuthToken", udPass);
    }

    public String getVersionId(String component, String version) throws Exception {
        return versionClient.getVersionId(component, version).toString();
    }

    public void deleteVersion(UUID versionId) throws IOException {
        versionClient.deleteVersion(versionId);
    }

    public JSONObject getVersion(String versionId) throws JSONException, IOException {
        return versionClient.getVersion(versionId);
    }

    public UUID createZosVersion(String packageManifestInUTF8Path, MergeVersionsInput pluginInputs,
            String mergedVersionType) throws JSONException, IOException {
        // Component, merged version name and repository type come from the validated plugin
        // inputs, while the caller chooses the version type and the manifest path.
        return versionClient.createZosVersion(pluginInputs.getComponent(), pluginInputs.getMergedVersion(), mergedVersionType,
                packageManifestInUTF8Path, pluginInputs.getExtRepoType().toString(), VERSION_IMPORT_TRUE);
    }

    public void setVersionProperties(MergeVersionsInput pluginInputs, Map<String, String> versionPropertiesMap)
            throws IOException {
        // Makes one setVersionProperty call per map entry, each on the merged version of the input
        // component; an empty map makes no calls.
        for (Map.Entry<String, String> versionProperty : versionPropertiesMap.entrySet()) {
            versionClient.setVersionProperty(pluginInputs.getMergedVersion(), pluginInputs.getComponent(),
                    versionProperty.getKey(), versionProperty.getValue(), false);
        }
    }

    public void markVersionImportingAsFinished(String componentName, UUID versionId) throws IOException {
        versionClient.markImportFinished(componentName, versionId.toString());
    }
}
