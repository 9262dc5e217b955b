// Stand-in for the OSLC OAuth login: no OAuth provider can be had here, so the user's
// credentials are sent as HTTP basic authentication when the server asks for them.
package com.torrotix.oslc;

import org.apache.wink.client.ClientConfig;
import org.apache.wink.client.RestClient;
import org.apache.wink.client.handlers.BasicAuthSecurityHandler;

public class OAuthLoginHelper {

    public OslcOAuthDefaultClient oAuthLogin(String url, String username, String password) {
        BasicAuthSecurityHandler auth = new BasicAuthSecurityHandler();
        auth.setUserName(username);
        auth.setPassword(password);
        ClientConfig config = new ClientConfig();
        config.handlers(auth);
        return new OslcOAuthDefaultClient(new RestClient(config));
    }
}
