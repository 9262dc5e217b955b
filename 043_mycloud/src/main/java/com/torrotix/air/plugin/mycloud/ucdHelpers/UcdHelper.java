/*
 * Registers a newly provisioned agent with a deployment server through its CLI REST endpoints.
 * ucdOperations fetches the agent list and looks for an entry whose name matches the given agent
 * and whose status is ONLINE. For each match it sends a fixed sequence of PUT requests. These tag
 * the component, build a resource tree under /POC_MyCloud_Launch, and attach that tree to the
 * application's environment. All calls go through HttpHelper using Basic credentials from the
 * given username and password.
 */
package com.torrotix.air.plugin.mycloud.ucdHelpers;

import com.torrotix.air.plugin.mycloud.httpHelpers.HttpHelper;

import java.io.IOException;
import java.net.http.HttpResponse;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class UcdHelper {
    /**
     * The agent must already be listed and ONLINE, or the process exits. A listing status other
     * than 200 only prints and returns, so the caller moves on to its next item.
     */
    public void ucdOperations(String webUrl,String ucdUsername,String ucdPassword, String launchAgentName, String compName,String tagName,String appName,String envName) throws Exception {
        try {
            HttpHelper httpHelper = new HttpHelper();
            String conType = "application/json";
            
            // Invoke rest api to get agents
            HttpResponse<String> response = httpHelper.executeHttpRequest("GET",ucdUsername,ucdPassword,"",webUrl+"/cli/agentCLI","",conType);
            
            if (response.statusCode() == 200) {
                String responseBody = response.body();
                
                // The body must be a JSON array whose elements each have name and status;
                // otherwise getString throws JSONException, which is rethrown wrapped.
                JSONArray launchAgentList = new JSONArray(responseBody);
                
                // Iterate through launchAgentList and modify each JSONObject
                for (int i = 0; i < launchAgentList.length(); i++) {
                    JSONObject agent = launchAgentList.getJSONObject(i);
                    
                    String originalWorkingDirectory = agent.optString("workingDirectory", "");
                    // replaceAll treats the space as a regex matching a literal space: "C:/Program
                    // Files/agent" becomes "C:/Program_Files/agent", and a missing key yields "".
                    String modifiedWorkingDirectory = originalWorkingDirectory.replaceAll(" ", "_");
                    
                    // Set the modified workingDirectory back into the JSONObject
                    agent.put("workingDirectory", modifiedWorkingDirectory);
                }
                
                // this flag will make sure our launch agent exists in UCD
                int flag = 0;
                
                for (int i = 0; i < launchAgentList.length(); i++) {
                    JSONObject agent = launchAgentList.getJSONObject(i);
                    
                    
                    String agentName = agent.getString("name");
                    String agentStatus = agent.getString("status");
                    
                    if (agentName.equals(launchAgentName) && agentStatus.equals("ONLINE")) {
                        flag = 1;
                        
                        System.out.println(agentName +" is online.");
                        System.out.println("Creating a resource with " +agentName);
                        
                        // For a matching agent, five PUTs follow in a fixed order. The first tags
                        // compName with tagName, and the rest create resources and attach them to
                        // the environment.
                        String apiUrlForTag = webUrl+"/cli/component/tag?component="+compName+"&tag="+tagName;
                        httpHelper.executeHttpRequest("PUT",ucdUsername,ucdPassword,"",apiUrlForTag,"",conType);
                        
                        String topLevelRgData = "{\"name\": \"POC_MyCloud_Launch\"}";
                        httpHelper.executeHttpRequest("PUT",ucdUsername,ucdPassword,"",webUrl+"/cli/resource/create",topLevelRgData,conType);
                        
                        // Each create names as parent the path made by the call before it: first
                        // /POC_MyCloud_Launch, then /POC_MyCloud_Launch/<agentName>. Reordering
                        // these calls would point a child at a parent not yet created.
                        String addAgentRgData = "{\"parent\": \"/POC_MyCloud_Launch\", \"agent\": \""+agentName+"\"}";
                        httpHelper.executeHttpRequest("PUT",ucdUsername,ucdPassword,"",webUrl+"/cli/resource/create",addAgentRgData,conType);
                        
                        String addCompTagAgentData = "{\"name\":\"component-tag-resource\", \"parent\": \"/POC_MyCloud_Launch/"+agentName+"\", \"componentTag\": \""+tagName+"\"}";
                        httpHelper.executeHttpRequest("PUT",ucdUsername,ucdPassword,"",webUrl+"/cli/resource/create",addCompTagAgentData,conType);
                        
                        // The resource path ends at the component-tag resource created just above,
                        // which is added as a base resource of envName in appName.
                        String apiUrlForEnvConfig = webUrl+"/cli/environment/addBaseResource?application="+appName+"&environment="+envName+"&resource=/POC_MyCloud_Launch/"+agentName+"/component-tag-resource";
                        httpHelper.executeHttpRequest("PUT",ucdUsername,ucdPassword,"",apiUrlForEnvConfig,"",conType);
                    }
                }
                // flag stays 0 when no entry matched both the name and ONLINE. Exiting with status
                // 1 here ends the whole provisioning run, including VMs not yet handled.
                if(flag==0){
                    System.out.println("Agent is not found or Agent is offline.");
                    System.exit(1);
                }
            } else{
                System.out.println("Error Response Code: " + response.statusCode());
                System.out.println("Error Response Content: " + response.toString());
            }
        } catch (IOException e) {
            // The original exception is kept as the cause. JSON failures carry the same message,
            // so only the cause tells the two apart.
            throw new Exception("Error performing HTTP request",e); // Re-throw exception with additional context
        } catch (JSONException e) {
            throw new Exception("Error performing HTTP request",e); // Re-throw exception with additional context
        }
    }
}
