// Stand-in for the artifact-store library com.ibm.uclab.csrepl (not available): the server cannot be reached or is unavailable (HTTP 503).
package com.ibm.uclab.csrepl.exceptions;

public class ServerUnavailableException extends ServerFailedException {
    private static final long serialVersionUID = 1L;

    public ServerUnavailableException(String message) {
        super(message);
    }

    public ServerUnavailableException(Throwable cause) {
        super(cause);
    }

    public ServerUnavailableException(String message, Throwable cause) {
        super(message, cause);
    }
}
