/*
 * Lists the executable kinds that the fingerprinter can report. Each kind is a fixed triple of
 * executable format, operating system and CPU, and UNKNOWN is returned for anything that is not
 * recognised.
 */
package com.torrotix.jpackfp;

import java.util.Objects;

public enum ExeFingerprint {

    UNKNOWN(ExeFormat.UNKNOWN, OS.UNKNOWN,   CPU.UNKNOWN),
    
    PE_WINDOWS_X86(ExeFormat.PE, OS.WINDOWS, CPU.X86),
    PE_WINDOWS_X86_64(ExeFormat.PE, OS.WINDOWS, CPU.X86_64),
    
    ELF_LINUX_X86(ExeFormat.ELF, OS.LINUX, CPU.X86),
    ELF_LINUX_X86_64(ExeFormat.ELF, OS.LINUX, CPU.X86_64),
    ELF_LINUX_PPC(ExeFormat.ELF, OS.LINUX, CPU.PPC),
    ELF_LINUX_PPC64(ExeFormat.ELF, OS.LINUX, CPU.PPC64),
    ELF_LINUX_PPC64LE(ExeFormat.ELF, OS.LINUX, CPU.PPC64LE),
    ELF_LINUX_S390X(ExeFormat.ELF, OS.LINUX, CPU.S390X),
    ELF_LINUX_ARM(ExeFormat.ELF, OS.LINUX, CPU.ARM),
    ELF_LINUX_ARM64(ExeFormat.ELF, OS.LINUX, CPU.ARM64),
    
    MACHO_MACOS_X86_64(ExeFormat.MACHO, OS.MACOS, CPU.X86_64),
    MACHO_MACOS_ARM64(ExeFormat.MACHO, OS.MACOS, CPU.ARM64),
    
    ;
    
    private final ExeFormat format;
    private final OS os;
    private final CPU cpu;
    
    /**
     * Each component is checked for null as the enum class initialises, so a constant with a null
     * part fails at class load rather than later in a getter.
     */
    private ExeFingerprint(final ExeFormat format, final OS os, final CPU cpu) {
        this.format = format; Objects.requireNonNull(format);
        this.os = os; Objects.requireNonNull(os);
        this.cpu = cpu; Objects.requireNonNull(cpu);
    }

    /**
     * Returns true only when all three parts are something other than UNKNOWN. Of the constants
     * listed, only UNKNOWN itself returns false.
     */
    public boolean isKnown() {
        return this.format != ExeFormat.UNKNOWN && this.os != OS.UNKNOWN && this.cpu != CPU.UNKNOWN;
    }

    public ExeFormat getFormat() {
        return this.format;
    }

    public OS getOs() {
        return this.os;
    }

    public CPU getCpu() {
        return this.cpu;
    }

}
