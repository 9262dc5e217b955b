package com.torrotix.commons.util.unix;

import com.torrotix.commons.util.Check;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.commons.util.environment.Environment;
import com.torrotix.commons.util.processes.Processes;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * Common UNIX utility operations.
 */
@SuppressWarnings("javadoc")
public class Unix {
    /** log4j Logger. */
    private static final Logger log = Logger.getLogger(Unix.class);

    /**
     * Characters that require a value to be quoted for display in sh.
     */
    private static final Collection<String> specialChars;

    static {
        // The LinkedHashSet drops duplicates and keeps the order in which the characters were
        // added.
        Set<String> chars = new LinkedHashSet<String>();
        Collections.addAll(chars, "|&;()<> \t\n".split(""));
        Collections.addAll(chars, "{}".split(""));
        Collections.addAll(chars, "'\"\\".split(""));
        Collections.addAll(chars, "$[]*!".split(""));
        Collections.addAll(chars, "`".split(""));
        // split("") can yield an empty element. It must be removed because every string contains
        // "", which would make every value look as if it needs quotes.
        chars.remove("");

        specialChars = Collections.unmodifiableCollection(chars);
    }

    /**
     * Null needs no quotes, so addDisplayQuotes returns null unchanged. An empty string does need
     * them, so it still shows up as an argument ('').
     */
    private static boolean requiresDisplayQuotes(String value) {
        if (value == null) {
            return false;
        }
        if ("".equals(value)) {
            return true;
        }
        for (String special : specialChars) {
            if (value.contains(special)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds added quotes around a string.
     *
     * @param string to quote
     * @return same string if no quotes are needed otherwise a quoted string
     */
    public static String addDisplayQuotes(String string) {
        return requiresDisplayQuotes(string) ? escapeSh(string) : string;
    }

    /**
     * Escape a string for use in the sh command line.
     * @param string to escape
     * @return escaped string
     */
    public static String escapeSh(String string) {
        String result = null;
        if (string != null) {
            // Each single quote closes the quoting, adds an escaped quote and reopens it. For
            // example, it's becomes 'it'\''s'.
            result = string.replace("'", "'\\''");
            result = "'" + result + "'";
        }
        return result;
    }

    public enum LinkType {
        SYMBOLIC,
        HARD,
    }

    public enum UnameOption {
        ALL {
            @Override
            String option() { return "-a"; }
        },
        MACHINE {
            @Override
            String option() { return "-m"; }
        },
        NODE {
            @Override
            String option() { return "-n"; }
        },
        RELEASE {
            @Override
            String option() { return "-r"; }
        },
        SYSTEM {
            @Override
            String option() { return "-s"; }
        },
        VERSION {
            @Override
            String option() { return "-v"; }
        },
        ;

        abstract String option();
    }

    /**
     * These system property names override the default path of each utility below.
     */
    static final String LS_KEY = "com.torrotix.process.unix.ls";
    static final String UNAME_KEY = "com.torrotix.process.unix.uname";
    static final String LN_KEY = "com.torrotix.process.unix.ln";
    static final String ENV_KEY = "com.torrotix.process.unix.env";
    static final String RM_KEY = "com.torrotix.process.unix.rm";
    static final String TEST_KEY = "com.torrotix.process.unix.test";
    static final String SU_KEY = "com.torrotix.process.unix.su";
    static final String SUDO_KEY = "com.torrotix.process.unix.sudo";
    static final String SH_KEY = "com.torrotix.process.unix.sh";
    static final String CHOWN_KEY = "com.torrotix.process.unix.chown";
    static final String CHMOD_KEY = "com.torrotix.process.unix.chmod";
    static final String CHGRP_KEY = "com.torrotix.process.unix.chgrp";
    static final String SYSTEM_TEMP_KEY = "com.torrotix.process.unix.systemTemp";

    private static final Pattern LS_LINE_PATTERN;
    private static final int MODE;
    private static final int OWNER;
    private static final int GROUP;
    private static final int NAME;

    static {
        // Fields follow ls -l: mode, link count, owner, group, size, a date of exactly three
        // tokens, then name. Example: "-rw-r--r-- 1 root wheel 42 Jan 1 12:00 f" gives mode
        // "-rw-r--r--", owner "root", group "wheel" and name "f". Only mode, owner, group and name
        // are captured.
        String mode = "^(\\S+)";
        String links = "\\d+";
        String owner = "(\\S+)";
        String group = "(\\S+)";
        String size = "\\d+";
        String date = "\\S+\\s+\\S+\\s+\\S+";
        String name = "(.+)";

        String ws = "\\s+";

        // These indices must match the order of the capturing groups in the pattern below.
        MODE = 1;
        OWNER = 2;
        GROUP = 3;
        NAME = 4;

        // DOTALL lets the name group take newlines, so a trailing newline in the output still
        // allows matches() to succeed on the whole string.
        LS_LINE_PATTERN = Pattern.compile(mode + ws + links + ws + owner + ws
                + group + ws + size + ws + date + ws + name,
                Pattern.DOTALL);
    }

    interface LsLineHandler<T> {
        /**
         * @param m matched ls output line
         * @return anything
         * @throws IOException
         */
        T handle(Matcher m) throws IOException;
    }

    /**
     * Must equal the number of capturing groups in LS_LINE_PATTERN. Otherwise every ls parse fails
     * with an IOException.
     */
    private static final int LS_GROUP_COUNT = 4;

    /**
     * The system property wins when set. Otherwise the default is true only when the path
     * separator is ':' and the file separator is '/'. The value is read once, when the instance is
     * created.
     */
    private final boolean isUnix = Boolean
            .valueOf(System.getProperty("com.torrotix.process.unix.isUnix",
                    Boolean.toString(File.pathSeparatorChar == ':'
                            && File.separatorChar == '/'))).booleanValue();

    /**
     * The processes manager.
     */
    private final Processes processes;

    /**
     * The environment.
     */
    private final Environment environment;

    /**
     * The full path to the system temp directory.
     */
    private final PathSupplier systemTempPath = new PathSupplier() {
        @Override
        protected String initialValue() {
            // Yields null when the directory does not exist. systemTempPath() passes that null on
            // instead of throwing.
            return locateDirectory(System.getProperty(
                    SYSTEM_TEMP_KEY, "/tmp"));
        }
    };

    /**
     * The full path to the chmod utility.
     */
    private final PathSupplier chmodPath = new PathSupplier() {
        @Override
        protected String initialValue() {
            if (log.isDebugEnabled()) {
                log.debug("chmodPath is undefined; setting value");
            }
            // The property or the default path is used if it names a file. Otherwise PATH is
            // searched for the last path component only. For example, a missing /opt/x/chmod leads
            // to a search for "chmod". The same rule applies to every utility below.
            return locateCommand(System.getProperty(CHMOD_KEY, "/bin/chmod"));
        }
    };

    /**
     * The full path to the chown utility.
     */
    private final PathSupplier chownPath = new PathSupplier() {
        @Override
        protected String initialValue() {
            if (log.isDebugEnabled()) {
                log.debug("chownPath is undefined; setting value");
            }
            return locateCommand(System.getProperty(CHOWN_KEY, "/bin/chown"));
        }
    };

    /**
     * The full path to the chgrp utility.
     */
    private final PathSupplier chgrpPath = new PathSupplier() {
        @Override
        protected String initialValue() {
            if (log.isDebugEnabled()) {
                log.debug("chgrpPath is undefined; setting value");
            }
            return locateCommand(System.getProperty(CHGRP_KEY, "/bin/chgrp"));
        }
    };

    /**
     * The full path to the sh utility.
     */
    private final PathSupplier shPath = new PathSupplier() {
        @Override
        protected String initialValue() {
            if (log.isDebugEnabled()) {
                log.debug("shPath is undefined; setting value");
            }
            return locateCommand(System.getProperty(SH_KEY, "/bin/sh"));
        }
    };

    /**
     * The full path to the su utility.
     */
    private final PathSupplier suPath = new PathSupplier() {
        @Override
        protected String initialValue() {
            if (log.isDebugEnabled()) {
                log.debug("suPath is undefined; setting value");
            }
            return locateCommand(System.getProperty(SU_KEY, "/bin/su"));
        }
    };

    /**
     * The full path to the sudo utility.
     */
    private final PathSupplier sudoPath = new PathSupplier() {
        @Override
        protected String initialValue() {
            if (log.isDebugEnabled()) {
                log.debug("sudoPath is undefined; setting value");
            }
            return locateCommand(System.getProperty(SUDO_KEY, "/bin/sudo"));
        }
    };

    /**
     * The full path to the test utility.
     */
    private final PathSupplier testPath = new PathSupplier() {
        @Override
        protected String initialValue() {
            if (log.isDebugEnabled()) {
                log.debug("testPath is undefined; setting value");
            }
            return locateCommand(System.getProperty(TEST_KEY, "/usr/bin/test"));
        }
    };

    /**
     * The full path to the rm utility.
     */
    private final PathSupplier rmPath = new PathSupplier() {
        @Override
        protected String initialValue() {
            if (log.isDebugEnabled()) {
                log.debug("rmPath is undefined; setting value");
            }
            return locateCommand(System.getProperty(RM_KEY, "/bin/rm"));
        }
    };

    /**
     * The full path to the env utility.
     */
    private final PathSupplier envPath = new PathSupplier() {
        @Override
        protected String initialValue() {
            if (log.isDebugEnabled()) {
                log.debug("envPath is undefined; setting value");
            }
            return locateCommand(System.getProperty(ENV_KEY, "/usr/bin/env"));
        }
    };

    /**
     * The full path to the ln utility.
     */
    private final PathSupplier lnPath = new PathSupplier() {
        @Override
        protected String initialValue() {
            if (log.isDebugEnabled()) {
                log.debug("lnPath is undefined; setting value");
            }
            return locateCommand(System.getProperty(LN_KEY, "/bin/ln"));
        }
    };

    /**
     * The full path to the ls utility.
     */
    private final PathSupplier lsPath = new PathSupplier() {
        @Override
        protected String initialValue() {
            if (log.isDebugEnabled()) {
                log.debug("lsPath is undefined; setting value");
            }
            return locateCommand(System.getProperty(LS_KEY, "/bin/ls"));
        }
    };

    /**
     * The full path to the uname utility.
     */
    private final PathSupplier unamePath = new PathSupplier() {
        @Override
        protected String initialValue() {
            if (log.isDebugEnabled()) {
                log.debug("unamePath is undefined; setting value");
            }
            return locateCommand(System.getProperty(UNAME_KEY, "/bin/uname"));
        }
    };

    /**
     * Constructor using the global {@link Environment} object and a new
     * {@link Processes} instance.
     */
    public Unix() {
        this(new Processes(), Environment.getGlobalInstance());
    }

    /**
     * Constructor.
     * @param processes {@link Processes} instance
     * @param environment {@link Environment} object
     */
    Unix(Processes processes, Environment environment) {
        this.processes = Check.nonNull(processes, "processes");
        this.environment = Check.nonNull(environment, "environment");
    }

    /**
     * Indicates that this instance is running on a UNIX platform.
     * @return
     *      {@code true} if running on a UNIX platform or when the system
     *      property {@code com.torrotix.process.unix.isUnix} is
     *      {@code true}; otherwise, {@code false}.
     */
    public boolean isUnix() {
        return isUnix;
    }

    /**
     * Returns the system temp directory path.
     * @return The full path to the system temp directory
     */
    public String systemTempPath() {
        // May return null, unlike the utility accessors below.
        return systemTempPath.get();
    }

    /**
     * Returns the chmod path.
     * @return The full path to the chmod utility
     * @throws UnixCommandUnavailableException On chmod missing
     */
    public String chmodPath() throws UnixCommandUnavailableException {
        // A utility that cannot be found surfaces only here, when a command that needs it is being
        // built, not when Unix is constructed.
        String result = chmodPath.get();
        if (result == null) {
            throw new UnixCommandUnavailableException(
                    "'" + "chmod" + "' is unavailable");
        }
        return result;
    }

    /**
     * Returns the chown path.
     * @return The full path to the chown utility
     * @throws UnixCommandUnavailableException On chown missing
     */
    public String chownPath() throws UnixCommandUnavailableException {
        String result = chownPath.get();
        if (result == null) {
            throw new UnixCommandUnavailableException(
                    "'" + "chown" + "' is unavailable");
        }
        return result;
    }

    /**
     * Returns the chgrp path.
     * @return The full path to the chgrp utility
     * @throws UnixCommandUnavailableException On chgrp missing
     */
    public String chgrpPath() throws UnixCommandUnavailableException {
        String result = chgrpPath.get();
        if (result == null) {
            throw new UnixCommandUnavailableException(
                    "'" + "chgrp" + "' is unavailable");
        }
        return result;
    }

    /**
     * Returns the sh path.
     * @return The full path to the sh utility
     * @throws UnixCommandUnavailableException On sh missing
     */
    public String shPath() throws UnixCommandUnavailableException {
        String result = shPath.get();
        if (result == null) {
            throw new UnixCommandUnavailableException(
                    "'" + "sh" + "' is unavailable");
        }
        return result;
    }

    /**
     * Returns the su path.
     * @return The full path to the su utility
     * @throws UnixCommandUnavailableException On su missing
     */
    public String suPath() throws UnixCommandUnavailableException {
        String result = suPath.get();
        if (result == null) {
            throw new UnixCommandUnavailableException(
                    "'" + "su" + "' is unavailable");
        }
        return result;
    }

    /**
     * Returns the sudo path.
     * @return The full path to the sudo utility
     * @throws UnixCommandUnavailableException On sudo missing
     */
    public String sudoPath() throws UnixCommandUnavailableException {
        String result = sudoPath.get();
        if (result == null) {
            throw new UnixCommandUnavailableException(
                    "'" + "sudo" + "' is unavailable");
        }
        return result;
    }

    /**
     * Returns the test path.
     * @return The full path to the test utility
     * @throws UnixCommandUnavailableException On test missing
     */
    public String testPath() throws UnixCommandUnavailableException {
        String result = testPath.get();
        if (result == null) {
            throw new UnixCommandUnavailableException(
                    "'" + "test" + "' is unavailable");
        }
        return result;
    }

    /**
     * Returns the rm path.
     * @return The full path to the rm utility
     * @throws UnixCommandUnavailableException On rm missing
     */
    public String rmPath() throws UnixCommandUnavailableException {
        String result = rmPath.get();
        if (result == null) {
            throw new UnixCommandUnavailableException(
                    "'" + "rm" + "' is unavailable");
        }
        return result;
    }

    /**
     * Returns the env path.
     * @return The full path to the env utility
     * @throws UnixCommandUnavailableException On env missing
     */
    public String envPath() throws UnixCommandUnavailableException {
        String result = envPath.get();
        if (result == null) {
            throw new UnixCommandUnavailableException(
                    "'" + "env" + "' is unavailable");
        }
        return result;
    }

    /**
     * Returns the ln path.
     * @return The full path to the ln utility
     * @throws UnixCommandUnavailableException On ln missing
     */
    public String lnPath() throws UnixCommandUnavailableException {
        String result = lnPath.get();
        if (result == null) {
            throw new UnixCommandUnavailableException(
                    "'" + "ln" + "' is unavailable");
        }
        return result;
    }

    /**
     * Returns the ls path.
     * @return The full path to the ls utility
     * @throws UnixCommandUnavailableException On ls missing
     */
    public String lsPath() throws UnixCommandUnavailableException {
        String result = lsPath.get();
        if (result == null) {
            throw new UnixCommandUnavailableException(
                    "'" + "ls" + "' is unavailable");
        }
        return result;
    }

    /**
     * Returns the uname path.
     * @return The full path to the uname utility
     * @throws UnixCommandUnavailableException On uname missing
     */
    public String unamePath() throws UnixCommandUnavailableException {
        String result = unamePath.get();
        if (result == null) {
            throw new UnixCommandUnavailableException(
                    "'" + "uname" + "' is unavailable");
        }
        return result;
    }

    /**
     * Parses ls output to obtain the UNIX permissions pertaining to a path.
     * @param path a path
     * @return Unix permissions for the path. Note that if the path is a
     *     symbolic link, this method returns the permissions associated
     *     with the symbolic link and not those of the link target.
     * @throws IOException
     */
    public UnixPermissions getPermissions(File path) throws IOException {
        // ls -l -d lists the entry itself, not a directory's contents. A symbolic link is not
        // followed.
        return ls(path, new LsLineHandler<UnixPermissions>() {
            @Override
            public UnixPermissions handle(Matcher matcher) throws IOException {
                String mode = matcher.group(MODE);
                String owner = matcher.group(OWNER);
                String group = matcher.group(GROUP);
                return UnixPermissions.createFromText(mode, owner, group);
            }
        });
    }

    /**
     * Parses ls output to read a symbolic link target.
     * @param path a path
     * @return Link target or {@code null} if the path is not an symbolic link.
     * @throws IOException
     */
    public String readlink(final File path) throws IOException {
        return ls(path, new LsLineHandler<String>() {
            public String handle(Matcher m) {
                String result = null;
                String mode = m.group(MODE);
                String name = m.group(NAME);
                // A mode starting with 'l' marks a symbolic link, whose name field reads "link ->
                // target". For any other type the result is null.
                if (mode.charAt(0) == 'l') {
                    String[] fields = name.split(Pattern.quote(" -> "));
                    // trim() removes the newline that the name group can carry from the end of the
                    // ls output.
                    result = fields[1].trim();
                }
                return result;
            }
        });
    }

    /**
     * Creates a link, soft or hard.
     * @param type The link type being created
     * @param target The target path
     * @param linkName The link name
     * @throws IOException If an I/O error occurs
     */
    public void ln(LinkType type, final String target, final String linkName)
            throws IOException {
        Check.nonNull(type, "type");
        Check.nonNull(target, "target");
        Check.nonNull(linkName, "linkName");

        // The argument order is ln [-s] target linkName, and the -s flag is added only for
        // SYMBOLIC.
        Command<Void> command =
                new Command<Void>(Command.OutputMode.DISCARD, processes, environment) {
            @Override
            protected void buildCommand(List<String> command)
                    throws IOException {
                command.add(lnPath());
                if (type == LinkType.SYMBOLIC) {
                    command.add("-s");
                }
                command.add(target);
                command.add(linkName);
            }
        };

        command.execute();
    }

    /**
     * Creates a symbolic link.
     * @param link link path
     * @param target link target
     * @throws IOException If an I/O error occurs
     */
    public void mksymlink(File link, String target) throws IOException {
        Check.nonNull(target, "target");
        Check.nonNull(link, "linkPath");
        // The target is passed as given, so a relative symlink target stays relative. Only the
        // link path is made absolute.
        ln(LinkType.SYMBOLIC, target, link.getAbsolutePath());
    }

    /**
     * Creates a hard link.
     * @param link link path
     * @param target link target
     * @throws IOException If an I/O error occurs
     */
    public void mkhardlink(File link, File target) throws IOException {
        Check.nonNull(target, "target");
        Check.nonNull(link, "linkPath");
        // Both paths are made absolute because a hard link needs an existing file.
        ln(LinkType.HARD, target.getAbsolutePath(), link.getAbsolutePath());
    }

    /**
     * Invokes chown with the supplied options for a single file or directory.
     * If the process executes and has an exit value of zero then this method
     * returns, otherwise, an IOException will be thrown.
     * Note: the group option is optional, but the user must be specified.
     * @param file
     * @param user
     * @param group may be null
     * @throws IOException if the process has a non-zero exit value
     */
    public void chown(File file, String user, String group) throws IOException {
        chown(file, user, group, false);
    }

    /**
     * Invokes chown with the supplied options for a single file or directory.
     * If the process executes and has an exit value of zero then this method
     * returns, otherwise, an IOException will be thrown.
     * @param file
     * @param user
     * @throws IOException if the process has a non-zero exit value
     */
    public void chown(File file, String user) throws IOException {
        chown(file, user, null, false);
    }

    public void chown(final File file, final String user, final String group,
            final boolean recursive) throws IOException {
        Check.nonNull(file, "file");
        Check.nonNull(user, "user");

        final String path = file.getAbsolutePath();

        // The existence check happens before any process starts. File.exists() follows symbolic
        // links, so a dangling link is reported as not found.
        if (!file.exists()) {
            throw new FileNotFoundException(path);
        }

        Command<Void> command =
                new Command<Void>(Command.OutputMode.DISCARD, processes, environment) {

            @Override
            protected void buildCommand(List<String> command)
                    throws IOException {

                command.add(chownPath());

                if (recursive) {
                    command.add("-R");
                }

                // With a group the argument is "user:group", for example "u:g". With a null group
                // it is just "user".
                command.add(user + (group == null ? "" : ":" + group));
                command.add(path);
            }
        };

        command.execute();
    }

    /**
     * Chmod utility.
     * @param file
     * @param mode as an octal number.
     * @throws IOException if the process has a non-zero exit value
     * @throws IllegalArgumentException if mode > 7777 or if mode < 0
     */
    public void chmod(File file, int mode) throws IOException {
        chmod(file, mode, false);
    }

    /**
     * Chmod utility.
     * @param file
     * @param symbolicMode in symbolic mode
     * @throws IOException if the process has a non-zero exit value
     */
    public void chmod(File file, String symbolicMode) throws IOException {
        chmod(file, symbolicMode, false);
    }

    /**
     * Chmod utility.
     * @param file
     * @param mode as an octal number.
     * @param recursive causes all files and subdirectories of the file to have
     *        the same permissions as the file.
     * @throws IOException if the process has a non-zero exit value
     * @throws IllegalArgumentException if mode > 7777 or if mode < 0
     */
    public void chmod(File file, final int mode, final boolean recursive)
            throws IOException {
        Check.nonNull(file, "file");

        // The bounds are checked on the int value as given, before toOctal formats it.
        if ((mode < 0) || (mode > 7777)) {
            throw new IllegalArgumentException("invalid mode");
        }

        final String path = file.getAbsolutePath();

        if (!file.exists()) {
            throw new FileNotFoundException(path);
        }

        Command<Void> command =
                new Command<Void>(Command.OutputMode.DISCARD, processes, environment) {
            @Override
            protected void buildCommand(List<String> command) throws IOException {
                command.add(chmodPath());

                if (recursive) {
                    command.add("-R");
                }

                command.add(UnixPermissions.toOctal(mode));
                command.add(path);
            }
        };

        command.execute();
    }

    /**
     * Chmod utility.
     * @param file
     * @param recursive causes all files and subdirectories of the file to have
     *        the same permissions as the file.
     * @param symbolicMode mode in symbolic mode
     * @throws IOException if the process has a non-zero exit value
     */
    public void chmod(File file, final String symbolicMode,
            final boolean recursive) throws IOException {
        Check.nonNull(file, "file");

        final String path = file.getAbsolutePath();

        if (!file.exists()) {
            throw new FileNotFoundException(path);
        }

        Command<Void> command =
                new Command<Void>(Command.OutputMode.DISCARD, processes, environment) {
            @Override
            protected void buildCommand(List<String> command) throws IOException {
                command.add(chmodPath());

                if (recursive) {
                    command.add("-R");
                }

                // The symbolic mode, such as "u+x", is passed to chmod verbatim. chmod itself
                // validates it and reports errors through a non-zero exit.
                command.add(symbolicMode);
                command.add(path);
            }
        };

        command.execute();
    }

    /**
     * Chgrp utility.
     * Given a group and file, will change the group of the file or directory
     * to the new group.
     * @param file
     * @param group the group arg to chgrp
     * @throws IOException if the process has a non-zero exit value.
     */
    public void chgrp(File file, String group) throws IOException {
        chgrp(file, group, false);
    }

    /**
     * Chgrp utility.
     * Given a group and file, will change the group of the file or directory
     * to the new group.
     * @param file
     * @param group the group arg to chgrp
     * @param recursive causes all files and subdirectories of the file to have
     *        the same group as the file.
     * @throws IOException if the process has a non-zero exit value.
     */
    public void chgrp(File file, final String group,
            final boolean recursive) throws IOException {
        Check.nonNull(file, "file");
        Check.nonNull(group, "group");

        final String path = file.getAbsolutePath();

        if (!file.exists()) {
            throw new FileNotFoundException(path);
        }

        Command<Void> command =
                new Command<Void>(Command.OutputMode.DISCARD, processes, environment) {
            @Override
            protected void buildCommand(List<String> command) throws IOException {
                command.add(chgrpPath());

                if (recursive) {
                    command.add("-R");
                }

                command.add(group);
                command.add(path);
            }
        };

        command.execute();
    }

    /**
     * A null option runs uname with no arguments. The output is trimmed to drop its trailing
     * newline.
     */
    public String uname(final UnameOption option) throws IOException {
        Command<String> command =
                new Command<String>(
                        Command.OutputMode.STRING, processes, environment) {
            @Override
            protected void buildCommand(List<String> command) throws IOException {
                command.add(unamePath());
                if (option != null) {
                    command.add(option.option());
                }
            }

            @Override
            protected String processOutput(String output) {
                return output;
            }
        };

        return command.execute().trim();
    }

    /**
     * Interrogates 'user.name' (the system property).
     * @return Returns true if 'user.name' is 'root'.
     */
    public boolean isRoot() {
        // Only the JVM's user.name property is consulted. No process is run and the effective user
        // id is not checked.
        return "root".equals(System.getProperty("user.name"));
    }

    /**
     * Runs ls -l -d on the absolute path and passes the single matched line to the handler. Output
     * that does not match the pattern becomes an IOException with the escaped output in its
     * message.
     */
    private <T> T ls(final File path, final LsLineHandler<T> handler)
            throws IOException {
        Check.nonNull(path, "path");
        Check.nonNull(handler, "handler");

        final String absolutePath = path.getAbsolutePath();

        Command<T> command = new Command<T>(Command.OutputMode.STRING, processes,
                environment) {

            @Override
            protected void buildCommand(List<String> command) throws IOException {
                command.add(lsPath());
                command.add("-l");
                command.add("-d");
                command.add(absolutePath);
            }

            @Override
            protected T processOutput(String output) throws IOException {
                T result = null;

                Matcher matcher = LS_LINE_PATTERN.matcher(output);

                // groupCount() reports the pattern's group count. This guards the fixed group
                // indices against a change to the pattern.
                if (matcher.matches() && (matcher.groupCount() == LS_GROUP_COUNT)) {
                    result = handler.handle(matcher);
                }
                else {
                    throw new IOException("Unable to parse ls output for "
                            + absolutePath
                            + ": "
                            + StringUtil.escapeJava(output));
                }

                return result;
            }
        };

        return command.execute();
    }

    /**
     * Locates the desired command if it resides under the configured
     * environment.
     *
     * @param command  the command name to search for
     * @return  {@code null} if the command was not found; otherwise the full
     *          path of the command
     */
    private String locateCommand(String command) {
        Check.nonNull(command, "command");

        String result = null;

        File commandFile = new File(command);
        String commandName = commandFile.getName();

        // An existing file is returned as given, even if it is a relative path. No PATH search is
        // made.
        if (commandFile.isFile()) {
            // command is a file, use it
            if (log.isDebugEnabled()) {
                log.debug("Command '" + commandName
                        + "' located at default path " + commandFile);
            }
            result = command;
        }
        else {
            // scan PATH elements
            if (log.isDebugEnabled()) {
                log.debug("Scanning PATH for '" + commandName + "'");
            }

            // PATH comes from the configured Environment, not necessarily from the JVM's own
            // environment. If PATH is absent, the result is null.
            String pathValue = environment.get("PATH");

            if (pathValue != null) {
                for (String element
                        : pathValue.split(
                                Pattern.quote(File.pathSeparator))) {

                    // Empty PATH elements, such as those produced by "::", are skipped instead of
                    // being treated as the current directory.
                    if (element != null && element.length() > 0) {
                        String path = element + File.separator + commandName;

                        if (new File(path).isFile()) {
                            if (log.isDebugEnabled()) {
                                log.debug("Command '" + commandName
                                        + "' located at path "
                                        + path);
                            }
                            result = path;
                            // The first matching PATH element wins, which keeps the normal PATH
                            // precedence.
                            break;
                        }
                    }
                }
            }
        }

        if (log.isDebugEnabled() && result == null) {
            log.debug("Command '" + commandName + "' not found");
        }

        return result;
    }

    /**
     * Checks whether the given path is an existing directory.
     *
     * @param directory  the directory path to check
     * @return  {@code null} if the directory was not found; otherwise the
     *          given path
     */
    private String locateDirectory(String directory) {
        // Only existence as a directory is checked. The path is returned unchanged, not made
        // absolute.
        Check.nonNull(directory, "directory");

        String result = null;

        File directoryFile = new File(directory);
        if (directoryFile.isDirectory()) {
            result = directory;
        }

        if (log.isDebugEnabled()) {
            if (result != null) {
                log.debug("Directory '" + directory + "' found");
            } else {
                log.debug("Directory '" + directory + "' not found");
            }
        }

        return result;
    }
}
