package com.torrotix.air.agent.comm;

import java.nio.file.FileSystemException;

/**
 * A path that was to be inside a directory is not.
 */
public class NotInDirectoryException extends FileSystemException {
    private static final long serialVersionUID = 1L;

    public NotInDirectoryException(String directory, String path, String reason) {
        super(directory, path, reason);
    }
}
