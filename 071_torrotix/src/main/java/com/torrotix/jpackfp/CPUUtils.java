package com.torrotix.jpackfp;

import java.util.Locale;

import org.apache.log4j.Logger;

public class CPUUtils {

    private static final Logger log = Logger.getLogger(CPU.class);

    private CPU current;

    /**
     * Computed on the first call and cached per instance.
     */
    public CPU getCurrent() {
        if (current == null) {
            current = getFromSystemProperty(System.getProperty("os.arch"));
        }
        return current;
    }

    /**
     * Maps a value of the system property {@code os.arch} (also used by the OS_ARCH line of a
     * Java "release" file) to an enum instance; values outside the known families give
     * {@link CPU#UNKNOWN}.
     *
     * @throws NullPointerException if parameter is {@code null}
     */
    public CPU getFromSystemProperty(final String osArchPropertyValue) {
        final String arch = osArchPropertyValue.toLowerCase(Locale.US);

        CPU cpu;
        switch (arch) {
        case "x86":
        case "i386":
        case "i486":
        case "i586":
        case "i686":
            cpu = CPU.X86;
            break;
        case "x86_64":
        case "amd64":
            cpu = CPU.X86_64;
            break;
        case "arm":
        case "aarch32":
            cpu = CPU.ARM;
            break;
        case "aarch64":
        case "arm64":
            cpu = CPU.ARM64;
            break;
        case "ppc":
        case "powerpc":
            cpu = CPU.PPC;
            break;
        case "ppc64":
            cpu = CPU.PPC64;
            break;
        case "ppc64le":
            cpu = CPU.PPC64LE;
            break;
        case "s390x":
            cpu = CPU.S390X;
            break;
        default:
            cpu = CPU.UNKNOWN;
        }

        if (log.isDebugEnabled()) {
            log.debug(String.format("Detected CPU: input={%s} cpu=%s", arch, cpu));
        }
        return cpu;
    }
}
