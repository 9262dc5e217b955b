/*
 * Provisions a number of virtual machines through a cloud request API as a plugin step, then
 * registers each machine's agent with a deployment server. execute reads the step properties,
 * obtains a bearer token, and posts one request whose items repeat the same business parameters
 * vmCtr times. For each item number it then polls the request until that item is fulfilled, and
 * hands the resulting agent name to UcdHelper. All HTTP traffic goes through HttpHelper, and every
 * later call reads the base URL and token kept in fields, so getMyCloudApiToken must run before
 * the request and polling methods. Many failures end the process with System.exit(1).
 */
package com.torrotix.air.plugin.mycloud;

import com.torrotix.air.plugin.mycloud.httpHelpers.HttpHelper;
import com.torrotix.air.plugin.mycloud.ucdHelpers.UcdHelper;
import com.torrotix.airplugins.AirPluginTool;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

public class MyCloud {
	private AirPluginTool apt;
	private String myCloudApiUrl;
	private String username;
	private String password;
    private String compName;
    private String tagName;
    private String appName;
    private String envName;
    private String vmOsType;
    private String ddlInstanceSize;
    private String ddlNetwork;
    private String hdnDataCenterName;
    private String hdnClusterName;
    private String hdnStorageName;
    private int vmCtr;
    private String myCloudApiToken;
    private String[] args;
    private HttpHelper httpHelper;
    private UcdHelper ucdHelper;
    /**
     * Instance-level counter reused by both loops in execute; the loop inside myCloudVmProvision
     * declares its own local i, so polling does not disturb the outer item count.
     */
    int i;
    
	public static void main(String[] args) {
	    try {
            new MyCloud(args).execute();
        }
        catch (Exception e) {
            e.printStackTrace();
            System.exit(1);
        }
	}
	
	public MyCloud(String[] args) {
		this.args = args;
		httpHelper = new HttpHelper();
		ucdHelper = new UcdHelper();
	}
	
	/**
	 * Exceptions reaching the outer catch are printed, and the method then returns normally
	 * instead of exiting with an error status. One example is parseInt throwing
	 * NumberFormatException for a missing or non-numeric vmCtr.
	 */
	public void execute() {
		try{
			apt = new AirPluginTool(args[0], args[1]);
			
			Properties props = apt.getStepProperties();
			this.myCloudApiUrl = addSlashIfNeeded(props.getProperty("myCloudApiUrl"));
			this.username = props.getProperty("username");
			this.password = props.getProperty("password");
		    this.compName = props.getProperty("compName");
		    this.tagName = props.getProperty("tagName");
		    this.appName = props.getProperty("appName");
		    this.envName = props.getProperty("envName");
		    this.vmOsType = props.getProperty("vmOsType");
		    this.ddlInstanceSize = props.getProperty("ddlInstanceSize");
		    this.ddlNetwork = props.getProperty("ddlNetwork");
		    this.hdnDataCenterName = props.getProperty("hdnDataCenterName");
		    this.hdnClusterName = props.getProperty("hdnClusterName");
		    this.hdnStorageName = props.getProperty("hdnStorageName");
		    this.vmCtr = Integer.parseInt(props.getProperty("vmCtr"));
		    // The local host's address is sent as launchAgentURL, and its canonical host name
		    // later forms the deployment server URL, so both are taken from the machine running
		    // this step.
		    InetAddress localHost = InetAddress.getLocalHost();
		    String ipAddress = localHost.getHostAddress();
  
		    // Get MyCloud Api token
		    this.myCloudApiToken = getMyCloudApiToken(myCloudApiUrl,username,password);
		    
		    // Get MyCloud request number
		    JSONObject businessParameters = null;
		    JSONObject item = null;
		    JSONArray itemsArray = null;
		    JSONObject jsonObject = null;
		    try {
    		    businessParameters = new JSONObject();
    		    businessParameters.put("ddlInstanceSize", ddlInstanceSize);
    		    businessParameters.put("ddlNetwork", ddlNetwork);
    		    businessParameters.put("hdnDataCenterName", hdnDataCenterName);
    		    businessParameters.put("hdnClusterName", hdnClusterName);
    		    businessParameters.put("hdnStorageName", hdnStorageName);
    		    businessParameters.put("launchAgentURL", ipAddress);
    		    
    		    item = new JSONObject();
                itemsArray = new JSONArray();
                // With vmCtr 3 the items array gets three entries, each carrying the same
                // businessparameters; with vmCtr 0 it is empty and the polling loop below does
                // nothing.
                for (i = 0; i < vmCtr; i++) {
                    item.put("businessparameters", businessParameters);
                    itemsArray.put(item);
                }
                
                jsonObject = new JSONObject();
                jsonObject.put("items", itemsArray);
                // vmOsType is sent unchanged as the request's serviceCatalogId.
                jsonObject.put("serviceCatalogId", vmOsType);
		    }
		    catch (Exception e) {
	            e.printStackTrace();
	            System.exit(1);
	        }

            // Print the JSON object
            String jsonString = jsonObject.toString(4);
            System.out.println("jsonString");
            System.out.println(jsonString);
		    // The returned id names the whole request; its items are addressed by number from 1 to
		    // vmCtr in the loop below.
		    String requestNumber = getMyCloudApiVMRequestNumber(myCloudApiToken,jsonString);
		    
		    int attempt = 1;
		    int runtime = 0;
		    String myCloudRequestStatus = "unknown";
		    String launchAgentName = "";
		    // Items are handled one after another, each polled to completion before the next
		    // starts. If each item needs five polls, two items take about ten minutes in total.
		    for(i=1;i<=vmCtr;i++){
		        launchAgentName = myCloudVmProvision(attempt,runtime,requestNumber,myCloudRequestStatus,i);
		        
		        // null means a non-200 status response, the time limit or an exception while polling; the whole
		        // step exits and later items are skipped.
		        if(launchAgentName == null){
		            System.out.println("MyCloud request has breached script timeout value of 40 mins.");
		            System.exit(1);
		        }
		        
		        // Perform operations in UCD
		        String hostname = localHost.getCanonicalHostName();
                String ucdUsername = "PasswordIsAuthToken";
                // The token comes from the AUTH_TOKEN environment variable and is wrapped as JSON
                // to serve as the password. If the variable is unset, String.format writes the
                // text null into it.
                String ucdPassword = String.format("{\"token\": \"%s\"}", System.getenv("AUTH_TOKEN"));
                String webUrl = "https://"+hostname+":8443";
                // ucdOperations exits the process when the agent is not found online, which also
                // skips every remaining item.
                ucdHelper.ucdOperations(webUrl,ucdUsername,ucdPassword,launchAgentName,compName,tagName,appName,envName);
		    }
		}
		 catch (Exception e) {
            e.printStackTrace();
        }
	}
	
	/**
	 * Sends the credentials form-encoded with grant_type=password. String.valueOf turns a missing
	 * property into the text "null" rather than throwing.
	 */
	public String getMyCloudApiToken(String myCloudApiUrl,String username, String password) {
	    String token = "";
	    try {
	        String url = myCloudApiUrl + "webapi/token";
	        String requestBody = "username=" + URLEncoder.encode(String.valueOf(username), StandardCharsets.UTF_8)
	                + "&password=" + URLEncoder.encode(String.valueOf(password), StandardCharsets.UTF_8)
	                + "&grant_type=password";
	        String conType = "application/x-www-form-urlencoded";
	        
	        HttpResponse<String> response = httpHelper.executeHttpRequest("POST", "", "", "", url, requestBody, conType);
            
            if(response != null && (response.statusCode() == 200 || response.statusCode() == 201)){
                token = httpHelper.extractValueFromResp(response, "access_token");
            }
            else {
                System.out.println("Failed to get API token");
                System.exit(1);
            }
	    }
	    catch (Exception e) {
            e.printStackTrace();
            System.exit(1);
	    }
	    return token;
	}
	
	/**
	 * Reads the base URL from the field rather than a parameter, so execute must have set it
	 * first. JSON errors inside extractValueFromResp already exit the process, so only IOException
	 * is caught here.
	 */
	public String getMyCloudApiVMRequestNumber(String myCloudApiToken,String jsonString) {
	    String reqNo = "";
	    try{
	        String url = myCloudApiUrl + "WebAPI/v3/requests";
	        String conType = "application/json";
	        
	        HttpResponse<String> response = httpHelper.executeHttpRequest("POST", "", "", myCloudApiToken, url, jsonString, conType);
	        
	        if(response != null && (response.statusCode() == 200 || response.statusCode() == 201)){
	            reqNo = httpHelper.extractValueFromResp(response, "id");
	        }
	        else {
	            System.out.println("Failed to get VM request number");
	            System.exit(1);
	        }
	    }
        catch (IOException e) {
            e.printStackTrace();
            System.exit(1);
        }
	    return reqNo;
	}
	
	/**
	 * Polls every 60 seconds until itemStatus is "Fulfilment Completed", for at most 40 minutes
	 * while 200 responses report other states. Returns "<vmName>.agent-1", or null on a non-200
	 * status, the time limit or any exception. attempt and runtime are local copies; the caller never sees their
	 * changes.
	 */
	public String myCloudVmProvision(int attempt, int runtime, String requestNumber, String myCloudRequestStatus,int itemNo) {
		String item = String.valueOf(itemNo);
		String launchAgentName ="";
		boolean launchAgentObtained = false;
	    try {
	    	while(!launchAgentObtained){
	    		System.out.println("Attempt #" + attempt + ": " + "Tracking MyCloud Request Status for VM no: " + item +".....");
            
	    		String url = myCloudApiUrl+"WebAPI/v3/requests/requestNumber/"+requestNumber+"/itemNo/"+item;
	    		String conType = "application/json";
            
	    		HttpResponse<String> response = httpHelper.executeHttpRequest("GET", "", "", myCloudApiToken, url, "", conType);
	    		String responseBody = response.body();
	    		
	    		if (response.statusCode() == 200){
	    			JSONObject jsonResponse = new JSONObject(responseBody);
	    			
	    			// getString throws when itemStatus is absent; the outer catch then returns
	    			// null.
	    			myCloudRequestStatus = jsonResponse.getString("itemStatus");
	    			
	    			System.out.println("MyCloud Request Status is: " + myCloudRequestStatus);
                
	    			if ("Fulfilment Completed".equals(myCloudRequestStatus)) {
	    				System.out.println("MyCloud request has successfully completed.");
                    
	    				String serverIp = "";
	    				String vmName = "";
	    				
	    				JSONArray businessParameters = jsonResponse.getJSONArray("businessParameters");
	    				
	    				// Iterate over businessParameters objects
	    				for (int i = 0; i < businessParameters.length(); i++) {
	    					JSONObject parameter = businessParameters.getJSONObject(i);
                        
	    					String keyName = parameter.getString("keyName");
	    					String keyValue = parameter.getString("keyValue");
                        
	    					// Store keyValue based on keyName
	    					if (keyName.equals("txtPrivateIPAddressOnPopup")) {
	    						serverIp = keyValue;
	    					} else if (keyName.equals("txtVMNameOnPopup")) {
	    						vmName = keyValue;
	    					}
	    				}
	    				
	    				// Display stored values
	    				System.out.println("Server IP: " + serverIp);
                    
	    				launchAgentName = vmName + ".agent-1";
	    				System.out.println("Launch agent name is: " + launchAgentName);
                    
	    				launchAgentObtained = true;
	    			}
	    		} else{
	    			System.out.println("Issues encountered while invoking Rest API to track MyCloud request.");
	    			return null;
	    		}          
	    		
	    		System.out.println("Waiting for 60 secs before next attempt..");
	    		// The sleep also runs after completion, so a finished item returns one minute
	    		// after it was seen complete.
	    		Thread.sleep(60 * 1000);
	    		attempt++;
	    		runtime += 60;
	    		// runtime grows by 60 per pass, reaching 2400 after the 40th sleep, so each item
	    		// gets at most 40 status requests. The launchAgentObtained check lets a completion
	    		// seen on that last pass still return the name.
	    		if (!launchAgentObtained && runtime >= 40 * 60) {
	    			return null;
	    		}
	    	}
	    }
	    catch (Exception e) {
            e.printStackTrace();
            return null;
        }
	    return launchAgentName;
	}
	
	/**
	 * A null input stays null, and "a/" is returned unchanged.
	 */
	public String addSlashIfNeeded(String input) {
		if (input != null && !input.endsWith("/")) {
			input += "/";
		}
		return input;
	}
}
