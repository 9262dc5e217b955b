package com.torrotix.shell.impersonation.windows;

import com.torrotix.commons.util.StringUtil;
import com.torrotix.process.NativeProcess;
import com.torrotix.shell.impersonation.GetEnvCommand;
import com.torrotix.shell.impersonation.ImpersonationToken;
import com.torrotix.winapi.WindowsUserName;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Logger;

/**
 * Gets the environment variables of a user by executing a native Windows command.
 */
class WindowsGetEnvCommand
implements GetEnvCommand {
    /** Logger */
    private static final Logger log = Logger.getLogger(WindowsGetEnvCommand.class);

    /** The impersonation token */
    private final ImpersonationToken impersonationToken;

    /**
     * Creates a new instance.
     * @param impersonationToken the impersonation token (must not be <code>null</code>)
     * @throws NullPointerException if <code>impersonationToken</code> is <code>null</code>
     */
    public WindowsGetEnvCommand(final ImpersonationToken impersonationToken) {
        super();

        if (impersonationToken == null) {
            throw new NullPointerException("impersonationToken");
        }

        this.impersonationToken = impersonationToken;
    }

    /** {@inheritDoc} */
    @Override
    public Map<String, String> execute()
    throws IOException {
        // The word getenv is passed to the helper executable as its command argument.
        final Impersonater impersonater = new Impersonater("getenv"); //NON-NLS

        impersonater.execute();

        configureImpersonater(impersonater);

        // Checked before getProcess, because a failed status has already released the process and
        // getProcess would throw.
        final ImpersonaterStatus status = impersonater.getStatus();

        if (!status.isOk()) {
            throw new ImpersonaterException(status);
        }

        return readVariables(impersonater.getProcess());
    }

    /**
     * Configures an impersonater.
     * @param impersonater the impersonater (must not be <code>null</code>)
     * @throws IOException if there is an I/O problem
     */
    private void configureImpersonater(final Impersonater impersonater)
    throws IOException {
        // The token's user string is split into user and domain parts.
        final WindowsUserName user = WindowsUserName.parse(impersonationToken.getUser());

        impersonater.setUser(user.getUser());
        impersonater.setDomain(user.getDomain());
        impersonater.setPassword(impersonationToken.getPassword());

        impersonater.configurationComplete();
    }

    /**
     * Reads the environment variables output by a process.
     * @param process the process (must not be <code>null</code>)
     * @return a map of the environment variables by name; either an empty map or a map with entries. Each variable name
     * is case-insensitive.
     * @throws IOException if there is an I/O problem
     * @throws EOFException if process output ends prematurely
     */
    private Map<String, String> readVariables(final NativeProcess process)
    throws IOException {
        // Names are compared ignoring case, so names differing only in case collapse into one
        // entry holding the last value read.
        final Map<String, String> result = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);

        try {
            final InputStream inputStream = process.getInputStream();

            // Starts right after the status line, which was read unbuffered from the same stream.
            final BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, Charset.forName("US-ASCII")));

            if (log.isDebugEnabled()) {
                log.debug("Reading variables"); //NON-NLS
            }

            String line;

            // An empty line ends the list of variables.
            while ((line = reader.readLine()) != null && line.length() > 0) {
                if (log.isDebugEnabled()) {
                    log.debug("Read line: " + line);
                }

                line = StringUtil.unescapeJava(line);

                // Limit 2 splits at the first '=' only, so "A=b=c" gives name "A" and value "b=c".
                final String[] split = line.split("=", 2);

                result.put(split[0], split[1]);
            }

            // A null line means the stream ended before the empty terminator line.
            if (line == null) {
                throw new EOFException("Premature EOF");
            }

            // Nothing may follow the terminator; this read blocks until the helper closes its
            // output.
            if (reader.read() != -1) {
                throw new IOException("Spurious output following environment variables");
            }

            if (log.isDebugEnabled()) {
                log.debug("All variables read");
            }
        }
        finally {
            // Released on success and on every failure path.
            process.releaseResources();
        }

        return result;
    }
}
