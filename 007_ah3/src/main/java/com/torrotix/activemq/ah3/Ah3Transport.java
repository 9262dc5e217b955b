/*
 * Extends the ActiveMQ TCP transport with a socket timeout taken from a system property, optional
 * dropping of keep-alive commands in either direction, debug logging of each command with the
 * peer's client id and address, and an optional TLS hostname check. readCommand takes the client
 * id from any ConnectionInfo it reads, and oneway, stop, doRun and closeSocket then use it for
 * logging and thread naming. For outgoing connections, resolveHostName records the target name.
 * initialiseSocket then uses that name to force a TLS handshake and check the server certificate
 * before the base class applies its socket options. Read and write timeouts close the socket and
 * surface as fatal IOExceptions.
 */
package com.torrotix.activemq.ah3;

import com.torrotix.commons.net.NetUtils;

import java.io.IOException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.UnknownHostException;

import javax.net.SocketFactory;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocket;

import org.apache.activemq.command.ConnectionInfo;
import org.apache.activemq.command.KeepAliveInfo;
import org.apache.activemq.command.Message;
import org.apache.activemq.command.MessageDispatch;
import org.apache.activemq.command.MessageId;
import org.apache.activemq.transport.tcp.TcpTransport;
import org.apache.activemq.util.ServiceStopper;
import org.apache.activemq.wireformat.WireFormat;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;

public class Ah3Transport
extends TcpTransport {

    static private final Log log = LogFactory.getLog(Ah3Transport.class);

    /**
     * Suppressing the sending of {@link KeepAliveInfo} packets is off by default.
     * Set the system property to true to enable the suppression.
     */
    private final static boolean suppressSendKeepAliveInfo = Boolean.getBoolean(Ah3Transport.class.getName() + ".suppressSendKeepAliveInfo");

    /**
     * Suppressing received {@link KeepAliveInfo} packets is off by default.
     * Set the system property to true to enable the suppression.
     */
    private final static boolean suppressRecvKeepAliveInfo = Boolean.getBoolean(Ah3Transport.class.getName() + ".suppressRecvKeepAliveInfo");

    /**
     * Fixed at construction; accepted sockets always get false, so only outgoing connections can
     * be checked.
     */
    private final boolean verifyHostName;

    /* using volatile since only thread in runner should ever change these -
     * disconnect may run in another thread in which case the volatile will
     * help with visibility
     */
    private volatile String clientId = null;

    /* using volatile since only thread in runner should ever change these -
     * disconnect may run in another thread in which case the volatile will
     * help with visibility
     */
    private volatile boolean duplicateConnection = false;

    /**
     * Lets doRun rename the thread once; it is read and written without synchronization, so it
     * relies on doRun running on a single thread.
     */
    private boolean threadNameUpdated;

    /**
     * Host name from the last resolveHostName call; it stays null until then, which disables the
     * hostname check in initialiseSocket.
     */
    private String targetHostName;
    /**
     * Cached result of getDebugRemoteAddress, filled on its first call.
     */
    private String debugRemoteAddress;

    /**
     * Holds the timeout in a nested class so the property is read and parsed only when a
     * constructor first touches it; a non-numeric value makes parseInt throw during class
     * initialization.
     */
    static protected final class SocketTimeout {
        static final int timeout; // TimeUnit.MILLISECONDS
        static {
            String timeoutProperty = System.getProperty("com.torrotix.activemq.ah3.socket_timeout", "90000");
            timeout = Integer.parseInt(timeoutProperty);
        }
    }

    public Ah3Transport(
            WireFormat wireFormat,
            SocketFactory socketFactory,
            URI remoteLocation,
            URI localLocation,
            boolean verifyHostName)
    throws IOException {
        super(wireFormat, socketFactory, remoteLocation, localLocation);
        this.verifyHostName = verifyHostName;
        // Both constructors apply the same timeout, so with the 90000 default a read or write that
        // blocks for 90 seconds ends in the timeout handling of readCommand or oneway.
        setSoTimeout(SocketTimeout.timeout);
    }

    public Ah3Transport(WireFormat wireFormat, Socket socket) throws IOException {
        super(wireFormat, socket);
        this.verifyHostName = false;
        setSoTimeout(SocketTimeout.timeout);
    }

    @Override
    protected Object readCommand() throws IOException {
        Object command = null;
        try {
            boolean tryAgain = true;
            // With receive suppression on, a KeepAliveInfo is logged and discarded and the loop
            // reads again, so callers never see keep-alives; with suppression off the loop runs
            // exactly once.
            while(tryAgain) {
                tryAgain = false;
                command = super.readCommand();
                if (suppressRecvKeepAliveInfo && (command instanceof KeepAliveInfo)) {
                    tryAgain = true;

                    if (log.isDebugEnabled()) {
                        String clientId = this.clientId;
                        if (clientId == null) {
                            clientId = "<unknown>";
                        }
                        log.debug(String.format("Recv KeepAliveInfo from %s@%s (suppressed)", clientId, socket.getRemoteSocketAddress()));
                    }
                }
            }

            // Each ConnectionInfo overwrites the stored client id, and later log lines and thread
            // naming use the newest one.
            if (command instanceof ConnectionInfo) {
                String clientId = ((ConnectionInfo)command).getClientId();
                this.clientId = clientId;
            }
        }
        catch (SocketTimeoutException e) {
            // A positive timeout means the wait hit the configured limit: the socket is closed and
            // the error is rethrown as a plain IOException, which callers no longer match as a
            // SocketTimeoutException. With no timeout set, the original exception passes through
            // unchanged.
            if (soTimeout > 0) {
                if (log.isDebugEnabled()) {
                    log.debug("Socket timeout in read; closing socket and generating fatal exception");
                }
                closeSocket();
                throw (IOException) new IOException("Read terminated due to timeout").initCause(e);
            }

           throw e;
        }
        catch (SSLException e) {
            // Wrap the exception with the remote address for easier diagnosis.
            SSLException e1 = e;
            // The remote address is null on an unconnected socket; in that case the original
            // exception is kept without the address text.
            SocketAddress sockAddr = this.socket.getRemoteSocketAddress();
            if (null != sockAddr) {
                InetSocketAddress iSockAddr = (InetSocketAddress) sockAddr;
                String address = String.valueOf(iSockAddr.getAddress());
                String hostName = iSockAddr.getHostName();
                String msg = "Error in connection with remote address " + hostName + address + ": " + e1.toString();
                e1 = new SSLException(msg, e1);
            }
            // Exceptions that NetUtils classifies as debug exceptions are logged rather than
            // thrown, and the method goes on to the logging and return below.
            if (!NetUtils.isDebugException(e1)) {
                throw e1;
            }
            log.error(e1.toString());
            log.debug(e1, e1);
        }
        catch (IOException e) {
            // Adds a "duplicated" message when duplicateConnection is set; otherwise the
            // IOException propagates as is.
            if (this.duplicateConnection) {
                throw (IOException) new IOException("Connection is duplicated").initCause(e);
            }
            throw e;
        }
        if (log.isDebugEnabled()) {
            String clientId = this.clientId;
            if (clientId == null) {
                clientId = "<unknown>";
            }
            // For a ConnectionInfo the id is taken from the command itself, so the Connect line
            // shows the new id even if it differs from the stored one.
            if (command instanceof ConnectionInfo) {
                clientId = ((ConnectionInfo)command).getClientId();
                log.debug(String.format("Connect %s@%s", clientId, socket.getRemoteSocketAddress()));
            }
            else if (command instanceof Message) {
                log.debug(String.format("Recv Message %1$s from %2$s@%3$s", getMessageId((Message)command), clientId, socket.getRemoteSocketAddress()));
            }
            else if (command instanceof MessageDispatch) {
                log.debug(String.format("Recv MessageDispatch %1$s from %2$s@%3$s", getMessageId((MessageDispatch)command), clientId, socket.getRemoteSocketAddress()));
            }
            else if (command != null) {
                log.debug(String.format("Recv %s from %s@%s", command.getClass().getSimpleName(), clientId, socket.getRemoteSocketAddress()));
            }
            else {
                log.debug(String.format("Recv <null> from %s@%s", clientId, socket.getRemoteSocketAddress()));
            }
        }
        return command;
    }

    /**
     * @see org.apache.activemq.transport.tcp.TcpTransport#oneway(java.lang.Object)
     */
    @Override
    public void oneway(Object command) throws IOException {
        try {
            // Sends everything unless send suppression is on and the command is a KeepAliveInfo; a
            // suppressed keep-alive is never written, yet it still reaches the debug logging
            // below.
            if (!suppressSendKeepAliveInfo || !(command instanceof KeepAliveInfo)) {
                super.oneway(command);
            }
        }
        catch (SocketTimeoutException e) {
            // Same timeout rule as in readCommand: with a positive timeout the socket is closed
            // and a plain IOException is thrown.
            if (soTimeout > 0) {
                if (log.isDebugEnabled()) {
                    log.debug("Socket timeout in write; closing socket and generating fatal exception");
                }
                closeSocket();
                throw (IOException) new IOException("Write terminated due to timeout").initCause(e);
            }
           throw e;
        }
        catch (IOException e) {
            if (this.duplicateConnection) {
                throw (IOException) new IOException("Connection is duplicated").initCause(e);
            }
            throw e;
        }
        if (log.isDebugEnabled()) {
            String clientId = this.clientId;
            if (clientId == null) {
                clientId = "<unknown>";
            }
            if (command instanceof MessageDispatch) {
                log.debug(String.format("Send MessageDispatch %1$s to %2$s@%3$s", getMessageId((MessageDispatch)command), clientId, socket.getRemoteSocketAddress()));
            }
            else if (command instanceof Message) {
                log.debug(String.format("Send Message %1$s to %2$s@%3$s", getMessageId((Message)command), clientId, socket.getRemoteSocketAddress()));
            }
            else if (suppressSendKeepAliveInfo && (command instanceof KeepAliveInfo)) {
                log.debug(String.format("Send KeepAliveInfo to %1$s@%2$s (suppressed)", clientId, socket.getRemoteSocketAddress()));
            }
            else {
                log.debug(String.format("Send %s to %s@%s", command.getClass().getSimpleName(), clientId, socket.getRemoteSocketAddress()));
            }
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("ah3://");
        if (socket == null) {
            sb.append("null");
        }
        else {
            sb.append(socket.getInetAddress())
                .append(":")
                .append(socket.getPort());
        }
        return sb.toString();
    }

    @Override
    public void stop() throws Exception {
        if (log.isDebugEnabled()) {
            String clientId = this.clientId;
            if (clientId == null) {
                clientId = "<unknown>";
            }
            // Copied into a local so the null check and the use see the same value if another
            // thread replaces the field.
            Socket socket = this.socket;
            log.debug(String.format("Disconnect %s@%s", clientId, socket == null ? null : socket.getRemoteSocketAddress()));
        }
        super.stop();
    }

    @Override
    protected void doRun() throws IOException {
        // Add the clientId to the thread name for easier debugging.
        String clientId = this.clientId;
        // Renames the thread at most once, and only after a ConnectionInfo has supplied the client
        // id; calls made before that leave the name unchanged and try again on the next call.
        if (!this.threadNameUpdated && clientId != null) {
            String name = Thread.currentThread().getName();
            name += " " + clientId;
            Thread.currentThread().setName(name);
            this.threadNameUpdated = true;
        }
        super.doRun();
    }

    /**
     * Replaces the base stop step with a plain socket close; the addresses are read before closing
     * so the log line can still report them.
     */
    protected void doStop(ServiceStopper stopper) throws Exception {
        if (socket != null) {
            InetAddress local = socket.getLocalAddress();
            SocketAddress remote = socket.getRemoteSocketAddress();
            socket.close();
            if (log.isDebugEnabled()) {
                log.debug(String.format("Socket closed %s:%s", local, remote));
            }
        }
    }

    private void closeSocket() {
        if (log.isDebugEnabled()) {
            // Logs the stored client id directly, so the line may show "null" before a
            // ConnectionInfo arrives.
            log.debug(String.format("Close %s@%s", this.clientId, this.socket.getRemoteSocketAddress()));
        }
        try {
            Socket socket = this.socket;
            if (socket != null) {
                // Close failures are logged and swallowed, so the caller's own timeout exception
                // is what propagates.
                socket.close();
            }
        }
        catch (IOException e2) {
            log.error("Exception during socket close " + e2, e2);
            // ignore errors
        }
    }

    /**
     * Returns "<unknown>" when the message or its id is null, so the log calls never receive null.
     */
    private String getMessageId(Message message) {
        String result = null;
        MessageId id = null;
        if (message != null) {
            id = message.getMessageId();
        }
        if (id != null) {
            result = id.toString();
        }
        if (result == null) {
            result = "<unknown>";
        }
        return result;
    }

    private String getMessageId(MessageDispatch dispatch) {
        String result = null;
        if (dispatch != null) {
            // The nested call never returns null, so the fallback below only applies when the
            // dispatch itself is null.
            result = getMessageId(dispatch.getMessage());
        }
        if (result == null) {
            result = "<unknown>";
        }
        return result;
    }

    @Override
    protected String resolveHostName(String host) throws UnknownHostException {
        // Records the resolved name so initialiseSocket can later verify the certificate against
        // it.
        String result = super.resolveHostName(host);
        this.targetHostName = result;
        return result;
    }

    @Override
    protected void initialiseSocket(Socket sock) throws SocketException, IllegalArgumentException {
        String targetHostName = this.targetHostName;
        // The check runs only when the factory enabled verification, a target name has been
        // recorded, and the socket is an SSLSocket; plain sockets skip it.
        if (verifyHostName && (targetHostName != null)) {
            if (sock instanceof SSLSocket) {
                // Applies the timeout before the forced handshake so a silent peer cannot block it
                // indefinitely.
                sock.setSoTimeout(soTimeout);
                try {
                    verifyHostName(targetHostName, (SSLSocket)sock);
                }
                catch (IOException e) {
                    // The overridden signature allows only SocketException and
                    // IllegalArgumentException; handshake errors and the failed identity check are
                    // both IOExceptions, so they are wrapped in a RuntimeException.
                    throw new RuntimeException(e.getMessage(), e);
                }
            }
        }
        // The handshake and check run before the base class applies the other socket options.
        super.initialiseSocket(sock);
    }

    protected void verifyHostName(String targetHostName, SSLSocket socket) throws IOException {
        String remote = getDebugRemoteAddress();
        if (log.isDebugEnabled()) {
            log.debug(String.format("Forcing handshake to verify hostname: target=%s remote=%s", targetHostName, remote));
        }
        // Forces the handshake now so the session and server certificate exist before they are
        // checked.
        socket.startHandshake();
        verifyHostNameAfterHandshake(socket);
    }

    protected void verifyHostNameAfterHandshake(SSLSocket socket) throws IOException {
        String remote = getDebugRemoteAddress();
        if (log.isDebugEnabled()) {
            log.debug(String.format("Verifying hostname: target=%s remote=%s", targetHostName, remote));
        }
        // Uses the default hostname verifier from Apache HttpClient, which matches the name
        // against the certificate in the session.
        HostnameVerifier verifier = SSLConnectionSocketFactory.getDefaultHostnameVerifier();
        if (verifier.verify(targetHostName, socket.getSession())) {
            if (log.isDebugEnabled()) {
                log.debug(String.format("Hostname verfication success: target=%s remote=%s", targetHostName, remote));
            }
            return;
        }

        try {
            // On a failed check the socket is closed before throwing, so no data is exchanged with
            // an unverified server; close errors only go to the debug log.
            socket.close();
        }
        catch (IOException e) {
            log.debug("Suppressed exception", e);
        }

        String message = String.format("Server host failed identity check: target=%s remote=%s", targetHostName, remote);
        log.warn(message);
        throw new SocketException(message);
    }

    protected String getDebugRemoteAddress() {
        // The first call fixes the value for the life of the transport; if the socket is not yet
        // connected, "<unknown>" is cached and returned from then on.
        if (this.debugRemoteAddress == null) {
            String remote = "<unknown>";
            SocketAddress socketAddress = null;
            InetAddress address = null;
            String hostAddress = null;
            if ((socketAddress = this.socket.getRemoteSocketAddress()) instanceof InetSocketAddress) {
                if ((null != (address = ((InetSocketAddress)socketAddress).getAddress())) && (null != (hostAddress = address.getHostAddress()))) {
                    int port = ((InetSocketAddress)socketAddress).getPort();
                    if (address instanceof Inet6Address) {
                        remote = "[" + hostAddress + "]" + ":" + port;
                    }
                    else {
                        remote = hostAddress + ":" + port;
                    }
                }
            }
            this.debugRemoteAddress = remote;
        }
        return this.debugRemoteAddress;
    }

}
