package com.torrotix.air.agent.javahome.archive;

import java.io.IOException;

/**
 * An archive entry whose path cannot be made inside the destination directory.
 */
public class PathConstructionException extends IOException {
    private static final long serialVersionUID = 1L;

    public PathConstructionException(String message, Throwable cause) {
        super(message, cause);
    }
}
