// Stand-in for the artifact-store library com.ibm.uclab.csrepl (not available): the server answered with an error.
package com.ibm.uclab.csrepl.exceptions;

import java.io.IOException;

public class ServerFailedException extends IOException {
    private static final long serialVersionUID = 1L;

    public ServerFailedException(String message) {
        super(message);
    }

    public ServerFailedException(Throwable cause) {
        super(cause);
    }

    public ServerFailedException(String message, Throwable cause) {
        super(message, cause);
    }
}
