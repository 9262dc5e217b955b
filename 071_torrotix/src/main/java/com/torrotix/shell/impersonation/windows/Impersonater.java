package com.torrotix.shell.impersonation.windows;

import com.torrotix.commons.util.StringUtil;
import com.torrotix.commons.util.environment.Environment;
import com.torrotix.process.NativeProcess;
import com.torrotix.process.jdk7.ProcessBuilder.Redirect;
import com.torrotix.winapi.CreateProcessUtil;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * Class that supports invoking the Impersonater program to execute a command as another user, with that user's
 * profile, environment, and devices.
 */
class Impersonater {
    /** Logger */
    private static final Logger log = Logger.getLogger(Impersonater.class);
    /** The Impersonator executable */
    private static final String EXECUTABLE = System.getProperty(Impersonater.class.getName(), "Impersonater.exe");

    /** Matcher template for a check status line from Impersonater */
    private static final Pattern STATUS_PATTERN = Pattern.compile("(\\d+) (.+)");

    /** The US-ASCII character set */
    static final Charset US_ASCII = Charset.forName("US-ASCII");

    /** The command being executed */
    private final String command;
    /** The native process used to execute the command */
    private NativeProcess process;
    /** The status of the process */
    private ImpersonaterStatus status;
    /** Piped input stream of the process */
    private InputStream in;
    /** Piped output stream to the process */
    private Writer out;

    /**
     * Creates a new instance.
     * @param command the command to be executed (must not be <code>null</code>)
     * @throws NullPointerException if <code>command</code> is <code>null</code>
     */
    public Impersonater(String command) {
        super();

        if (command == null) {
            throw new NullPointerException("command");
        }

        this.command = command;
    }

    /**
     * Obtains the process used by this instance.
     * @return the invoked process
     * @throws IllegalStateException if {@link #execute()} is not invoked
     */
    public NativeProcess getProcess() {
        if (process == null) {
            throw new IllegalStateException();
        }

        return process;
    }

    /**
     * Executes this instance.
     * @throws IOException if the Impersonater cannot be executed
     */
    public void execute()
    throws IOException {
        final com.torrotix.process.jdk7.ProcessBuilder builder =
            new com.torrotix.process.jdk7.ProcessBuilder(EXECUTABLE, command);

        // Copies the global environment into the helper's own environment before start; changes
        // made after start would not reach the running process.
        Environment.getGlobalInstance().copyTo(builder.environment());

        // The builder is relied on to produce a NativeProcess; getProcess and the cleanup path
        // both use this type.
        process = (NativeProcess) builder.start();

        // Options are sent as US-ASCII text. This writer replaces any character it cannot encode
        // rather than failing.
        out = new OutputStreamWriter(process.getOutputStream(), US_ASCII);
        in = process.getInputStream();

        if (log.isDebugEnabled()) {
            log.debug("Process started");
        }
    }

    /**
     * Notifies the Impersonater that the command configuration is complete, gets the status from the Impersonater, sets
     * {@link #status} to that status, and closes the invoked process if the status indicates failure.
     * @throws IOException if there is an I/O problem
     */
    public void configurationComplete()
    throws IOException {
        // Order matters. The blank terminator must be flushed before the status is read, otherwise
        // both sides wait on each other.
        writeConfigurationEnd();

        readAndSetStatus();

        // On failure the process is released, so getProcess then throws IllegalStateException
        // while getStatus still returns the failed status.
        cleanupIfImpersonaterFailed();
    }

    /**
     * Obtains the status of the Impersonater. {@link #configurationComplete()} must be called before this is called.
     * @return the status
     * @throws IllegalStateException if {@link #configurationComplete()} is not invoked
     */
    public ImpersonaterStatus getStatus() {
        if (status == null) {
            throw new IllegalStateException();
        }

        return status;
    }

    /**
     * Sets the user.
     * @param user the user (may be <code>null</code>)
     * @throws IOException if there is an I/O problem
     */
    public void setUser(String user)
    throws IOException {
        writeStringOption("User", user);

        if (log.isDebugEnabled()) {
            log.debug("User=" + user);
        }
    }

    /**
     * Sets the domain.
     * @param domain the domain (may be <code>null</code>)
     * @throws IOException if there is an I/O problem
     */
    public void setDomain(String domain)
    throws IOException {
        writeStringOption("Domain", domain);

        if (log.isDebugEnabled()) {
            log.debug("Domain=" + domain);
        }
    }

    /**
     * Sets the password.
     * @param password the password (may be <code>null</code>)
     * @throws IOException if there is an I/O problem
     */
    public void setPassword(String password)
    throws IOException {
        writeStringOption("Password", password);

        if (log.isDebugEnabled()) {
            if (password != null) {
                // Logs one asterisk per character, so only the password length reaches the log.
                final char[] obscure = new char[password.length()];

                Arrays.fill(obscure, '*');

                log.debug("Password=" + (new String(obscure))); //NON-NLS
            }
            else {
                log.debug("Password=null"); //NON-NLS
            }
        }
    }

    /**
     * Sets the window station name.
     * @param windowStation the window station name (must not be <code>null</code>)
     * @throws NullPointerException if <code>windowStation</code> is <code>null</code>
     * @throws IOException if there is an I/O problem
     */
    public void setWindowStation(String windowStation)
    throws IOException {
        if (windowStation == null) {
            throw new NullPointerException("windowStation");
        }

        writeStringOption("WindowStation", windowStation);

        if (log.isDebugEnabled()) {
            log.debug("WindowStation=" + windowStation);
        }
    }

    /**
     * Sets the desktop name.
     * @param desktop the desktop name (must not be <code>null</code>)
     * @throws NullPointerException if <code>desktop</code> is <code>null</code>
     * @throws IOException if there is an I/O problem
     */
    public void setDesktop(String desktop)
    throws IOException {
        if (desktop == null) {
            throw new NullPointerException("desktop");
        }

        writeStringOption("Desktop", desktop);

        if (log.isDebugEnabled()) {
            log.debug("Desktop=" + desktop);
        }
    }

    /**
     * Sets the working directory.
     * @param directory the directory (may be <code>null</code>)
     * @throws IOException if there is an I/O problem
     */
    public void setDirectory(String directory)
    throws IOException {
        writeStringOption("Directory", directory);

        if (log.isDebugEnabled()) {
            log.debug("Directory=" + directory);
        }
    }

    /**
     * Sets the executable command.
     * @param command the command (may be <code>null</code>)
     * @throws IOException if there is an I/O problem
     */
    public void setCommand(String command)
    throws IOException {
        if (command != null) {
            // Normalises the path into the platform form, e.g. on Windows "C:/bin//x.exe" becomes
            // "C:\bin\x.exe".
            command = new File(command).toString();
        }

        writeStringOption("Command", command);

        if (log.isDebugEnabled()) {
            log.debug("Command=" + command);
        }
    }

    /**
     * Sets the command-line.
     * @param commandLine the command-line (must not be <code>null</code>)
     * @throws NullPointerException if <code>commandLine</code> is <code>null</code>
     * @throws IOException if there is an I/O problem
     */
    public void setCommandLine(List<String> commandLine)
    throws IOException {
        if (commandLine == null) {
            throw new NullPointerException("commandLine");
        }

        // The list is joined into a single command-line string; the log shows the list as given.
        writeStringOption("CommandLine", CreateProcessUtil.createCommandLine(commandLine));

        if (log.isDebugEnabled()) {
            log.debug("CommandLine=" + commandLine);
        }
    }

    /**
     * Sets the environment.
     * @param environment the environment (may be <code>null</code>)
     * @throws IOException if there is an I/O problem
     */
    public void setEnvironment(Map<String, String> environment)
    throws IOException {
        // A null map and an empty map are sent as distinct bare keywords. Non-empty entries are
        // always quoted, so they cannot be confused with these keywords.
        if (environment == null) {
            writeOption("Env", "null"); //NON-NLS

            if (log.isDebugEnabled()) {
                log.debug("Env=null");
            }
        }
        else if (environment.isEmpty()) {
            writeOption("Env", "empty"); //NON-NLS

            if (log.isDebugEnabled()) {
                log.debug("Env=empty");
            }
        }
        else {
            // Sends one Env line per variable, e.g. entry PATH to C:\bin is sent as Env
            // "PATH=C:\bin" in escaped form.
            for (Map.Entry<String, String> entry : environment.entrySet()) {
                writeStringOption("Env", entry.getKey() + '=' + entry.getValue()); //NON-NLS
            }

            if (log.isDebugEnabled()) {
                // Only the names are logged; values are kept out of the log.
                log.debug("Env=" + environment.keySet());
            }
        }
    }

    /**
     * Sets the input redirect.
     * @param redirect the redirect (must not be <code>null</code>)
     * @throws NullPointerException if <code>redirect</code> is <code>null</code>
     * @throws IllegalArgumentException if <code>redirect</code> has a disallowed type
     */
    public void setInput(Redirect redirect)
    throws IOException {
        if (redirect == null) {
            throw new NullPointerException();
        }

        final Redirect.Type type = redirect.type();

        // INHERIT is rejected here, although writeRedirectOption could encode it as pipe.
        if (type != Redirect.Type.PIPE && type != Redirect.Type.READ) {
            throw new IllegalArgumentException();
        }

        writeRedirectOption("Input", redirect);

        if (log.isDebugEnabled()) {
            log.debug("Input=" + redirect);
        }
    }

    /**
     * Sets the output redirect.
     * @param redirect the redirect (must not be <code>null</code>)
     * @throws NullPointerException if <code>redirect</code> is <code>null</code>
     * @throws IllegalArgumentException if <code>redirect</code> has a disallowed type
     */
    public void setOutput(Redirect redirect)
    throws IOException {
        if (redirect == null) {
            throw new NullPointerException();
        }

        final Redirect.Type type = redirect.type();

        if (type != Redirect.Type.PIPE
        && type != Redirect.Type.WRITE
        && type != Redirect.Type.APPEND) {
            throw new IllegalArgumentException();
        }

        writeRedirectOption("Output", redirect);

        if (log.isDebugEnabled()) {
            log.debug("Output=" + redirect);
        }
    }

    /**
     * Sets the error redirect.
     * @param redirect the redirect (may be <code>null</code>)
     * @throws IllegalArgumentException if <code>redirect</code> has a disallowed type
     */
    public void setError(Redirect redirect)
    throws IOException {
        // Null is allowed only for the error stream. It is sent as merge.
        if (redirect != null) {
            final Redirect.Type type = redirect.type();

            if (type != Redirect.Type.PIPE
            && type != Redirect.Type.WRITE
            && type != Redirect.Type.APPEND) {
                throw new IllegalArgumentException();
            }
        }

        writeRedirectOption("Error", redirect);

        if (log.isDebugEnabled()) {
            log.debug("Error=" + redirect);
        }
    }

    /**
     * Writes a command option that accepts a single string argument.
     * @param option the option (must be a valid command token; must not be <code>null</code>)
     * @param argument the argument (may be <code>null</code>)
     * @throws NullPointerException if <code>option</code> is <code>null</code>
     * @throws IOException if there is an I/O problem
     */
    private void writeStringOption(final String option, final String argument)
    throws IOException {
        if (option == null) {
            throw new NullPointerException();
        }

        // Each option is one line: name, one space, quoted argument or bare null, then LF.
        out.write(option);
        out.write(' ');

        writeString(argument);

        out.write('\n');
    }

    /**
     * Writes a command option with an argument that is written as-is, without quoting or escaping.
     * @param option the option (must be a valid command token; must not be <code>null</code>)
     * @param argument the argument (must not be <code>null</code>)
     * @throws NullPointerException if <code>option</code> or <code>argument</code> is <code>null</code>
     * @throws IOException if there is an I/O problem
     */
    private void writeOption(final String option, final String argument)
    throws IOException {
        if (option == null) {
            throw new NullPointerException();
        }
        if (argument == null) {
            throw new NullPointerException();
        }

        // The argument is written unquoted. It is meant for fixed keywords such as null or empty.
        out.write(option);
        out.write(' ');

        out.write(argument);

        out.write('\n');
    }

    /**
     * Writes a redirection option.
     * @param option the option (must be a valid command token; must not be <code>null</code>)
     * @param redirect the redirection (may be <code>null</code>)
     * @throws IOException if there is an I/O problem
     */
    private void writeRedirectOption(final String option, final Redirect redirect)
    throws IOException {
        out.write(option);
        out.write(' ');

        // Only a null redirect produces merge. Callers of Input and Output reject null before
        // reaching this point.
        if (redirect == null) {
            out.write("merge");
        }
        else {
            switch (redirect.type()) {
                case PIPE:
                case INHERIT:
                    out.write("pipe");

                    break;

                // READ and WRITE share the keyword file; the option name (Input or Output) tells
                // the helper the direction.
                case READ:
                case WRITE:
                    out.write("file ");

                    writeString(redirect.file().toString());

                    break;

                case APPEND:
                    out.write("append ");

                    writeString(redirect.file().toString());

                    break;

                // Reached only if Redirect.Type gains a value not handled above.
                default:
                    throw new AssertionError();
            }
        }

        out.write('\n');
    }

    /**
     * Write a string that can be used as an argument for a command option.
     * @param string the string (may be <code>null</code>)
     * @throws IOException if there is an I/O problem
     */
    private void writeString(final String string)
    throws IOException {
        // Null is written bare and any real string is quoted, so the text "null" and a null value
        // stay distinct.
        if (string == null) {
            out.write("null");
        }
        else {
            out.write("\"");
            out.write(StringUtil.escapeJava(string));
            out.write("\"");
        }
    }

    /**
     * Reads a line of text, excluding the terminating newline sequence from {@link #in}.
     * <P>
     * The end-of-line character must be a line feed character, optionally preceded by a carriage return character. If
     * a carriage return character is followed by any character other than a line feed, a
     * {@link InvalidLineEndingException} is thrown.
     * </P>
     * @return the line of text
     * @throws EOFException if the end of stream is encountered prematurely
     * @throws InvalidLineEndingException if a carriage return character is not followed by a line feed character
     * @throws IOException if there is an I/O problem
     */
    private String readStatusLine()
    throws IOException {
        if (log.isDebugEnabled()) {
            log.debug("Reading status"); //NON-NLS
        }

        // Reads one byte at a time without buffering, so nothing after the status line is
        // consumed. Later output on the same stream is still there for the caller.
        final StringBuilder builder = new StringBuilder();

        boolean sawCr = false;
        int c;

        while ((c = in.read()) != -1) {
            if (c == '\n') {
                break;
            }

            // A CR is dropped and only remembered; a following LF ends the line, so "0 OK\r\n"
            // yields "0 OK".
            if (c == '\r') {
                sawCr = true;
            }
            else {
                // This is not guaranteed to catch all forms of invalid line ending. That is okay, we just want to
                // prevent any carriage returns from finding their way into this.
                if (sawCr) {
                    throw new InvalidLineEndingException("CR not followed by LF", (char) c);
                }

                // Each byte is taken as one char, which is correct only for ASCII output.
                builder.append((char) c);
            }
        }

        // Covers the case where the stream ends before any LF, including an empty stream and a
        // final line without a terminator.
        if (c == -1) {
            throw new EOFException("Premature EOF");
        }

        return builder.toString();
    }

    /**
     * Reads and sets the status line.
     * @throws IOException if there is an I/O problem
     * @throws InvalidStatusLineException if the status line is not in valid syntax
     */
    private void readAndSetStatus()
    throws IOException {
        final String statusLine = readStatusLine();

        if (log.isDebugEnabled()) {
            log.debug("Status line: \"" + statusLine + "\"");
        }

        // A line must be digits, one space, then at least one character, e.g. "0 OK" gives code 0
        // and message "OK". "0" alone or "x OK" is rejected.
        final Matcher matcher = STATUS_PATTERN.matcher(statusLine);

        if (!matcher.matches()) {
            throw new InvalidStatusLineException();
        }

        // A code too large for an int fails here with NumberFormatException rather than
        // InvalidStatusLineException.
        status = new ImpersonaterStatus(Integer.parseInt(matcher.group(1)), matcher.group(2));
    }

    /**
     * Writes the end of the configuration to {@link #out}.
     * @throws IOException if there is an I/O problem
     */
    private void writeConfigurationEnd()
    throws IOException {
        // An empty line marks the end of the configuration. The flush is required because the
        // writer buffers.
        out.write('\n');

        out.flush();

        if (log.isDebugEnabled()) {
            log.debug("Command configuration sent");
        }
    }

    /**
     * If the Impersonater failed, this cleans-up the associated process.
     */
    private void cleanupIfImpersonaterFailed() {
        // Requires status to be set; only configurationComplete calls this, after
        // readAndSetStatus.
        if (!status.isOk()) {
            if (log.isDebugEnabled()) {
                log.debug("Status indicates failure; cleaning-up process");
            }

            final NativeProcess process = this.process;

            // The process check makes a repeated call a no-op. The fields are cleared before
            // release so the instance no longer exposes the released streams.
            if (process != null) {
                this.process = null;
                this.in = null;
                this.out = null;

                process.releaseResources();
            }
        }
    }
}
