package com.torrotix.jpackfp;

/**
 * Constants must stay in release order without gaps. Ordinal arithmetic maps version numbers and
 * class file versions straight to constants, and isAtLeast() compares declaration order.
 */
public enum JavaVersion {

    UNKNOWN,
    JAVA8,
    JAVA9,
    JAVA10,
    JAVA11,
    JAVA12,
    JAVA13,
    JAVA14,
    JAVA15,
    JAVA16,
    JAVA17;

    /**
     * Represents the highest known Java version as of release of this 
     * {@code jpackfp} library.
     */
    public static final JavaVersion MAX_KNOWN_VERSION = JAVA17;

    /**
     * values() returns a new array on every call. This copy is made once and must not be handed
     * out, since arrays are mutable.
     */
    private static final JavaVersion[] valuesCopy = values();
    
    private static final int MIN_ORDINAL = 0;
    private static final int MAX_ORDINAL = valuesCopy.length - 1;

    private static final int MIN_BYTECODE_VERSION = 52; // class file version of Java 8
    
    static final int ENUM_COUNT = valuesCopy.length;
    
    private static final JavaVersion MIN_KNOWN_VERSION = JAVA8;
    private static final int MIN_KNOWN_VERSION_NUMBER = 8;

    /**
     * @param version
     *            the real Java version string as returned by the underlying Java installation,
     *            like {@code 1.8.0_312}, {@code 11.0.14.1} or {@code 17.0.2}
     * @return the matching or nearest {@code JavaVersion} enum entry
     * @throws NullPointerException if parameter is {@code null}
     */
    public static JavaVersion parseVersion(String version) {
        // Only the legacy "1.8" form is accepted; "1.7.0" and older give UNKNOWN.
        if (version.startsWith("1.")) {
            if (version.equals("1.8") || version.startsWith("1.8.")) {
                return JAVA8;
            } else {
                return JavaVersion.UNKNOWN;
            }
        }
        
        final int dot = version.indexOf('.');
        if (dot != -1) {
            version = version.substring(0, dot);
        }
        
        // Stays 0, which means UNKNOWN, when the first component is not a plain number, for
        // example "17-ea".
        int ordinal = 0;
        try {
            int javaVersionNumber = Integer.parseInt(version);
            ordinal = javaVersionNumber - MIN_KNOWN_VERSION_NUMBER + MIN_KNOWN_VERSION.ordinal();
        } catch (NumberFormatException e) {
            // swallow
        }
        
        return valuesCopy[clampOrdinal(ordinal)];
    }

    /**
     * Extracts the Java version from the bytecode version specified in the
     * class file format.
     *
     * @param major major component of the bytecode version
     * @param minor minor component of the bytecode version
     * @return the matching or nearest {@code JavaVersion} enum entry
     */
    public static JavaVersion getFromByteCodeVersion(final int major, final int minor) {
        if (minor != 0) {
            return JavaVersion.UNKNOWN;
        }

        // Example: 55 gives 55 - 52 + 1 = 4, which is JAVA11. Values below 52 clamp to UNKNOWN,
        // values above 61 to JAVA17.
        int ordinal = major - MIN_BYTECODE_VERSION + MIN_KNOWN_VERSION.ordinal();

        return valuesCopy[clampOrdinal(ordinal)];
    }

    /**
     * Negative ordinals collapse to UNKNOWN, too-large ones to the newest known version.
     */
    private static int clampOrdinal(int ordinal) {
        if (ordinal < 0) {
            ordinal = 0;
        }
        if (ordinal > MAX_ORDINAL) {
            ordinal = MAX_ORDINAL;
        }
        return ordinal;
    }
    
    /**
     * Gets the Java version number as it was introduced.
     * <p>
     * Examples:
     * </p>
     *
     * <pre>
     * JavaVersion java1_8 = JavaVersion.JAVA8;
     * assert java1_8.getJavaVersionNumber() == 8;
     * </pre>
     *
     * @return the major version number, or 0 for {@code UNKNOWN}.
     */
    public int getJavaVersionNumber() {
        if (this == UNKNOWN) {
            return 0;
        } else {
            return ordinal() - MIN_KNOWN_VERSION.ordinal() + MIN_KNOWN_VERSION_NUMBER;
        }
    }
    
    /**
     * Gets a fitting human-readable display string with respect that the current highest
     * Java version known to this version of JPackFP is also the highest (latest) existing.
     * <p>
     * If the Java version is higher, like Java 18, it will be displayed as {@code 17+}.
     * </p>
     * 
     * @return A short dot-free version number, eg. "{@code 8}", "{@code 12}" or "{@code 17+}"
     */
    public String getDisplay() {
        int number = getJavaVersionNumber();
        if (isMaxKnownVersion()) {
            return number + "+";
        } else {
            return String.valueOf(number);
        }
    }
    
    /**
     * Test whether this is the highest version of Java known to this version of JPackFP.
     *
     * @return Whether this is the highest version of Java known
     */
    public boolean isMaxKnownVersion() {
        return this == MAX_KNOWN_VERSION;
    }

    /**
     * Use this method to quickly test if this Java version is the same or later than {@code version}.
     *
     * <p>
     * Useful for conditional logic. Example use:
     * </p>
     *
     * <pre>
     * JavaVersion java8 = JavaVersion.JAVA8;
     * assertTrue(java8.isAtLeast(JavaVersion.UNKNOWN));
     *
     * assertTrue(java8.isAtLeast(JavaVersion.JAVA8));
     *
     * assertFalse(java8.isAtLeast(JavaVersion.JAVA12));
     * </pre>
     *
     * @param version the version to check
     * @return true if the current JavaVersion is at least the given one
     */
    public boolean isAtLeast(final JavaVersion version) {
        // UNKNOWN is declared first, so every constant is at least UNKNOWN.
        return this.compareTo(version) >= 0;
    }
}
