package com.torrotix.activemq.ah3;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.net.URI;

import javax.net.SocketFactory;
import javax.net.ssl.SSLException;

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

/**
 * An alternative Transport to add some logging.
 * 
 */
public class Ah3Transport extends TcpTransport {

  /** Logger */
  private static final Log log = LogFactory.getLog(Ah3Transport.class);

  /** Whether sending of KeepAliveInfo commands should be suppressed */
  private static final boolean suppressSendKeepAliveInfo;

  /** Whether received KeepAliveInfo commands should be suppressed */
  private static final boolean suppressRecvKeepAliveInfo;

  static {
    // Both flags are read once, when the class loads, and are true only if the system property is
    // set to "true" (case ignored). Changing the property later has no effect.
    suppressSendKeepAliveInfo = Boolean
        .getBoolean("com.torrotix.activemq.ah3.Ah3Transport.suppressSendKeepAliveInfo");
    suppressRecvKeepAliveInfo = Boolean
        .getBoolean("com.torrotix.activemq.ah3.Ah3Transport.suppressRecvKeepAliveInfo");
  }

  /** 
   * The last observed client ID (some connections don't have a Client ID)
   * Volatile to ensure visibility between input/output transport threads
   */
  private volatile String clientId;

  /**
   * Whether a received connection was detected to represent that of a previously established
   * connection, as determined by the client ID.
   * Volatile to ensure visibility between input/output transport threads.
   */
  private volatile boolean duplicateConnection;

  /**
   * Whether the thread name has been updated to contain the client ID.
   * This is lazily modified at first opportunity in the connection's receiver thread.
   */
  private boolean threadNameUpdated;

  /**
   * Constructor
   * 
   * @param wireFormat WireFormat
   * @param socketFactory SocketFactory
   * @param remoteLocation URI
   * @param localLocation URI
   * @throws IOException if URI there is a URI syntax problem 
   */
  public Ah3Transport(WireFormat wireFormat, SocketFactory socketFactory, URI remoteLocation,
      URI localLocation) throws IOException {
    super(wireFormat, socketFactory, remoteLocation, localLocation);
  }

  /**
   * Constructor
   * 
   * @param wireFormat WireFormat
   * @param socket Socket
   * @throws IOException if a stream open exception occurs
  **/
  public Ah3Transport(WireFormat wireFormat, Socket socket) throws IOException {
    super(wireFormat, socket);
  }

  /** (non-Javadoc)
   * @see org.apache.activemq.transport.tcp.TcpTransport#readCommand()
   */
  @Override
  protected Object readCommand() throws IOException {
    Object command = null;

    try {
      // Keeps reading until something other than a suppressed KeepAliveInfo arrives, so suppressed
      // keep-alives never reach the caller. Without suppression the loop runs exactly once.
      boolean tryAgain = true;
      while (tryAgain) {
        tryAgain = false;
        command = super.readCommand();

        // Drop KeepAliveInfo commands when suppressed to reduce noise
        if (suppressRecvKeepAliveInfo) {
          if (command instanceof KeepAliveInfo) {
            tryAgain = true;
            if (log.isDebugEnabled()) {
              String cid = clientId;
              if (cid == null) {
                cid = "<unknown>";
              }
              log.debug(String.format("Recv KeepAliveInfo from %s@%s (suppressed)", cid,
                  socket.getRemoteSocketAddress()));
            }
          }
        }
      }

      // Remembers the peer's client ID so later log lines and the receiver thread name can
      // identify it. A ConnectionInfo without an ID resets it to null.
      if (command instanceof ConnectionInfo) {
        String cid = ((ConnectionInfo) command).getClientId();
        clientId = cid;
      }
    }
    catch (java.net.SocketTimeoutException e) {
      // The event can also be thrown if there's no data within the defined time.
      if (soTimeout > 0) {
        // With a positive read timeout, a timeout is treated as fatal. The socket is closed and a
        // plain IOException is thrown, so the caller stops instead of reading again.
        if (log.isDebugEnabled()) {
          log.debug("Socket timeout in read; closing socket and generating fatal exception");
        }
        closeSocket();
        throw (IOException) new IOException("Read terminated due to timeout").initCause(e);
      }
      else {
        // just throw to try a read again
        throw e;
      }
    }
    catch (SSLException e) {
      // This catch must stay ahead of the IOException catch because SSLException is a subclass of
      // it. The SSLException rethrown below is not seen by the later catch clauses.
      SocketAddress sockAddr = socket.getRemoteSocketAddress();
      if (sockAddr != null) {
        // Connected TCP sockets report their remote end as an InetSocketAddress.
        InetSocketAddress iSockAddr = (InetSocketAddress) sockAddr;
        String address = String.valueOf(iSockAddr.getAddress());
        String hostName = iSockAddr.getHostName();
        String msg = "Error in connection with remote address " + hostName + address;
        log.error(msg, e);
        throw new SSLException(msg + e.toString(), e);
      }
      else
      {
        throw e;
      }
    }
    catch (IOException e) {
      // Once the connection is marked duplicate, any read failure is reported as "Connection is
      // duplicated", with the original exception as its cause.
      if (duplicateConnection) {
        throw (IOException) new IOException("Connection is duplicated")
            .initCause(e);
      }
      else {
        throw e;
      }
    }

    if (log.isDebugEnabled()) {
      String cid = clientId;
      if (cid == null) {
        cid = "<unknown>";
      }
      if (command instanceof ConnectionInfo) {
        // Uses the ID carried by this command rather than the stored field.
        cid = ((ConnectionInfo) command).getClientId();
        log.debug(String.format("Connect %s@%s", cid, socket.getRemoteSocketAddress()));
      }
      else if (command instanceof Message) {
        log.debug(String.format("Recv Message %s from %s@%s", getMessageId((Message) command), cid,
            socket.getRemoteSocketAddress()));
      }
      else if (command instanceof MessageDispatch) {
        log.debug(String.format("Recv MessageDispatch %s from %s@%s",
            getMessageId((MessageDispatch) command), cid, socket.getRemoteSocketAddress()));
      }
      else if (command != null) {
        log.debug(String.format("Recv %s from %s@%s", command.getClass().getSimpleName(), cid,
            socket.getRemoteSocketAddress()));
      }
      else {
        log.debug(
            String.format("Recv <null> from %s@%s", cid, socket.getRemoteSocketAddress()));
      }
    }
    return command;
  }

  /**
   * writes the given command to the socket or stream.
   * 
   * log to debug the name of the command written to the socket
   * 
   * @param command Command
   * @throws IOException when the write fails
   */
  @Override
  public void oneway(Object command) throws IOException {
    try {
      // Drop KeepAliveInfo commands when suppressed to reduce noise
      if (!suppressSendKeepAliveInfo || !(command instanceof KeepAliveInfo)) {
        super.oneway(command);
      }
    }
    catch (java.net.SocketTimeoutException e) {
      // The exception may not be fatal.
      if (soTimeout > 0) {
        // As in readCommand, a positive timeout makes a write timeout fatal and closes the socket.
        if (log.isDebugEnabled()) {
          log.debug("Socket timeout in write; closing socket and generating fatal exception");
        }
        closeSocket();
        throw (IOException) new IOException("Write terminated due to timeout").initCause(e);
      }
      else {
        // just throw to try a write again
        throw e;
      }
    }
    catch (IOException e) {
      if (duplicateConnection) {
        throw (IOException) new IOException("Connection is duplicated")
            .initCause(e);
      }
      else {
        throw e;
      }
    }

    if (log.isDebugEnabled()) {
      String cid = clientId;
      if (cid == null) {
        cid = "<unknown>";
      }
      if (command instanceof MessageDispatch) {
        log.debug(String.format("Send MessageDispatch %s to %s@%s",
            getMessageId((MessageDispatch) command), cid, socket.getRemoteSocketAddress()));
      }
      else if (command instanceof Message) {
        log.debug(String.format("Send Message %s to %s@%s", getMessageId((Message) command), cid,
            socket.getRemoteSocketAddress()));
      }
      else if (suppressSendKeepAliveInfo && command instanceof KeepAliveInfo) {
        log.debug(String.format("Send KeepAliveInfo to %s@%s (suppressed)",
            cid, socket.getRemoteSocketAddress()));
      }
      else {
        log.debug(String.format("Send %s to %s@%s", command.getClass().getSimpleName(), cid,
            socket.getRemoteSocketAddress()));
      }
    }
  }

  /** 
   * Returns a stringified brokerURI
   * 
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString() {
    return "ah3://" + this.socket.getInetAddress() + ":" + this.socket.getPort();
  }

  /**
   * stops the Transport from communicating with the broker (and logs the event)
   */
  @Override
  public void stop() throws Exception {
    if (log.isDebugEnabled()) {
      String cid = clientId;
      if (cid == null) {
        cid = "<unknown>";
      }
      Socket s = socket;
      log.debug(
          String.format("Disconnect %s@%s", cid, s == null ? null : s.getRemoteSocketAddress()));
    }
    super.stop();
  }

  /** (non-Javadoc)
   * @see org.apache.activemq.transport.tcp.TcpTransport#doRun()
   */
  @Override
  protected void doRun() throws IOException {
    // Update the thread name with the client ID when available
    String cid = clientId;
    if (!threadNameUpdated && cid != null) {
      String name = Thread.currentThread().getName();
      name = name + " " + cid;
      Thread.currentThread().setName(name);
      threadNameUpdated = true;
    }
    super.doRun();
  }

  /** (non-Javadoc)
   * @see org.apache.activemq.transport.tcp.TcpTransport#doStop(org.apache.activemq.util.ServiceStopper)
   */
  @Override
  protected void doStop(ServiceStopper stopper) throws Exception {
    // Replaces the superclass shutdown. The addresses are captured before close so that the log
    // line still shows them.
    if (socket != null) {
      InetAddress local = socket.getLocalAddress();
      SocketAddress remote = socket.getRemoteSocketAddress();
      socket.close();
      if (log.isDebugEnabled()) {
        log.debug(String.format("Socket closed %s:%s", local, remote));
      }
    }
  }

  /**
   * Try to close the socket
   */
  private void closeSocket() {
    if (log.isDebugEnabled()) {
      // clientId may be null here and then logs as "null".
      log.debug(String.format("Close %s@%s", clientId, socket.getRemoteSocketAddress()));
    }
    try {
      // Reads the field once so the null check and the close act on the same socket.
      Socket s = socket;
      if (s != null) {
        s.close();
      }
    }
    catch (IOException e2) {
      log.error("Exception during socket close " + e2, e2);
    }
  }

  /**
   * Helper to pull a message ID out as a string
   * 
   * @param msg the message from which to extract a message ID
   * @return the message ID
   */
  private String getMessageId(Message msg) {
    // Yields "<unknown>" when the message or its ID is null, so log formatting never sees null.
    String result = null;
    MessageId id = null;
    if (msg != null) {
      id = msg.getMessageId();
    }
    if (id != null) {
      result = id.toString();
    }
    if (result == null) {
      result = "<unknown>";
    }
    return result;
  }

  /**
   * Helper to pull a message ID out as a string
   * 
   * @param dispatch the dispatch whose message ID is extracted
   * @return the message ID
   */
  private String getMessageId(MessageDispatch dispatch) {
    String result = null;
    if (dispatch != null) {
      result = getMessageId(dispatch.getMessage());
    }
    if (result == null) {
      result = "<unknown>";
    }
    return result;
  }
}
