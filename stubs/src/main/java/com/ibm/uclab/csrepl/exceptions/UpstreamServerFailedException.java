// Stand-in for the artifact-store library com.ibm.uclab.csrepl (not available): the server's own upstream failed (HTTP 502).
package com.ibm.uclab.csrepl.exceptions;

public class UpstreamServerFailedException extends ServerFailedException {
    private static final long serialVersionUID = 1L;

    public UpstreamServerFailedException(String message) {
        super(message);
    }

    public UpstreamServerFailedException(Throwable cause) {
        super(cause);
    }

    public UpstreamServerFailedException(String message, Throwable cause) {
        super(message, cause);
    }
}
