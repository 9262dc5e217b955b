package com.torrotix.activemq.ah3;

import java.io.IOException;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;

import javax.net.ServerSocketFactory;

import org.apache.activemq.transport.Transport;
import org.apache.activemq.transport.tcp.TcpTransportServer;
import org.apache.activemq.wireformat.WireFormat;

/**
 * Use the alternate Transport in this class
 * 
 */
public class Ah3TransportServer
    extends TcpTransportServer {

  /**
   * Constructor
   * 
   * @param factory Ah3TransportFactory
   * @param location URI
   * @param serverSocketFactory ServerSocketFactory
   * @throws IOException if the server cannot be created
   * @throws URISyntaxException location URI syntax problem
   */
  public Ah3TransportServer(Ah3TransportFactory factory, URI location,
      ServerSocketFactory serverSocketFactory) throws IOException, URISyntaxException {
    // The factory passed here is the one that configures transports built by this server.
    super(factory, location, serverSocketFactory);
  }

  /* (non-Javadoc)
   * @see org.apache.activemq.transport.tcp.TcpTransportServer#createTransport(java.net.Socket, org.apache.activemq.wireformat.WireFormat)
   */
  @Override
  protected Transport createTransport(Socket socket, WireFormat format) throws IOException {
    // Wraps every accepted socket in Ah3Transport, so server-side connections get the same
    // logging, keep-alive suppression and timeout handling.
    return new Ah3Transport(format, socket);
  }
}
