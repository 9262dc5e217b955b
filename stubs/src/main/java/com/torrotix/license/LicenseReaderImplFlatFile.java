// Stand-in for the maker's licence library (cannot be had): its signature reader, which here accepts no signature at all.
package com.torrotix.license;

import java.io.LineNumberReader;
import java.security.PublicKey;

public class LicenseReaderImplFlatFile {
    private final String algorithm;

    public LicenseReaderImplFlatFile(PublicKey key, String algorithm) {
        this.algorithm = algorithm;
    }

    /**
     * Always refuses: the maker's verification cannot be had, so no signed file is accepted.
     */
    public License readLicense(LineNumberReader reader) throws LicenseValidationException {
        throw new LicenseValidationException("Signature (" + algorithm + ") cannot be verified: no licence reader is available");
    }
}
