package com.torrotix.ud.client;

import java.io.IOException;
import java.net.URI;

import org.apache.http.client.methods.HttpGet;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * The server's components.
 */
public class ComponentClient extends RestClient {

    public ComponentClient(URI url, String user, String password) {
        super(url, user, password);
    }

    /**
     * @return the component's newest version as JSON (as VersionClient.getVersion), null when it has none
     */
    public JSONObject getLatestVersionJson(String component) throws IOException, JSONException {
        String json = executeForText(new HttpGet(uri("/cli/component/latestVersion", "component", component)), false);
        return json.trim().isEmpty() ? null : new JSONObject(json);
    }
}
