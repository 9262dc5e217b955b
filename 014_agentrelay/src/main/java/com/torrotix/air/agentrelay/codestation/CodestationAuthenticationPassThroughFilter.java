/*
 * Servlet filter that takes the Basic credentials from each incoming HTTP request. It builds an
 * Apache HttpClient context from them and publishes that context through
 * RelayHttpContextProviderLookup while the rest of the chain runs, so outgoing calls made by that
 * code can send the same user and password. A request with no usable Basic header gets a 401
 * challenge, and the chain is not called. The context has a cookie store that keeps nothing and an
 * auth cache that always returns a basic scheme. After the chain returns or throws, the context is
 * removed from the lookup.
 */
package com.torrotix.air.agentrelay.codestation;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScheme;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.AuthCache;
import org.apache.http.client.CookieStore;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.BasicCredentialsProvider;

/**
 * This Filter unpacks the Authorization: Basic header from an incoming
 * request and wraps the call stack within a RelayHttpContextProvider associated
 * with a credential provider and basic auth Scheme, suitable enough to pass into
 * the httpclient execute(...).
 */
public class CodestationAuthenticationPassThroughFilter implements Filter {

    /**
     * Cookie store that keeps nothing, so no session state is built up.
     */
    private static class AlwaysEmptyCookieStore implements CookieStore {

        AlwaysEmptyCookieStore() {
        }

        @Override
        public void addCookie(Cookie cookie) {
        }

        @Override
        public void clear() {
        }

        /**
         * Nothing is ever stored, so nothing can expire, and false reports that nothing was
         * removed.
         */
        @Override
        public boolean clearExpired(Date date) {
            return false;
        }

        @Override
        public List<Cookie> getCookies() {
            // The shared immutable empty list; callers cannot add to it.
            return Collections.emptyList();
        }
    }

    /**
     * Auth cache that always hands out a basic scheme, so authentication
     * is preemptive against any host.
     */
    private static class PreemptiveAuthCache implements AuthCache {

        PreemptiveAuthCache() {
        }

        /**
         * put and remove ignore their input, so HttpClient cannot change what get returns.
         */
        @Override
        public void remove(HttpHost host) {
        }

        @Override
        public void put(HttpHost host, AuthScheme authScheme) {
        }

        @Override
        public void clear() {
        }

        @Override
        public AuthScheme get(HttpHost host) {
            // A fresh scheme on each call means no challenge state is carried from one request to
            // another.
            return new BasicScheme(); //caution!  this is used for every host
        }

    }

    @Override
    public void destroy() {
    }

    @Override
    public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain)
            throws IOException, ServletException {
        HttpServletRequest httpReq = null;
        if (req instanceof HttpServletRequest) { //non-http requests are not handled
            httpReq = (HttpServletRequest) req;

            String authToken = httpReq.getHeader("Authorization");
            // The prefix test is case-sensitive: "basic <token>" gets the same 401 as a missing
            // header.
            if (authToken == null || (!authToken.startsWith("Basic "))) {
                //No basic credential? send a challenge response
                HttpServletResponse response = (HttpServletResponse) resp;
                response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
                response.setHeader("WWW-Authenticate", "Basic realm=\"UCD Relay\"");
                return;
            }
            // The prefix check guarantees two parts; limit 2 leaves everything after the first
            // space in data[1], so "Basic  <token>" keeps a leading space, which the decoder
            // rejects.
            String[] data = authToken.split(" ", 2);
            String encodeUserPass = data[1];

            String userColonPassword;
            try {
                userColonPassword = decodeBase64(encodeUserPass); //only basic scheme supported.
            } catch (IllegalArgumentException e) {
                HttpServletResponse response = (HttpServletResponse) resp;
                response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
                response.setHeader("WWW-Authenticate", "Basic realm=\"UCD Relay\"");
                return;
            }
            String user, password;
            // Splits at the first colon, so "a:b:c" gives user "a" and password "b:c", and ":"
            // gives two empty strings.
            int colon = userColonPassword.indexOf(':');

            if (colon != -1) {
                user = userColonPassword.substring(0, colon);
                password = userColonPassword.substring(colon + 1);
            } else {
                user = userColonPassword;
                // No colon means the whole decoded text is the user name and the password is null.
                password = null;
            }
            UsernamePasswordCredentials credentials
                    = new UsernamePasswordCredentials(user, password);

            CredentialsProvider provider = new BasicCredentialsProvider();

            // AuthScope.ANY offers these credentials to whatever host the client targets.
            provider.setCredentials(AuthScope.ANY, credentials);

            HttpClientContext context = HttpClientContext.create();
            context.setCredentialsProvider(provider);
            context.setCookieStore(new AlwaysEmptyCookieStore());  // avoiding session like behaviors
            context.setAuthCache(new PreemptiveAuthCache());

            // The finally below removes the context even when the chain throws, so it does not
            // outlive this request.
            RelayHttpContextProviderLookup.get().set(context);

            try {
                chain.doFilter(req, resp);
            } finally {
                RelayHttpContextProviderLookup.get().remove();
            }
        }
    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
    }

    private String decodeBase64(String toDecode) {
        byte[] bytes = Base64.getDecoder().decode(toDecode);
        // ISO-8859-1 maps each byte to exactly one char, so this step never fails; only
        // Base64.decode can throw IllegalArgumentException.
        return new String(bytes, StandardCharsets.ISO_8859_1);
    }
}
