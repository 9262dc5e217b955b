/*
 * Holds an immutable Unix permission mode (setuid, setgid and sticky bits plus read, write and
 * execute for user, group and other) together with owner user and group names. The createFromText
 * and createFromOctal factories each turn their string into an int and pass it to
 * createFromNumeric. createFromNumeric calls the private constructor, which rejects modes outside
 * 0 to 4095 and trims the names. Text input is checked against MODE_PATTERN and then decoded one
 * character at a time by parseTextMode. getTextMode rebuilds the ls-style string from the bit
 * predicates, which delegate to ModeBits.
 */
package com.torrotix.commons.util.unix;

import com.torrotix.commons.util.Check;

import java.util.regex.Pattern;

/**
 * Provides Unix ugo (world) permissions.
 * <p>
 * Example:
 * 
 * <pre>
 * UnixPermissions p = UnixPermissions.createFromText(&quot;drwxr-xr-x&quot;, &quot;root&quot;, &quot;sys&quot;);
 * String octal = p.getOctalMode();
 * </pre>
 */
public final class UnixPermissions {

    /**
     * The first character (file type) may be anything; it is matched but never decoded into the
     * mode.
     */
    private static final String TYPE = ".";
    private static final String READ = "(?:-|r)";
    private static final String WRITE = "(?:-|w)";
    private static final String SEXEC = "(?:-|x|s|S)";
    private static final String TEXEC = "(?:-|x|t|T)";
    /**
     * Allows at most one trailing non-whitespace character after the nine permission characters;
     * parseTextMode never reads it.
     */
    private static final String EXATTR = "\\S?";
    private static final Pattern MODE_PATTERN =
        Pattern.compile(TYPE + READ + WRITE + SEXEC + READ + WRITE + SEXEC
            + READ + WRITE + TEXEC + EXATTR);

    public static UnixPermissions createFromNumeric(int mode, String user, String group) {
        return new UnixPermissions(mode, user, group);
    }

    /**
     * Parses <code>drwxr-xr-x</code> into <code>0755</code>.
     * <p>
     * Note: This does not parse symbolic modes, which can be used with
     * <code>chmod</code>, such as <code>u=rwx,go=rx</code>.
     *
     * @param mode The Unix text mode to parse.
     * @param user The Unix user.
     * @param group The Unix group.
     *
     * @see #createFromOctal(String, String, String)
     */
    public static UnixPermissions createFromText(String mode, String user, String group)
        throws ModeParseException {

        Check.nonNull(mode, "mode");
        // Trimming happens before matching, because the pattern must match the whole string and
        // would fail on surrounding spaces.
        return createFromNumeric(parseTextMode(mode.trim()), user, group);
    }

    /**
     * Parses an octal mode such as <code>0755</code>.
     * <p>
     * Note: This does not parse symbolic modes, which can be used with
     * <code>chmod</code>, such as <code>u=rwx,go=rx</code>.
     *
     * @param mode The mode to parse.
     * @param user The Unix user.
     * @param group The Unix group.
     *
     * @see #createFromText(String, String, String)
     */
    public static UnixPermissions createFromOctal(String mode, String user, String group)
        throws ModeParseException {

        Check.nonNull(mode, "mode");

        try {
            // Radix 8 accepts a leading sign, so "-1" parses and then fails in the constructor
            // with IllegalArgumentException rather than ModeParseException; "10000" gives 4096 and
            // fails the same way.
            int numericMode = Integer.parseInt(mode.trim(), 8);
            return createFromNumeric(numericMode, user, group);
        }
        catch (NumberFormatException e) {
            throw new ModeParseException("Invalid mode: " + mode, e);
        }
    }

    static String toOctal(int mode) {
        // Zero-pads to at least four octal digits, so 493 becomes "0755" and 8 becomes "0010".
        return String.format("%04o", mode);
    }

    static int parseTextMode(String modeStr) throws ModeParseException {
        // Full-string matching guarantees 10 or 11 characters, so the fixed indexes 1 to 9 below
        // are always in range.
        if (!MODE_PATTERN.matcher(modeStr).matches()) {
            throw new ModeParseException("Invalid mode: " + modeStr);
        }

        int mode = 0;
        char ur = modeStr.charAt(1);
        char uw = modeStr.charAt(2);
        char ux = modeStr.charAt(3);
        char gr = modeStr.charAt(4);
        char gw = modeStr.charAt(5);
        char gx = modeStr.charAt(6);
        char or = modeStr.charAt(7);
        char ow = modeStr.charAt(8);
        char ox = modeStr.charAt(9);

        // setuid, setgid, sticky
        mode = set(mode, 2048, ux == 'S' || ux == 's');
        mode = set(mode, 1024, gx == 'S' || gx == 's');
        mode = set(mode, 512, ox == 'T' || ox == 't');

        // Worked example: "drwxr-xr-x" sets 256+128+64 for user, 32+8 for group and 4+1 for other,
        // giving 493, octal 0755.
        mode = set(mode, 256, ur == 'r');
        mode = set(mode, 128, uw == 'w');
        mode = set(mode, 64, ux == 'x' || ux == 's');

        mode = set(mode, 32, gr == 'r');
        mode = set(mode, 16, gw == 'w');
        mode = set(mode, 8, gx == 'x' || gx == 's');

        mode = set(mode, 4, or == 'r');
        mode = set(mode, 2, ow == 'w');
        mode = set(mode, 1, ox == 'x' || ox == 't');

        return mode;
    }

    /**
     * Sets the bits when b is true and clears them otherwise, so every bit's value depends only on
     * its own character.
     */
    private static int set(int value, int bits, boolean b) {
        if (b) {
            return (value | bits);
        }
        return (value & ~bits);
    }

    private final int mode;
    private final String user;
    private final String group;

    private UnixPermissions(int mode, String user, String group) {
        // 4095 is octal 7777, the largest value that fits in twelve mode bits.
        if (mode < 0 || mode > 4095) {
            throw new IllegalArgumentException(String.format("Invalid mode %04o", mode));
        }
        this.mode = mode;
        // Null user or group names are passed to Check.nonNull before trim() is called on them.
        this.user = Check.nonNull(user, "user").trim();
        this.group = Check.nonNull(group, "group").trim();
    }

    @Override
    public String toString() {
        // Formats as text mode, a space, then "user:group", for example "-rwxr-xr-x root:sys".
        return getTextMode() + " " + getUser() + ":" + getGroup();
    }

    public int getMode() {
        return mode;
    }

    public String getOctalMode() {
        return toOctal(getMode());
    }

    public String getTextMode() {
        StringBuilder b = new StringBuilder();
        // The file-type character is not stored, so output always starts with '-' even when the
        // input began with 'd'.
        b.append('-');
        b.append(isUserReadable() ? 'r' : '-');
        b.append(isUserWritable() ? 'w' : '-');
        // The branch order mirrors parseTextMode, so parsing this output gives back the same
        // permission bits.
        if (isUserExecutable() && isSetUid()) {
            b.append('s');
        } else if (isUserExecutable()) {
            b.append('x');
        } else if (isSetUid()) {
            b.append('S');
        } else {
            b.append('-');
        }

        b.append(isGroupReadable() ? 'r' : '-');
        b.append(isGroupWritable() ? 'w' : '-');
        if (isGroupExecutable() && isSetGid()) {
            b.append('s');
        } else if (isGroupExecutable()) {
            b.append('x');
        } else if (isSetGid()) {
            b.append('S');
        } else {
            b.append('-');
        }

        b.append(isOtherReadable() ? 'r' : '-');
        b.append(isOtherWritable() ? 'w' : '-');
        if (isOtherExecutable() && isSticky()) {
            b.append('t');
        } else if (isOtherExecutable()) {
            b.append('x');
        } else if (isSticky()) {
            b.append('T');
        } else {
            b.append('-');
        }

        return b.toString();
    }

    /**
     * @return the user
     */
    public String getUser() {
        return user;
    }

    /**
     * @return the group
     */
    public String getGroup() {
        return group;
    }

    public boolean isSetUid() {
        return ModeBits.isSetUid(getMode());
    }

    public boolean isSetGid() {
        return ModeBits.isSetGid(getMode());
    }

    public boolean isSticky() {
        return ModeBits.isSticky(getMode());
    }

    public boolean isUserReadable() {
        return ModeBits.isUserReadable(getMode());
    }

    public boolean isUserWritable() {
        return ModeBits.isUserWritable(getMode());
    }

    public boolean isUserExecutable() {
        return ModeBits.isUserExecutable(getMode());
    }

    public boolean isGroupReadable() {
        return ModeBits.isGroupReadable(getMode());
    }

    public boolean isGroupWritable() {
        return ModeBits.isGroupWritable(getMode());
    }

    public boolean isGroupExecutable() {
        return ModeBits.isGroupExecutable(getMode());
    }

    public boolean isOtherReadable() {
        return ModeBits.isOtherReadable(getMode());
    }

    public boolean isOtherWritable() {
        return ModeBits.isOtherWritable(getMode());
    }

    public boolean isOtherExecutable() {
        return ModeBits.isOtherExecutable(getMode());
    }
}
