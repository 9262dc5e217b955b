/*
 * Holds an operating system and CPU pair for use as a value or map key. Equality and the hash code
 * both depend on the two fields, and the constructor rejects null for either.
 */
package com.torrotix.air.agent;

import com.torrotix.jpackfp.CPU;
import com.torrotix.jpackfp.OS;

import java.util.Objects;

/**
 * An OS and CPU pair.
 */
public final class JavaDistPlatform {
    private final OS os;
    private final CPU cpu;

    public JavaDistPlatform(OS os, CPU cpu) {
        this.os = Objects.requireNonNull(os);
        this.cpu = Objects.requireNonNull(cpu);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof JavaDistPlatform)) {
            return false;
        }
        JavaDistPlatform other = (JavaDistPlatform) o;
        // Both fields are compared with ==, by reference, not with equals.
        return os == other.os && cpu == other.cpu;
    }

    @Override
    public int hashCode() {
        return Objects.hash(os, cpu);
    }

    @Override
    public String toString() {
        return os + "-" + cpu;
    }
}
