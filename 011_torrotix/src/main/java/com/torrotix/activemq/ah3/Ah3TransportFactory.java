package com.torrotix.activemq.ah3;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ServerSocketFactory;
import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;

import org.apache.activemq.openwire.OpenWireFormat;
import org.apache.activemq.transport.InactivityMonitor;
import org.apache.activemq.transport.Transport;
import org.apache.activemq.transport.TransportLoggerFactory;
import org.apache.activemq.transport.TransportServer;
import org.apache.activemq.transport.WireFormatNegotiator;
import org.apache.activemq.transport.tcp.TcpTransportFactory;
import org.apache.activemq.util.IOExceptionSupport;
import org.apache.activemq.util.IntrospectionSupport;
import org.apache.activemq.util.URISupport;
import org.apache.activemq.wireformat.WireFormat;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Use the alternate Transport in this class
 * 
 */
public class Ah3TransportFactory
    extends TcpTransportFactory {

  private static final Log log = LogFactory.getLog(Ah3TransportFactory.class);

  /** factory to create sockets **/
  private static SocketFactory socketFactory;

  /** factory to create server sockets **/
  private static ServerSocketFactory serverSocketFactory;

  /**
   * Returns the common SocketFactory instance used to create sockets
   * 
   * @return the common SocketFactory instance used to create sockets
   */
  public static synchronized SocketFactory getSocketFactory() {
    // The factories are static and shared by every instance. A null value means the platform
    // default is used.
    return socketFactory;
  }

  /**
   * Sets the common socketFactory
   * 
   * @param socketFactory the socketFactory to set
   */
  public static synchronized void setSocketFactory(SocketFactory socketFactory) {
    Ah3TransportFactory.socketFactory = socketFactory;
  }

  /**
   * Returns the common ServerSocketFactory instance used to create server sockets
   * 
   * @return the common ServerSocketFactory instance used to create server sockets
   */
  public static synchronized ServerSocketFactory getServerSocketFactory() {
    return serverSocketFactory;
  }

  /**
   * Sets the common serverSocketFactory
   * 
   * @param serverSocketFactory the serverSocketFactory to use
   */
  public static synchronized void setServerSocketFactory(ServerSocketFactory serverSocketFactory) {
    Ah3TransportFactory.serverSocketFactory = serverSocketFactory;
  }

  /**
   * Returns a connectable server over TCP
   * 
   * @param location URI
   * @return TransportServer
   * @throws IOException if the given URI is a bad location for URISyntaxException
   */
  @Override
  public TransportServer doBind(URI location) throws IOException {
    try {
      // get the URI parameters and store in a map
      Map<String, String> options = new HashMap<String, String>(URISupport.parseParameters(location));

      // create the ServerSocketFactory
      ServerSocketFactory ssf = createServerSocketFactory();

      // create the TransportServer
      Ah3TransportServer server = new Ah3TransportServer(this, location, ssf);
      // Must run before setProperties so the wire format options are taken out first.
      server.setWireFormatFactory(createWireFormatFactory(options));

      // the options map should now contain the leftover parameters / info from the server and
      // transport options
      IntrospectionSupport.setProperties(server, options);

      // extract transport.* related options from the map and store them in a separate one
      Map<String, Object> transportOptions = IntrospectionSupport.extractProperties(options, "transport.");
      // Only the cipher suites that the default SSL context supports are kept before the transport
      // options reach the server sockets.
      if (transportOptions.containsKey("enabledCipherSuites")) {
        fixCipherSuites(transportOptions);
      }

      // now set the transport options (socket level)
      server.setTransportOption(transportOptions);

      // bind the server socket
      server.bind();
      return server;
    }
    catch (URISyntaxException e) {
      throw IOExceptionSupport.create(e);
    }
  }

  /**
   * Example: "A,B,C" where B is unsupported becomes "A,C". Names are not trimmed, so "A, B" keeps
   * only "A". If nothing matches, the value becomes an empty string. The option value must be a
   * String.
   */
  private void fixCipherSuites(Map<String, Object> transportOptions) {
    String cipherSuitesString = (String) transportOptions.get("enabledCipherSuites");
    String[] cipherSuites = cipherSuitesString.split(",");
    Set<String> supportedSuites = new HashSet<String>();

    SSLContext context;
    try {
      context = SSLContext.getDefault();
    }
    catch (NoSuchAlgorithmException e) {
      // Cipher filtering cannot proceed without a default SSLContext, so binding fails.
      throw new IllegalStateException("No default SSL Context has been set.", e);
    }
    supportedSuites.addAll(Arrays.asList(context.getServerSocketFactory().getSupportedCipherSuites()));

    List<String> recognizedCiphers = new ArrayList<String>();

    for (String cipher : cipherSuites) {
      if (supportedSuites.contains(cipher)) {
        recognizedCiphers.add(cipher);
      }
    }

    String result = joinList(recognizedCiphers);
    transportOptions.put("enabledCipherSuites", result);
  }

  /**
   * Joins with commas: ["A","B"] gives "A,B", and an empty list gives "".
   */
  private String joinList(List<String> recognizedCiphers) {
    String result = "";
    for (Iterator<String> it = recognizedCiphers.listIterator(); it.hasNext();) {
      result += it.next();
      if (it.hasNext()) {
        result += ",";
      }
    }
    return result;
  }

  /** (non-Javadoc)
   * @see org.apache.activemq.transport.TransportFactory#compositeConfigure(org.apache.activemq.transport.Transport, org.apache.activemq.wireformat.WireFormat, java.util.Map)
   */
  @SuppressWarnings("rawtypes")
  @Override
  public Transport compositeConfigure(Transport transport, WireFormat format, Map options) {
    Transport rc = transport;
    // Assumes the chain contains an Ah3Transport. The transport properties are applied before the
    // "socket." options are split off.
    Ah3Transport tcpTransport = rc.narrow(Ah3Transport.class);
    IntrospectionSupport.setProperties(tcpTransport, options);

    // Track the "socket." options so we alter the transport too (this can be used to set things
    // like receiveBufferSize or sendBufferSize on the transport).
    Map<String, Object> socketOptions = IntrospectionSupport.extractProperties(options, "socket.");
    tcpTransport.setSocketOptions(socketOptions);

    // If the trace option is set, wrap the transport in a TransportLogger
    if (tcpTransport.isTrace()) {
      try {
        rc = TransportLoggerFactory.getInstance().createTransportLogger(rc,
            tcpTransport.getLogWriterName(), tcpTransport.isDynamicManagement(),
            tcpTransport.isStartLogging(), tcpTransport.getJmxPort());
      }
      catch (Throwable e) {
        // The transport logger is optional. On failure, the unwrapped transport is used instead.
        log.error(String.format("Could not create TransportLogger object for: %s, reason: %s",
            tcpTransport.getLogWriterName(), e), e);
      }
    }

    // Set the InactivityMonitor
    rc = new InactivityMonitor(rc, format);

    // Set up the OpenWireFormat
    if (format instanceof OpenWireFormat) {
      rc = new WireFormatNegotiator(rc, (OpenWireFormat) format,
          tcpTransport.getMinmumWireFormatVersion());
    }
    return rc;
  }

  /**
   * Overriding to specify the Ah3Transport in lieu of the TcpTransport
   * 
   * @param location URI
   * @param wf WireFormat
   * @return Transport
   * @throws UnknownHostException if the remote host cannot be resolved
   * @throws IOException if the transport cannot be created
   * @see org.apache.activemq.transport.tcp.TcpTransportFactory#createTransport(java.net.URI, org.apache.activemq.wireformat.WireFormat)
   */
  protected Transport createTransport(URI location, WireFormat wf) throws UnknownHostException, IOException {
    URI localLocation = null;
    String path = location.getPath();
    // see if the path is a local URI location
    if (path != null && path.length() > 0) {
      int localPortIndex = path.indexOf(':');
      try {
        Integer.parseInt(path.substring(localPortIndex + 1, path.length()));
        String localString = location.getScheme() + ":/" + path;
        localLocation = new URI(localString);
      }
      catch (Exception e) {
        log.warn("path isn't a valid local location for Ah3Transport to use", e);
      }
    }
    SocketFactory socketFactory = createSocketFactory();
    return new Ah3Transport(wf, socketFactory, location, localLocation);
  }

  /**
   * Create the ServerSocketFactory
   * 
   * @return ServerSocketFactory
   */
  protected ServerSocketFactory createServerSocketFactory() {
    // Falls back to the default when no shared factory has been set.
    ServerSocketFactory answer = getServerSocketFactory();
    if (answer == null) {
      answer = ServerSocketFactory.getDefault();
    }
    return answer;
  }

  /**
   * Create a SocketFactory
   * 
   * @return SocketFactory
   */
  protected SocketFactory createSocketFactory() {
    SocketFactory answer = getSocketFactory();
    if (answer == null) {
      answer = SocketFactory.getDefault();
    }
    return answer;
  }
}
