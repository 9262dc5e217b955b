/*
 * Immutable result of fingerprinting a Java package: package format, OS, CPU and Java version,
 * plus optional findings kept for diagnostics. UNSUPPORTED and unsupportedWithDetail set every
 * field to UNKNOWN, so isKnown reports false for them.
 */
package com.torrotix.jpackfp;

/**
 * What JavaPackageFingerprinter found out about a Java package. Known only when format, OS, CPU
 * and version are all known.
 */
public class JavaPackageFingerprint {

    /**
     * Has null detail; use unsupportedWithDetail to keep the findings behind a rejection.
     */
    public static final JavaPackageFingerprint UNSUPPORTED = unsupportedWithDetail(null);

    private final PackageFormat packageFormat;
    private final OS os;
    private final CPU cpu;
    private final JavaVersion version;
    private final JavaPackageFingerprinter.FingerprintDetail detail;

    public JavaPackageFingerprint(PackageFormat packageFormat, OS os, CPU cpu, JavaVersion version,
            JavaPackageFingerprinter.FingerprintDetail detail) {
        this.packageFormat = packageFormat;
        this.os = os;
        this.cpu = cpu;
        this.version = version;
        this.detail = detail;
    }

    public static JavaPackageFingerprint unsupportedWithDetail(JavaPackageFingerprinter.FingerprintDetail detail) {
        return new JavaPackageFingerprint(PackageFormat.UNKNOWN, OS.UNKNOWN, CPU.UNKNOWN, JavaVersion.UNKNOWN, detail);
    }

    public boolean isKnown() {
        // A single UNKNOWN field makes the whole result unknown. For example, a known format, OS
        // and version with CPU.UNKNOWN returns false.
        return packageFormat != PackageFormat.UNKNOWN && os != OS.UNKNOWN && cpu != CPU.UNKNOWN
                && version != JavaVersion.UNKNOWN;
    }

    public PackageFormat getPackageFormat() {
        return packageFormat;
    }

    public OS getOs() {
        return os;
    }

    public CPU getCpu() {
        return cpu;
    }

    public JavaVersion getVersion() {
        return version;
    }

    /**
     * (Nullable) The findings the result was decided from, for diagnostics.
     */
    public Object getDetail() {
        return detail;
    }

    @Override
    public String toString() {
        // The detail is left out of the text.
        return String.format("JavaPackageFingerprint{format=%s os=%s cpu=%s version=%s}", packageFormat, os, cpu, version);
    }
}
