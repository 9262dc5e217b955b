// Stand-in for the maker's licence library (cannot be had): thrown when a signed file is not accepted.
package com.torrotix.license;

public class LicenseValidationException extends Exception {
    private static final long serialVersionUID = 1L;

    public LicenseValidationException(String message) {
        super(message);
    }
}
