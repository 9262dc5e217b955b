package com.torrotix.air.devilfish.agentcomm;

import com.torrotix.commons.util.IO;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;

/**
 * The pin directory of a process that reaches several servers: one pinned certificate file per
 * server host. With createNow the directory is made at once, otherwise when the first pin is
 * saved.
 */
public class PublicKeyMultiPinDirectory extends PublicKeyPinDirectory {

    public PublicKeyMultiPinDirectory(Path directory, boolean createNow) {
        super(directory.toFile());
        if (createNow) {
            try {
                IO.mkdirs(directory.toFile());
            }
            catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }
}
