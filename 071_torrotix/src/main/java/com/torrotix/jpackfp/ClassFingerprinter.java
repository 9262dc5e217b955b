package com.torrotix.jpackfp;

import java.io.IOException;
import java.io.InputStream;

/**
 * Tells the Java version a class file was compiled for from its header (magic, minor, major).
 */
public class ClassFingerprinter {

    private static final int CLASS_MAGIC = 0xCAFEBABE;

    /**
     * Data that is not a class file gives UNKNOWN; data that ends early throws EOFException.
     */
    public JavaVersion fingerprint(InputStream in) throws IOException {
        BinaryReader reader = BinaryReader.forInputStream(in);
        if (reader.readInt32BE() != CLASS_MAGIC) {
            return JavaVersion.UNKNOWN;
        }
        int minor = reader.readInt16BE() & 0xFFFF;
        int major = reader.readInt16BE() & 0xFFFF;
        return JavaVersion.getFromByteCodeVersion(major, minor);
    }
}
