// Stand-in for the artifact-store library com.ibm.uclab.csrepl (not available): gives the HTTP context (credentials) a request runs with.
package com.ibm.uclab.csrepl.http;

import org.apache.http.protocol.HttpContext;

public interface HttpContextProvider {

    /**
     * @return the context for a request made now, or null to use the client's own settings
     */
    HttpContext getHttpContext();
}
