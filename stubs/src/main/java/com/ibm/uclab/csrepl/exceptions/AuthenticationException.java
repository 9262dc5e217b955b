// Stand-in for the artifact-store library com.ibm.uclab.csrepl (not available): the credentials were refused (HTTP 401).
package com.ibm.uclab.csrepl.exceptions;

import java.io.IOException;

public class AuthenticationException extends IOException {
    private static final long serialVersionUID = 1L;

    public AuthenticationException(String message) {
        super(message);
    }

    public AuthenticationException(Throwable cause) {
        super(cause);
    }

    public AuthenticationException(String message, Throwable cause) {
        super(message, cause);
    }
}
