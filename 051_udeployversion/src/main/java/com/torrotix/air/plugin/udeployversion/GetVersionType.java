/*
 * Command-line step that reads a component name and version name from the step properties, looks
 * up the version's id and then its JSON through a REST client, and stores the JSON's "type" field
 * as the output property "versionType". Any exception ends the process with exit code 1 and an
 * error line; success exits with 0.
 */
package com.torrotix.air.plugin.udeployversion;

import com.torrotix.airplugins.AirPluginTool;
import com.torrotix.ud.client.VersionClient;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Properties;
import java.util.UUID;

import org.codehaus.jettison.json.JSONObject;

public class GetVersionType {
    
    private final AirPluginTool apTool;

    /**
     * Fewer than two arguments throws here, inside main's try, so it is reported as an error.
     */
    GetVersionType(String[] args) {
        this.apTool = new AirPluginTool(args[0], args[1]);
    }

    public static void main(String[] args) {
        try {
            GetVersionType step = new GetVersionType(args);
            step.run();
        }
        catch (Exception e) {
            System.out.printf("Error: %s%n", e.getMessage());
            System.exit(1);
        }

        // success
        System.exit(0);
    }

    public void run() throws Exception {
        VersionClient udRestClient = getVersionClient();

        Properties props = this.apTool.getStepProperties();
        // A missing property makes trim throw NullPointerException; the emptiness checks below
        // only reject blank values.
        String versionName = props.getProperty("versionName").trim();
        String componentName = props.getProperty("componentName").trim();
        
        if(versionName.isEmpty()) {
            throw new IllegalArgumentException(
                    "Version name is required.");
        }
        
        if(componentName.isEmpty()) {
            throw new IllegalArgumentException(
                    "Component name is required.");
        }
        
        System.out.printf("Getting type for Version %s of Component %s.%n", versionName, componentName);
        
        UUID versionId = udRestClient.getVersionId(componentName, versionName);
        
        JSONObject versionJson = udRestClient.getVersion(versionId.toString());
        
        String versionType = versionJson.getString("type");
        
        this.apTool.setOutputProperty("versionType", versionType); 
        
        // Output properties must be set before this call, which writes them out.
        this.apTool.storeOutputProperties();

        System.out.println("Version type added to output properties.");
    }    

    private VersionClient getVersionClient() throws URISyntaxException {

        // The server URL comes from the environment, while the credentials come from the step's
        // auth token.
        String udUrl = System.getenv("AH_WEB_URL");
        String udUser = this.apTool.getAuthTokenUsername();
        String udPass = this.apTool.getAuthToken();

        return new VersionClient(new URI(udUrl), udUser, udPass);
    }
}
