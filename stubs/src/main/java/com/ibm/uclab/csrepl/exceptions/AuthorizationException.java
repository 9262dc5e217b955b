// Stand-in for the artifact-store library com.ibm.uclab.csrepl (not available): the caller may not do this (HTTP 403).
package com.ibm.uclab.csrepl.exceptions;

import java.io.IOException;

public class AuthorizationException extends IOException {
    private static final long serialVersionUID = 1L;

    public AuthorizationException(String message) {
        super(message);
    }

    public AuthorizationException(Throwable cause) {
        super(cause);
    }

    public AuthorizationException(String message, Throwable cause) {
        super(message, cause);
    }
}
