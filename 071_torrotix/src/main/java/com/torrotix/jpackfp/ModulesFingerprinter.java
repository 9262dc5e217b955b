/*
 * Finds the Java version of a runtime image by locating java.lang.Object's class file inside it
 * and reading that class header. fingerprint reads the fixed header in whichever byte order
 * matches the magic, then reads the whole index in that order. It looks up the resource through
 * Index, skips forwards to the resource past the index, and hands the stream to
 * ClassFingerprinter. Data that ends early or points outside the index gives UNKNOWN rather than
 * an exception.
 */
package com.torrotix.jpackfp;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * Tells the Java version of a "lib/modules" runtime image (Java 9 and later) from the class file
 * version of java.lang.Object inside it. The image is read forwards only: header, index, then the
 * resource. A file that is no image, an image of an unknown layout or a compressed resource gives
 * UNKNOWN.
 */
public class ModulesFingerprinter {

    private static final int IMAGE_MAGIC = 0xCAFEDADA;
    private static final int IMAGE_MAJOR_VERSION = 1;
    /** magic, version, flags, resource count, table length, locations size, strings size */
    private static final int HEADER_SIZE = 7 * 4;
    private static final int HASH_MULTIPLIER = 0x01000193;
    private static final String OBJECT_CLASS = "/java.base/java/lang/Object.class";

    /**
     * Attribute kinds double as indices into the array that Index.attributes returns, and
     * ATTRIBUTE_COUNT sizes that array and bounds the kinds accepted.
     */
    private static final int ATTRIBUTE_MODULE = 1;
    private static final int ATTRIBUTE_PARENT = 2;
    private static final int ATTRIBUTE_BASE = 3;
    private static final int ATTRIBUTE_EXTENSION = 4;
    private static final int ATTRIBUTE_OFFSET = 5;
    private static final int ATTRIBUTE_COMPRESSED = 6;
    private static final int ATTRIBUTE_COUNT = 8;

    private final ClassFingerprinter classFingerprinter = new ClassFingerprinter();

    public JavaVersion fingerprint(InputStream in) throws IOException {
        BinaryReader reader = BinaryReader.forInputStream(in);
        try {
            // Tried little-endian first and, if the magic does not match, big-endian; the order
            // that matches is kept for every later header field and for the index.
            ByteBuffer header = ByteBuffer.wrap(reader.readNInt8Fully(HEADER_SIZE)).order(ByteOrder.LITTLE_ENDIAN);
            if (header.getInt(0) != IMAGE_MAGIC) {
                header.order(ByteOrder.BIG_ENDIAN);
                if (header.getInt(0) != IMAGE_MAGIC) {
                    return JavaVersion.UNKNOWN;
                }
            }
            int tableLength = header.getInt(16);
            int locationsSize = header.getInt(20);
            int stringsSize = header.getInt(24);
            // Computed in long so large fields cannot overflow. With tableLength 10, locationsSize
            // 100 and stringsSize 50 it is 28 + 80 + 100 + 50 = 258, of which 230 bytes follow the
            // header.
            long indexSize = HEADER_SIZE + 8L * tableLength + locationsSize + stringsSize;
            // The major version is the high 16 bits of the version field. A positive tableLength
            // is needed because find reduces hashes modulo it, and the int cast below relies on
            // the size limit.
            if (header.getInt(4) >>> 16 != IMAGE_MAJOR_VERSION || tableLength <= 0 || locationsSize < 0
                    || stringsSize < 0 || indexSize > Integer.MAX_VALUE) {
                return JavaVersion.UNKNOWN;
            }
            Index index = new Index(ByteBuffer.wrap(reader.readNInt8Fully((int) indexSize - HEADER_SIZE))
                    .order(header.order()), tableLength, locationsSize);
            long[] location = index.find(OBJECT_CLASS);
            if (location == null || location[ATTRIBUTE_COMPRESSED] != 0) {
                return JavaVersion.UNKNOWN;
            }
            // Resource offsets count from the end of the index, which is where the reader now
            // sits, so the skip goes forwards; ClassFingerprinter then reads from the same
            // underlying stream.
            reader.setPosition(indexSize + location[ATTRIBUTE_OFFSET]);
            return classFingerprinter.fingerprint(in);
        }
        catch (EOFException | IndexOutOfBoundsException e) {
            return JavaVersion.UNKNOWN;
        }
    }

    /**
     * The image index: a redirect table and an offsets table of tableLength entries each, the
     * location attributes and the strings they point to.
     */
    private static class Index {

        private final ByteBuffer data;
        private final int tableLength;
        private final int locationsStart;
        private final int stringsStart;

        /**
         * Offsets in data start just after the header: redirects at 0, location offsets at 4 *
         * tableLength, locations at 8 * tableLength, and strings locationsSize bytes later.
         */
        Index(ByteBuffer data, int tableLength, int locationsSize) {
            this.data = data;
            this.tableLength = tableLength;
            this.locationsStart = 8 * tableLength;
            this.stringsStart = locationsStart + locationsSize;
        }

        /**
         * @return the attributes of the resource, or null if the image does not hold it
         */
        long[] find(String name) {
            // The first hash picks a redirect. A negative value stores the slot directly as
            // -redirect - 1, so -3 gives slot 2. A positive value seeds a second hash, and 0 means
            // no resource hashes there.
            int redirect = data.getInt(4 * (hash(name, HASH_MULTIPLIER) % tableLength));
            int slot;
            if (redirect < 0) {
                slot = -redirect - 1;
            }
            else if (redirect > 0) {
                slot = hash(name, redirect) % tableLength;
            }
            else {
                return null;
            }
            if (slot >= tableLength) {
                return null;
            }
            long[] attributes = attributes(locationsStart + data.getInt(4 * tableLength + 4 * slot));
            // Different names can share a slot, so the stored full name is compared before the
            // attributes are returned.
            return name.equals(fullName(attributes)) ? attributes : null;
        }

        /**
         * Each attribute is a byte (kind << 3 | length - 1) and a big-endian value of that
         * length; a kind of 0 ends the list.
         */
        private long[] attributes(int pos) {
            long[] attributes = new long[ATTRIBUTE_COUNT];
            // Parsing also stops at the end of the locations area, even without a terminating
            // kind.
            while (pos >= locationsStart && pos < stringsStart) {
                int head = data.get(pos++) & 0xFF;
                int kind = head >>> 3;
                if (kind == 0 || kind >= ATTRIBUTE_COUNT) {
                    break;
                }
                long value = 0;
                // Reads (head & 7) + 1 bytes, so head 0x29 gives kind 5 (offset) with a 2-byte
                // value; kinds not present stay 0.
                for (int i = 0; i <= (head & 0x7); i++) {
                    value = (value << 8) | (data.get(pos++) & 0xFF);
                }
                attributes[kind] = value;
            }
            return attributes;
        }

        /**
         * Module java.base, parent java/lang, base Object and extension class rebuild
         * /java.base/java/lang/Object.class; empty parts add no separators.
         */
        private String fullName(long[] attributes) {
            StringBuilder name = new StringBuilder();
            String module = string(attributes[ATTRIBUTE_MODULE]);
            String parent = string(attributes[ATTRIBUTE_PARENT]);
            String extension = string(attributes[ATTRIBUTE_EXTENSION]);
            if (!module.isEmpty()) {
                name.append('/').append(module).append('/');
            }
            if (!parent.isEmpty()) {
                name.append(parent).append('/');
            }
            name.append(string(attributes[ATTRIBUTE_BASE]));
            if (!extension.isEmpty()) {
                name.append('.').append(extension);
            }
            return name.toString();
        }

        /**
         * Reads a zero-terminated UTF-8 string at an offset within the strings area; an offset at
         * or past the data's end gives an empty string because the scan never starts.
         */
        private String string(long offset) {
            int start = (int) (stringsStart + offset);
            int end = start;
            while (end >= stringsStart && end < data.limit() && data.get(end) != 0) {
                end++;
            }
            byte[] bytes = new byte[Math.max(0, end - start)];
            for (int i = 0; i < bytes.length; i++) {
                bytes[i] = data.get(start + i);
            }
            return new String(bytes, StandardCharsets.UTF_8);
        }

        private static int hash(String s, int seed) {
            for (byte b : s.getBytes(StandardCharsets.UTF_8)) {
                seed = (seed * HASH_MULTIPLIER) ^ (b & 0xFF);
            }
            // Clearing the sign bit keeps the hash non-negative, so % tableLength always gives a
            // valid index.
            return seed & 0x7FFFFFFF;
        }
    }
}
