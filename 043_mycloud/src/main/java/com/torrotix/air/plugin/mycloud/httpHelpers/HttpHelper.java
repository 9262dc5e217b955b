/*
 * Sends one HTTP request through java.net.http and returns the response with its body as a string,
 * with helpers to read a field from a JSON body and to check URL syntax. executeHttpRequest
 * validates the URL, chooses a Bearer or Basic Authorization header, builds a PUT, POST or GET,
 * and sends it on a newly created HttpClient. Both provisioning and deployment-server calls use
 * it. Invalid URLs and send failures stop the process with System.exit(1) rather than reaching the
 * caller.
 */
package com.torrotix.air.plugin.mycloud.httpHelpers;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class HttpHelper {
    public HttpResponse<String> executeHttpRequest(String method,String username,String password,String token, String apiUrl,String data, String conType) throws IOException{
        if(!isUrlValid(apiUrl)){
            System.out.println("API URL is Invalid");
            System.exit(1);
        }
        
        String authHeader = "";
        // A non-empty token gives a Bearer header; otherwise Basic is used unless username is null
        // or the empty literal. username == "" compares references, so only an interned empty
        // string such as a literal matches. For example, UcdHelper passes token "" and username
        // "PasswordIsAuthToken", producing Basic with the Base64 of username, colon and password.
        if((token != null && !token.isEmpty()) || username == null || username == "") {
        	authHeader = "Bearer " + token;
        } else{
        	String auth = username + ":" + password;
        	byte[] encodedAuth = Base64.getEncoder().encode(auth.getBytes(StandardCharsets.UTF_8));
        	
        	authHeader = "Basic " + new String(encodedAuth);
        }
        
        HttpClient client = HttpClient.newHttpClient();
        
        HttpRequest.Builder requestBuilder = HttpRequest.newBuilder()
                .uri(URI.create(apiUrl))
				.header("Content-Type", conType)
				.header("Authorization", authHeader);
        
        // PUT and POST send data as the body and GET sends none; any other method throws
        // IllegalArgumentException before anything is sent.
        if ("PUT".equals(method)){
        	requestBuilder.PUT(HttpRequest.BodyPublishers.ofString(data));
        } else if ("POST".equals(method)){
        	requestBuilder.POST(HttpRequest.BodyPublishers.ofString(data));
        } else if ("GET".equals(method)){
        	requestBuilder.GET();
        } else{
        	throw new IllegalArgumentException("Invalid HTTP method");
        }
        
        HttpRequest request = requestBuilder.build();
		
        HttpResponse<String> response = null;
		try {
			response = client.send(request, HttpResponse.BodyHandlers.ofString());
		}
		catch (InterruptedException | IOException e) {
			e.printStackTrace();
			System.exit(1);
		}
        if(response != null && (response.statusCode() < 200 && response.statusCode() >= 300)){
            System.out.println("Response: " + response.body());
            return null;
        }
		return response;
    }
    
    public String extractValueFromResp(HttpResponse<String> response, String fieldName){
        String returnVal = ""; // Default value to return in case of an exception
        try {
            
            String responseBody = response.body();
            
            // Split the input string by "!" with a limit of 2 parts
            String[] responseParts = responseBody.split("!", 2);
            
            // myCloud Api responds with extra value appended with a !
            // So we need to split the response to get the first valid JSON part
            String jsonPart = responseParts[0];
            
            if(response.statusCode() == 200){
                // For a body such as {"id":"R7"}!tail, the first part parses and getString("id")
                // gives "R7". A missing field throws JSONException, which exits the process.
                JSONObject jsonResponse = new JSONObject(jsonPart);
                returnVal = jsonResponse.getString(fieldName);
            }
            else{
                // A status other than 200 prints diagnostics and returns null instead of a value.
                System.out.println("Error Response Code: " + response.statusCode());
                System.out.println("Error Response Content: " + response.toString());
                return null;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            System.exit(1);
        }
        return returnVal;
    }
    
    /**
     * Returns true only when URL knows the protocol and the text is valid URI syntax.
     * "nullwebapi/token", which a missing base URL produces, has no protocol and fails.
     */
    public boolean isUrlValid(String url) {
        try {
            new URL(url).toURI();
            return true;
        } catch (MalformedURLException | URISyntaxException e) {
            return false;
        }
    }
}
