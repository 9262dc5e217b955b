/*
 * Identifies an executable's format, OS and CPU by reading a few header fields, and returns an
 * ExeFingerprint constant. Each public call builds a fresh Impl around a BinaryReader. Impl
 * dispatches on the first byte to a PE, ELF or Mach-O parser. Each parser checks magic values
 * through the expect helpers, which throw a shared sentinel exception. fingerprint() turns that
 * sentinel, or an end of file, into UNKNOWN. The ELF path needs backward seeks, so when the reader
 * cannot seek backwards it first copies the stream into a temporary file, which is removed when
 * the ELF parse ends.
 */
package com.torrotix.jpackfp;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteOrder;
import java.nio.channels.SeekableByteChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

public class ExeFingerprinter {

    /**
     * A single shared instance, thrown by every expect overload on a mismatch. Impl.fingerprint()
     * recognises it by identity and returns UNKNOWN, while any other IOException is rethrown.
     */
    private static final IOException UNEXPECTED = new IOException();
    
    private static final byte PE_MAGIC0_B0 = 0x4d;
    private static final byte PE_MAGIC0_B1 = 0x5a;
    /**
     * File offset of a 32-bit little-endian value that gives the position of the PE_MAGIC1
     * signature.
     */
    private static final int PE_MAGIC1_POS_ADDR = 0x3c;
    private static final int PE_MAGIC1 = 0x4550;
    /**
     * Distance in bytes from the PE_MAGIC1 signature to the 16-bit machine field.
     */
    private static final short PE_MACHINE_MAGIC1_OFF = 4;
    private static final short PE_MACHINE_X86_64 = (short) 0x8664;
    private static final short PE_MACHINE_X86 = (short) 0x14c;
    
    private static final int ELF_WORD_SIZE = 4;
    private static final int ELF_HALF_SIZE = 2;
    private static final byte ELF_MAGIC_B0 = 0x7F;
    private static final byte ELF_MAGIC_B1 = 0x45; // E
    private static final byte ELF_MAGIC_B2 = 0x4C; // L
    private static final byte ELF_MAGIC_B3 = 0x46; // F
    private static final int ELF_BITNESS_ADDR = 4;
    private static final byte ELF_BITNESS_32 = 0x01;
    private static final byte ELF_BITNESS_64 = 0x02;
    private static final int ELF_ENDIANNESS_ADDR = 5;
    private static final byte ELF_ENDIANNESS_LITTLE = 0x01;
    private static final byte ELF_ENDIANNESS_BIG = 0x02;
    private static final int ELF_ABI_ADDR = 7;
    private static final byte ELF_ABI_SYSV = 0x00;
    private static final int ELF_TYPE_ADDR = 16;
    private static final short ELF_TYPE_REL = 0x01;
    private static final short ELF_TYPE_EXEC = 0x02;
    private static final short ELF_TYPE_DYN = 0x03;
    private static final int ELF_MACHINE_ADDR = 18;
    private static final short ELF_MACHINE_X86 = 3;
    private static final short ELF_MACHINE_PPC = 20;
    private static final short ELF_MACHINE_PPC64 = 21;
    private static final short ELF_MACHINE_S390X = 22;
    private static final short ELF_MACHINE_ARM = 40;
    private static final short ELF_MACHINE_X86_64 = 62;
    private static final short ELF_MACHINE_ARM64 = 183;
    private static final short ELF_SH_TYPE_NOTE = 7;
    /**
     * The trailing NUL is part of the compared name, so its length of 4 must equal the note's
     * namesz.
     */
    private static final byte[] ELF_GNU_NOTE = "GNU\0".getBytes(StandardCharsets.US_ASCII);
    private static final int ELF_GNU_ABI_TAG = 1;
    /**
     * A GNU ABI tag descriptor must be exactly 16 bytes, and only its first 4-byte word is used.
     */
    private static final int ELF_GNU_ABI_TAG_SIZE = 0x10;
    private static final int ELF_GNU_ABI_OS_LINUX = 0x00;
    
    private static final byte MO_64LE_MAGIC_B0 = (byte) 0xcf;
    private static final byte MO_64LE_MAGIC_B1 = (byte) 0xfa;
    private static final byte MO_64LE_MAGIC_B2 = (byte) 0xed;
    private static final byte MO_64LE_MAGIC_B3 = (byte) 0xfe;
    /**
     * The 64-bit ABI flag is OR'ed into the base CPU type, so X86_64 becomes 0x01000007 and ARM64
     * becomes 0x0100000C.
     */
    private static final int MO_CPU_ARCH_ABI64 = 0x01000000;
    private static final int MO_CPU_TYPE_X86 = 7;
    private static final int MO_CPU_TYPE_ARM = 12;
    private static final int MO_CPU_TYPE_X86_64 = MO_CPU_TYPE_X86 | MO_CPU_ARCH_ABI64;
    private static final int MO_CPU_TYPE_ARM64 = MO_CPU_TYPE_ARM | MO_CPU_ARCH_ABI64;
    private static final int MO_FILE_TYPE_EXECUTE = 2;
    
    
    /**
     * For an ELF input whose reader cannot seek backwards, Impl copies the rest of the stream into
     * a temporary file before parsing it.
     */
    public ExeFingerprint fingerprint(final InputStream in) throws IOException {
        return new ExeFingerprinter.Impl(in).fingerprint();
    }
    
    public ExeFingerprint fingerprint(final Path exe) throws IOException {
        // The channel is closed by try-with-resources as soon as the fingerprint has been computed
        // or an exception has left the method.
        try (final SeekableByteChannel ch = Files.newByteChannel(exe)) {
            return new ExeFingerprinter.Impl(ch).fingerprint();
        }
    }
    
    /**
     * Holds the parse state for one call. The reader field can be replaced partway through, by
     * useRandomAccess, so every parser reads it afresh rather than caching it.
     */
    class Impl {
        
        private BinaryReader reader;
        /**
         * Stays null unless useRandomAccess has copied the input. When set, ElfFormat.fingerprint
         * closes the reader and deletes this file.
         */
        private Path tempFile;
        
        Impl(final InputStream in) {
            this.reader = BinaryReader.forInputStream(in);
        }

        Impl(final SeekableByteChannel ch) {
            this.reader = BinaryReader.forSeekableByteChannel(ch);
        }
        
        ExeFingerprint fingerprint() throws IOException {
            try {
                // The first byte picks the parser. Each parser reads the remaining magic bytes
                // itself, starting at offset 1.
                final byte magic = reader.readInt8();
                switch (magic) {
                case PE_MAGIC0_B0:
                    return fingerprintPE();
                case ELF_MAGIC_B0:
                    return new ElfFormat().fingerprint();
                case MO_64LE_MAGIC_B0:
                    return fingerprintMachO();
                default:
                    return ExeFingerprint.UNKNOWN;
                }
            }
            catch (final EOFException e) {
                // A truncated input, even an empty one, counts as unrecognised rather than as an
                // error.
                return ExeFingerprint.UNKNOWN;
            }
            catch (final IOException e) {
                // The check is by identity, so only the shared sentinel is swallowed, and genuine
                // I/O failures reach the caller.
                if (e != UNEXPECTED) {
                    throw e;
                }
                return ExeFingerprint.UNKNOWN;
            }
        }
        
        private ExeFingerprint fingerprintPE() throws IOException {
            expect(this.reader.readInt8(), PE_MAGIC0_B1);

            this.reader.setPosition(PE_MAGIC1_POS_ADDR);
            // The pointer is read, and then a seek goes to the offset it gives. A pointer near the
            // end of the file leads to an EOFException, and so to UNKNOWN.
            final int magic1_pos = this.reader.readInt32LE();
            this.reader.setPosition(magic1_pos);
            expect(this.reader.readInt32LE(), PE_MAGIC1);

            this.reader.setPosition(magic1_pos + PE_MACHINE_MAGIC1_OFF);
            final short machine = this.reader.readInt16LE();
            // Only the two machine values for Intel are mapped. Any other PE machine, such as ARM,
            // gives UNKNOWN.
            switch (machine) {
            case PE_MACHINE_X86:
                return ExeFingerprint.PE_WINDOWS_X86;
            case PE_MACHINE_X86_64:
                return ExeFingerprint.PE_WINDOWS_X86_64;
            default:
                return ExeFingerprint.UNKNOWN;
            }
        }
        
        private class ElfFormat {
            
            /**
             * These fields are filled in by fingerpint0 in header order. readHalf, readWord and
             * readMachineWord switch on endianness and bitness, so those two must be set before
             * any multi-byte field is read.
             */
            private byte bitness;
            private byte endianness;
            private byte abi = -1;
            private short type;
            private short machine;
            private long shoff;
            private int shentsize;
            private short shnum;
            /**
             * Stays at -1 unless a matching GNU ABI tag note is found. isLinux then fails, and the
             * result is UNKNOWN.
             */
            private long gnuAbiOs = -1;
            
            ExeFingerprint fingerprint() throws IOException {
                // Cleanup runs whatever the parse outcome. The reader is closed only when it is
                // the temporary copy, and the nested finally deletes the file even if close
                // throws.
                try {
                    return fingerpint0();
                }
                finally {
                    try {
                        if (tempFile != null && reader != null) {
                            reader.close();
                        }
                    }
                    finally {
                        if (tempFile != null) {
                            Files.deleteIfExists(tempFile);
                        }
                    }
                }
            }
            
            private ExeFingerprint fingerpint0() throws IOException {
                expect(reader.readInt8(), ELF_MAGIC_B1);
                expect(reader.readInt8(), ELF_MAGIC_B2);
                expect(reader.readInt8(), ELF_MAGIC_B3);

                // Bytes 0 to 3 have already been consumed from the stream, so they are passed as
                // the prefix. That makes offsets in the temporary copy equal offsets in the
                // original file.
                useRandomAccess(ELF_MAGIC_B0, ELF_MAGIC_B1, ELF_MAGIC_B2, ELF_MAGIC_B3);
                
                reader.setPosition(ELF_BITNESS_ADDR);
                bitness = reader.readInt8();
                // The bytes widen to the int overload of expect, which accepts either of the two
                // bitness values.
                expect(bitness, ELF_BITNESS_32, ELF_BITNESS_64);
                
                reader.setPosition(ELF_ENDIANNESS_ADDR);
                endianness = reader.readInt8();
                expect(endianness, ELF_ENDIANNESS_LITTLE, ELF_ENDIANNESS_BIG);
                // expect has already limited endianness to the two handled values. The switch sets
                // the reader's byte order to match the header.
                switch (endianness) {
                case ELF_ENDIANNESS_LITTLE:
                    reader.setByteOrder(ByteOrder.LITTLE_ENDIAN);
                    break;
                case ELF_ENDIANNESS_BIG:
                    reader.setByteOrder(ByteOrder.BIG_ENDIAN);
                    break;
                default:
                    throw new RuntimeException("bad endianess");
                }
                
                reader.setPosition(ELF_ABI_ADDR);
                abi = reader.readInt8();
                expect(abi, ELF_ABI_SYSV);
                
                reader.setPosition(ELF_TYPE_ADDR);
                type = readHalf();
                // REL, EXEC and DYN types are all accepted, but type is not used again by
                // mapToFingerprint.
                expect(type, ELF_TYPE_REL, ELF_TYPE_EXEC, ELF_TYPE_DYN);
                
                reader.setPosition(ELF_MACHINE_ADDR);
                machine = readHalf();
                
                // file header:
                //   e_phoff
                //   e_shoff
                //   e_shentsize
                //   e_shnum
                //   e_shstrndx
                reader.setPosition(ELF_SHOFF_ADDR());
                // e_shoff sits at offset 32 for 32-bit files and at offset 40 for 64-bit files.
                shoff = readMachineWord();
                // A negative value can occur only in a 64-bit file with the top bit set, because
                // 32-bit values are masked to unsigned.
                if (shoff < 0) {
                    // we cannot handle > 2^63-1
                    return ExeFingerprint.UNKNOWN;
                }
                reader.setPosition(ELF_SHENTSIZE_ADDR());
                // The mask gives an unsigned value. It must equal the expected section-header
                // size, which is 40 bytes for 32-bit and 64 bytes for 64-bit.
                shentsize = readHalf() & 0xFFFF;
                if (shentsize != ELF_SHDR_SIZE()) {
                    // is another format perhaps?
                    return ExeFingerprint.UNKNOWN;
                }
                reader.setPosition(ELF_SHNUM_ADDR());
                // The count is read as a signed short, so counts of 0x8000 or more appear negative
                // and are rejected below.
                shnum = readHalf();
                if (shnum < 0) {
                    // a negative section count cannot be handled
                    return ExeFingerprint.UNKNOWN;
                }
                
                
                // With no section table, the scan is skipped and gnuAbiOs stays at -1, so the
                // mapping gives UNKNOWN.
                if (shoff > 0 && shnum > 0) {
                    
                    long currentShoff = shoff;
                    for (int i = 0; i < shnum; ++i) {
                        // sh_type follows the 4-byte sh_name field, so it sits at entry offset
                        // plus 4.
                        reader.setPosition(currentShoff + ELF_WORD_SIZE);
                        final int sectionType = readWord();

                        if (sectionType == ELF_SH_TYPE_NOTE) {
                            // look for the GNU ABI tag note
                            
                            reader.setPosition(currentShoff + ELF_SHDR_OFFSET_OFFSET());
                            // sh_offset is the file position of the section data. It is at entry
                            // offset plus 16 in 32-bit files and plus 24 in 64-bit files.
                            final long noteOffset = readMachineWord();
                            reader.setPosition(noteOffset);
                            // Only the first note at the start of each note section's data is
                            // examined. Its header holds three words: namesz, descsz and type.
                            final int namesz = readWord();
                            final int descsz = readWord();
                            final int noteType = readWord();
                            // The size and type checks come before the name bytes are read, so
                            // other notes are skipped without reading their contents.
                            if (namesz == ELF_GNU_NOTE.length) {
                                if (descsz == ELF_GNU_ABI_TAG_SIZE) {
                                    if (noteType == ELF_GNU_ABI_TAG) {
                                        reader.setPosition(noteOffset + ELF_NHDR_SIZE());
                                        final byte[] name = reader.readNInt8Fully(namesz);
                                        if (Arrays.equals(name, ELF_GNU_NOTE)) {
                                            // The descriptor follows the 12-byte header and the
                                            // name padded to 4 bytes. For namesz 4 that is
                                            // noteOffset plus 16.
                                            reader.setPosition(noteOffset + ELF_NHDR_SIZE() + align(namesz, ELF_WORD_SIZE));
                                            final byte[] desc = reader.readNInt8Fully(descsz);
                                            gnuAbiOs = extractGnuAbiOs(desc);
                                            // The scan stops at the first matching GNU ABI tag, so
                                            // any later note sections are not read.
                                            break;
                                        }
                                    }
                                }
                            }
                            
                        }
                            
                        // The step is the shentsize checked above, so each step lands on the next
                        // header.
                        currentShoff += shentsize;
                    }
                }
                
                return mapToFingerprint();
            }
            
            /**
             * readHalf, readWord and readXWord all read in the file's byte order as recorded in
             * endianness.
             */
            private short readHalf() throws IOException {
                switch (endianness) {
                case ELF_ENDIANNESS_LITTLE:
                    return reader.readInt16LE();
                case ELF_ENDIANNESS_BIG:
                    return reader.readInt16BE();
                default:
                    throw new RuntimeException("bad endianess");
                }
            }
            
            private int readWord() throws IOException {
                switch (endianness) {
                case ELF_ENDIANNESS_LITTLE:
                    return reader.readInt32LE();
                case ELF_ENDIANNESS_BIG:
                    return reader.readInt32BE();
                default:
                    throw new RuntimeException("bad endianess");
                }
            }
            
            private long readXWord() throws IOException {
                switch (endianness) {
                case ELF_ENDIANNESS_LITTLE:
                    return reader.readInt64LE();
                case ELF_ENDIANNESS_BIG:
                    return reader.readInt64BE();
                default:
                    throw new RuntimeException("bad endianess");
                }
            }
            
            /**
             * In 32-bit files the word is zero-extended, so 0xFFFFFFF0 becomes 4294967280 and not
             * a negative offset.
             */
            private long readMachineWord() throws IOException {
                switch (bitness) {
                case ELF_BITNESS_32:
                    return readWord() & 0xFFFFFFFFL;
                case ELF_BITNESS_64:
                    return readXWord();
                default:
                    throw new RuntimeException("bad bitness");
                }
            }
            
            /**
             * The OS value is the first 4 bytes of the descriptor, read in the file's byte order.
             */
            private int extractGnuAbiOs(byte[] desc) {
                // "The type is stored as an four byte unsigned integer. Like all ELF
                // data, it is stored using the endianness of the architecture."
                switch (endianness) {
                case ELF_ENDIANNESS_LITTLE:
                    return BinaryReader.constructInt32LE(desc, 0);
                case ELF_ENDIANNESS_BIG:
                    return BinaryReader.constructInt32BE(desc, 0);
                default:
                    throw new RuntimeException("bad endianess");
                }
            }
            
            /**
             * bitness is 1 or 2 here, so this gives 4 for 32-bit files and 8 for 64-bit files.
             */
            private int ELF_MACHINE_WORD_SIZE() {
                // sizeof(Elf32_Addr) should be 4 (ELF-32, aka ELF32_Word, "unsigned int 1 4 4")
                // sizeof(Elf64_Addr) should be 8 (ELF-64, aka ELF64_Addr, "unsigned long 2 8 8")
                return ELF_WORD_SIZE * bitness;
            }
            
            /**
             * 16 + 2 + 2 + 4 + word gives 28 for 32-bit files and 32 for 64-bit files.
             */
            private int ELF_PHOFF_ADDR() {
                //           type                     struct field name
                // ----------------------------------------------------
                // unsigned char  1 1 e_ident[EI_NIDENT]                     (ID -- magic 4-byte signature + 12 other bytes)
                // Elf32_Half     2 2 e_type                            (relocatable/executable/shared)
                // Elf32_Half     2 2 e_machine                         (target architecture)
                // Elf32_Word     4 4 e_version                         (ELF version number)
                // Elf32_Addr     4 4 e_entry                           (program entry location -- if executable)
                // Elf32_Off      4 4 e_phoff                           (program header offset from beginning of file)
                return 16 + ELF_HALF_SIZE + ELF_HALF_SIZE + ELF_WORD_SIZE + ELF_MACHINE_WORD_SIZE();
            }
            
            private int ELF_SHOFF_ADDR() {
                // Elf64_Off       8   8   e_shoff
                return ELF_PHOFF_ADDR() + ELF_MACHINE_WORD_SIZE();
            }
            
            /**
             * e_shoff's own size and 10 more bytes are added, giving 46 for 32-bit files and 58
             * for 64-bit files.
             */
            private int ELF_SHENTSIZE_ADDR() {
                // Elf32_Word      4   4   e_flags
                // Elf32_Half      2   2   e_ehsize
                // Elf32_Half      2   2   e_phentsize
                // Elf32_Half      2   2   e_phnum
                // Elf32_Half      2   2   e_shentsize
                return ELF_SHOFF_ADDR() + ELF_MACHINE_WORD_SIZE() + ELF_WORD_SIZE + ELF_HALF_SIZE + ELF_HALF_SIZE + ELF_HALF_SIZE;
            }
            
            /**
             * The result is 48 for 32-bit files and 60 for 64-bit files.
             */
            private int ELF_SHNUM_ADDR() {
                // Elf32_Half      2   2   e_shnum
                return ELF_SHENTSIZE_ADDR() + ELF_HALF_SIZE;
            }
            
            /**
             * 4 × 4 + 6 × word gives 40 for 32-bit files and 64 for 64-bit files.
             */
            private int ELF_SHDR_SIZE() {
                // Elf32_Word                4               sh_name
                // Elf32_Word                4               sh_type
                // Elf32_Word                4               sh_flags
                // Elf32_Addr                4               sh_addr
                // Elf32_Off                 4               sh_offset
                // Elf32_Word                4               sh_size
                // Elf32_Word                4               sh_link
                // Elf32_Word                4               sh_info
                // Elf32_Word                4               sh_addralign
                // Elf32_Word                4               sh_entsize
                return ELF_WORD_SIZE * 4 + ELF_MACHINE_WORD_SIZE() * 6;
            }
            
            /**
             * The result is 16 for 32-bit files and 24 for 64-bit files.
             */
            private long ELF_SHDR_OFFSET_OFFSET() {
                // Elf32_Word      4   4   sh_name
                // Elf32_Word      4   4   sh_type
                // Elf32_Word      4   4   sh_flags
                // Elf32 Addr      4   4   sh_addr
                // Elf32 Off       4   4   sh_offset
                return ELF_WORD_SIZE + ELF_WORD_SIZE + ELF_MACHINE_WORD_SIZE() + ELF_MACHINE_WORD_SIZE();
            }
            
            private long ELF_NHDR_SIZE() {
                // Elf32_Word      4   4   n_namesz
                // Elf32_Word      4   4   n_descsz
                // Elf32_Word      4   4   n_type
                // char            textAlign   n_name[0]
                // char            textAlign   n_desc[0]
                return 3 * ELF_WORD_SIZE;
            }
            
            /**
             * Rounds up to a multiple of a power of two: align(5, 4) = (5 + 3) & ~3 = 8, and
             * align(4, 4) stays 4.
             */
            private long align(long value, int align) {
                return (value + align - 1) & ~(align - 1);
            }
            
            /**
             * No two checks share the same bitness, endianness and machine, so at most one can
             * match, and the order only affects speed.
             */
            private ExeFingerprint mapToFingerprint() {
                if (isLinuxX86()) {
                    return ExeFingerprint.ELF_LINUX_X86;
                }
                if (isLinuxX86_64()) {
                    return ExeFingerprint.ELF_LINUX_X86_64;
                }
                if (isLinuxPPC()) {
                    return ExeFingerprint.ELF_LINUX_PPC;
                }
                if (isLinuxPPC64()) {
                    return ExeFingerprint.ELF_LINUX_PPC64;
                }
                if (isLinuxPPC64LE()) {
                    return ExeFingerprint.ELF_LINUX_PPC64LE;
                }
                if (isLinuxS390X()) {
                    return ExeFingerprint.ELF_LINUX_S390X;
                }
                if (isLinuxARM()) {
                    return ExeFingerprint.ELF_LINUX_ARM;
                }
                if (isLinuxARM64()) {
                    return ExeFingerprint.ELF_LINUX_ARM64;
                }
                return ExeFingerprint.UNKNOWN;
            }
            
            /**
             * A file counts as Linux only when both the System V ABI byte and a GNU ABI tag naming
             * Linux are present.
             */
            private boolean isLinux() {
                return abi == ELF_ABI_SYSV && gnuAbiOs == ELF_GNU_ABI_OS_LINUX;
            }
            
            private boolean isLinuxX86() {
                return isLinux() && bitness == ELF_BITNESS_32 && endianness == ELF_ENDIANNESS_LITTLE && machine == ELF_MACHINE_X86;
            }
            
            private boolean isLinuxX86_64() {
                return isLinux() && bitness == ELF_BITNESS_64 && endianness == ELF_ENDIANNESS_LITTLE && machine == ELF_MACHINE_X86_64;
            }
            
            /**
             * Differs from isLinuxPPC64 only in endianness, which is what separates the
             * little-endian PPC64 variant.
             */
            private boolean isLinuxPPC64LE() {
                return isLinux() && bitness == ELF_BITNESS_64 && endianness == ELF_ENDIANNESS_LITTLE && machine == ELF_MACHINE_PPC64;
            }
            
            private boolean isLinuxPPC64() {
                return isLinux() && bitness == ELF_BITNESS_64 && endianness == ELF_ENDIANNESS_BIG && machine == ELF_MACHINE_PPC64;
            }
            
            private boolean isLinuxPPC() {
                return isLinux() && bitness == ELF_BITNESS_32 && endianness == ELF_ENDIANNESS_BIG && machine == ELF_MACHINE_PPC;
            }
            
            private boolean isLinuxS390X() {
                return isLinux() && bitness == ELF_BITNESS_64 && endianness == ELF_ENDIANNESS_BIG && machine == ELF_MACHINE_S390X;
            }
            
            private boolean isLinuxARM() {
                return isLinux() && bitness == ELF_BITNESS_32 && endianness == ELF_ENDIANNESS_LITTLE && machine == ELF_MACHINE_ARM;
            }
            
            private boolean isLinuxARM64() {
                return isLinux() && bitness == ELF_BITNESS_64 && endianness == ELF_ENDIANNESS_LITTLE && machine == ELF_MACHINE_ARM64;
            }
        }
        
        /**
         * Only the 64-bit little-endian magic is matched. CPU type, subtype and file type follow
         * as little-endian words at offsets 4, 8 and 12.
         */
        private ExeFingerprint fingerprintMachO() throws IOException {
            expect(reader.readInt8(), MO_64LE_MAGIC_B1);
            expect(reader.readInt8(), MO_64LE_MAGIC_B2);
            expect(reader.readInt8(), MO_64LE_MAGIC_B3);

            int cpuType = reader.readInt32LE();
            // The subtype is read only to move past it to the file type.
            reader.readInt32LE(); // cpuSubtype
            int fileType = reader.readInt32LE();
            
            // Only executables are mapped. Other Mach-O file types, and other CPU types, give
            // UNKNOWN.
            if (fileType == MO_FILE_TYPE_EXECUTE) {
                if (cpuType == MO_CPU_TYPE_X86_64) {
                    return ExeFingerprint.MACHO_MACOS_X86_64;
                }
                if (cpuType == MO_CPU_TYPE_ARM64) {
                    return ExeFingerprint.MACHO_MACOS_ARM64;
                }
            }
            
            return ExeFingerprint.UNKNOWN;
        }
        
        /**
         * Each expect overload throws the shared sentinel on a mismatch, which ends the parse and
         * makes fingerprint() return UNKNOWN.
         */
        private void expect(final byte actual, final byte expect) throws IOException {
            if (actual != expect) {
                throw UNEXPECTED;
            }
        }
        
        private void expect(final int actual, final int expect) throws IOException {
            if (actual != expect) {
                throw UNEXPECTED;
            }
        }
        
        private void expect(final short actual, final short expect1, final short expect2, final short expect3) throws IOException {
            if (actual != expect1 && actual != expect2 && actual != expect3) {
                throw UNEXPECTED;
            }
        }
        
        /**
         * Also handles byte arguments, which widen to int.
         */
        private void expect(final int actual, final int expect1, final int expect2) throws IOException {
            if (actual != expect1 && actual != expect2) {
                throw UNEXPECTED;
            }
        }
        
        /**
         * Returns at once if the reader can already seek backwards. Otherwise it copies the prefix
         * and every remaining byte into a temporary file, then switches reader to a channel on
         * that file at the same position.
         */
        void useRandomAccess(byte... prefix) throws IOException {
            if (reader.isReverseSeekSupported()) {
                return;
            }
            // The remaining input is read in 4096-byte chunks until readNInt8 returns -1.
            final byte[] buf = new byte[4096];
            final Path tmp = Files.createTempFile("elf-", ".tmp");
            try {
                final long savedPos = reader.getPosition();
                try (final OutputStream out = Files.newOutputStream(tmp)) {
                    // The prefix is written first so that file offsets in the copy match the
                    // original.
                    out.write(prefix);
                    
                    int n;
                    while ((n = reader.readNInt8(buf)) != -1) {
                        out.write(buf, 0, n);
                    }
                }
                reader = BinaryReader.forSeekableByteChannel(Files.newByteChannel(tmp));
                // Restoring the saved position, 4 for ELF, lets the caller go on as if the reader
                // had not been replaced.
                reader.setPosition(savedPos);
                // tempFile is set only after the copy and the reader switch succeed. If anything
                // fails before that, the finally block deletes the partial file.
                tempFile = tmp;
            }
            finally {
                if (tempFile == null) {
                    Files.deleteIfExists(tmp);
                }
            }
        }
    }
}
