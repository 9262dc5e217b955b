/*
 * Performs the HTTP GET for one HttpPropInfo and returns the response body as text;
 * HttpPropInfoHelper runs it on its thread pool. call chooses basic or OAuth authentication from
 * the info's authentication type. Both paths decrypt the stored password and send an Accept header
 * that matches the data format. Both reject any status outside 200 to 299 with a
 * TranslatableException and log the body at trace level.
 */
package com.torrotix.air.property.prop_def.http;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.commons.httpcomponentsutil.HttpClientBuilder;
import com.torrotix.commons.util.IO;
import com.torrotix.commons.util.crypto.CryptStringUtil;
import com.torrotix.commons.util.logging.LogUtil;
import com.torrotix.oslc.OAuthLoginHelper;
import com.torrotix.oslc.OslcOAuthDefaultClient;

import java.io.InputStream;
import java.net.URI;
import java.util.concurrent.Callable;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;
import org.apache.wink.client.ClientResponse;

public class HttpRequestCallable 
        implements Callable<String> {
    
    private static final Logger log = 
        Logger.getLogger(HttpRequestCallable.class);
    
    private static final String ACCEPT_JSON =
            "application/json";
    private static final String ACCEPT_XML =
            "application/xml";
    
    /**
     * Only read by this class; the helper passes the same instance whose cache key it stores the
     * result under.
     */
    private HttpPropInfo info;

    public HttpRequestCallable(HttpPropInfo info) {
        this.info = info;
    }

    /**
     * Gets the raw data from the external data service.
     * 
     * @return The raw data as a string.
     * @throws Exception if the request fails
     */
    @Override
    public String call()
            throws Exception {
        String result = null;
        
        // getHttpAuthenticationType parses the stored name on first use, so an unknown name throws
        // IllegalArgumentException here, which Future.get in the helper rethrows wrapped in an
        // ExecutionException.
        if (info.getHttpAuthenticationType() == HttpPropInfo.HttpAuthenticationType.BASIC) {
            result = callWithBasicAuthentication();
        }
        else if (info.getHttpAuthenticationType() == HttpPropInfo.HttpAuthenticationType.OAUTH) {
            result = callWithOAuth();
        }
             
        return result;
    }
    
    public String callWithBasicAuthentication()
            throws Exception {
        String result = null;
        
        LogUtil.logDebug(log, "Retrieving data from " + info.getUrl() + " with username " + info.getUsername());
        
        HttpClientBuilder builder = new HttpClientBuilder();
        
        // Username and password are each optional here. setPassword stores the password encrypted,
        // so it is decrypted before being handed to the client.
        if (this.info.getUsername() != null) {
            builder.setUsername(this.info.getUsername());
        }
        if (this.info.getPassword() != null) {
            builder.setPassword(CryptStringUtil.decrypt(this.info.getPassword()));
        }
        // Preemptive mode sends the credentials with the first request instead of waiting for a
        // 401 challenge.
        builder.setPreemptiveAuthentication(true);
        
        URI uri = new URI(info.getUrl());
        
        HttpGet request = new HttpGet(uri);
        DefaultHttpClient client = builder.buildClient();
        
        if (info.getFormat() == HttpPropInfo.HttpDataFormat.JSON) {
            request.setHeader("Accept", ACCEPT_JSON);
        }
        else if (info.getFormat() == HttpPropInfo.HttpDataFormat.XML) {
            request.setHeader("Accept", ACCEPT_XML);
        }
        
        HttpResponse response = null;
        try {
            response = client.execute(request);
            int responseCode = response.getStatusLine().getStatusCode();

            // For example, 200 and 204 pass, while 199, 302 and 404 all throw with the server's
            // reason phrase.
            if ((responseCode < 200) || (responseCode >= 300)) {
                throw new TranslatableException(
                        "An problem occurred retrieving data from url: %s. Reason: %s",
                        new Object[] {info.getUrl(),
                        response.getStatusLine().getReasonPhrase()});
            }
            
            result = IO.readText(response.getEntity().getContent());
            client.getConnectionManager().shutdown();
            LogUtil.logTrace(log, result);
        }
        finally {
            // Runs on both the success and the error path, so the entity is consumed even when the
            // status check throws.
            if (response != null) {
                EntityUtils.consume(response.getEntity());
            }
        }
        return result;
    }
    
    public String callWithOAuth()
        throws Exception {
        String result = null;
        
        LogUtil.logDebug(log, "Retrieving data from " + info.getUrl() + " with username " + info.getUsername());
        
        OAuthLoginHelper oauthHelper = new OAuthLoginHelper();
        // The login and the later resource fetch both use the same url, and the stored password is
        // decrypted for the login.
        OslcOAuthDefaultClient oauthClient = oauthHelper
                .oAuthLogin(info.getUrl(), info.getUsername(), CryptStringUtil.decrypt(info.getPassword()));
        
        String format = null;
        if (info.getFormat() == HttpPropInfo.HttpDataFormat.JSON) {
            format = ACCEPT_JSON;
        }
        else if (info.getFormat() == HttpPropInfo.HttpDataFormat.XML) {
            format = ACCEPT_XML;
        }
        
        // format is the same Accept value the basic path sends, chosen by the info's data format.
        ClientResponse response = oauthClient.getResource(info.getUrl(), format, "1.0");
        
        int responseCode = response.getStatusCode();

        if ((responseCode < 200) || (responseCode >= 300)) {
            throw new TranslatableException(
                    "An problem occurred retrieving data from url: %s. Reason: %s",
                    new Object[] {info.getUrl(),
                    response.getMessage()});
        }
        
        // The body is decoded explicitly as UTF-8 before being logged and returned.
        result = IO.readText(response.getEntity(InputStream.class), "UTF-8");
        
        LogUtil.logTrace(log, result);
        
        return result;
    }
}
