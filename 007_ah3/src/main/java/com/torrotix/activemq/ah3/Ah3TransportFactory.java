/*
 * Creates Ah3Transport clients and Ah3TransportServer listeners in place of the plain TCP ones.
 * The socket factories and the hostname-verification flag are static and shared by every factory
 * instance, so they must be set before transports are created. createTransport builds the client
 * transport, and compositeConfigure applies URI options to it and stacks the logger, inactivity
 * monitor and OpenWire negotiator around it. doBind applies URI options to the server and drops
 * cipher suites that this JVM does not support.
 */
package com.torrotix.activemq.ah3;

import com.torrotix.commons.util.ssl.SSLContextProtocolDetector;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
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

public class Ah3TransportFactory extends TcpTransportFactory {

    static private final Log log = LogFactory.getLog(Ah3TransportFactory.class);

    /**
     * Null until a setter runs; the create methods then fall back to the JVM default factories.
     */
    private static SocketFactory socketFactory;
    private static ServerSocketFactory serverSocketFactory;

    /**
     * Read by createTransport for each new client transport, so a change affects only transports
     * created afterwards.
     */
    private static boolean verifyHostName = false;

    /**
     * @return AH3 SocketFactory (if specified), or null.
     * @see #setSocketFactory(SocketFactory)
     */
    static public synchronized SocketFactory getSocketFactory() {
        return socketFactory;
    }

    /**
     * Set an AH3 SocketFactory to use when connecting.
     */
    static public synchronized void setSocketFactory(SocketFactory socketFactory) {
        Ah3TransportFactory.socketFactory = socketFactory;
    }

    /**
     * @return AH3 ServerSocketFactory (if specified), or null.
     * @see #setServerSocketFactory(ServerSocketFactory)
     */
    static public synchronized ServerSocketFactory getServerSocketFactory() {
        return serverSocketFactory;
    }

    /**
     * Set an AH3 ServerSocketFactory to use when binding.
     */
    static public synchronized void setServerSocketFactory(ServerSocketFactory serverSocketFactory) {
        Ah3TransportFactory.serverSocketFactory = serverSocketFactory;
    }

    static public synchronized boolean isVerifyHostName() {
        return verifyHostName;
    }

    static public synchronized void setVerifyHostName(boolean verifyHostName) {
        Ah3TransportFactory.verifyHostName = verifyHostName;
    }

    /**
     * @see org.apache.activemq.transport.tcp.TcpTransportFactory#doBind(java.net.URI)
     */
    public TransportServer doBind(URI location) throws IOException {
        try {
            // Copied into a mutable map because the options are applied to the server and then
            // split by prefix below.
            Map<String, String> options = new HashMap<String, String>(URISupport.parseParameters(location));
            ServerSocketFactory factory = createServerSocketFactory();
            Ah3TransportServer server = new Ah3TransportServer(this, location, factory);
            server.setWireFormatFactory(createWireFormatFactory(options));
            IntrospectionSupport.setProperties(server, options);
            // Options prefixed "transport." are collected separately and passed to the server as
            // transport options rather than set on the server itself.
            Map<String, Object> transportOptions = IntrospectionSupport.extractProperties(options, "transport.");
            if (transportOptions.containsKey("enabledCipherSuites")) {
                fixCipherSuites(transportOptions);
            }
            server.setTransportOption(transportOptions);
            // Binding happens only after the wire format and every option are in place.
            server.bind();

            return server;
        }
        catch (URISyntaxException e) {
            throw IOExceptionSupport.create(e);
        }
    }


    /**
     * Keeps only the listed suites the detector reports as supported, in their original order.
     * Example: "A,B,C" with A and C supported becomes "A,C". An entry with surrounding spaces does
     * not match, because entries are not trimmed.
     */
    private void fixCipherSuites(Map<String, Object> transportOptions) {
        String cipherSuitesString = (String) transportOptions.get("enabledCipherSuites");
        // The value is cast to String, so a non-string value for this key fails here.
        String[] cipherSuites = cipherSuitesString.split(",");

        // Get a list of supported suites.
        Set<String> supportedSuites = new HashSet<String>();
            // read the detected ciphers from SSLContextProtocolDetector
        String[] detectedCipherSuites = SSLContextProtocolDetector.getSupportedCipherSuites();
        supportedSuites.addAll(Arrays.asList(detectedCipherSuites));

        List<String> recognizedCiphers = new ArrayList<String>();


        // Remove cipher suites not supported by THIS jvm.
        for (String cipher : cipherSuites) {
            if (supportedSuites.contains(cipher)) {
                recognizedCiphers.add(cipher);
            }
        }

        String result = joinList(recognizedCiphers);

        transportOptions.put("enabledCipherSuites", result);
    }

    /**
     * Joins the names with commas and no trailing separator; ["A","C"] gives "A,C".
     */
    private String joinList(List<String> recognizedCiphers) {
        String result = "";

        Iterator<String> it = recognizedCiphers.listIterator();
        while (it.hasNext()) {
            result += it.next();
            if (it.hasNext()) {
                result += ",";
            }
        }

        return result;
    }

    /**
     * Configures the Ah3Transport and wraps it with the optional logger,
     * the inactivity monitor and, for OpenWire, the wire format negotiator.
     * @see org.apache.activemq.transport.tcp.TcpTransportFactory#compositeConfigure(org.apache.activemq.transport.Transport, org.apache.activemq.wireformat.WireFormat, java.util.Map)
     */
    public Transport compositeConfigure(Transport transport, WireFormat format, Map options) {
        
        Transport rc = transport;
        Ah3Transport ah3Transport = (Ah3Transport)transport.narrow(Ah3Transport.class);
        // URI options are set on the transport before its trace settings are read below, so trace
        // and logger settings from the URI take effect.
        IntrospectionSupport.setProperties(ah3Transport, options);
        // Options prefixed "socket." are handed to the transport as socket options.
        Map<String, Object> socketOptions = IntrospectionSupport.extractProperties(options, "socket.");
        ah3Transport.setSocketOptions(socketOptions);
        if (ah3Transport.isTrace()) {
            try {
                rc = TransportLoggerFactory.getInstance().createTransportLogger(
                        transport,
                        ah3Transport.getLogWriterName(),
                        ah3Transport.isDynamicManagement(),
                        ah3Transport.isStartLogging(),
                        ah3Transport.getJmxPort());
            } catch (Throwable e) {
                // If the logger cannot be created, the error is logged and the unwrapped transport
                // is used.
                log.error(String.format("Could not create TransportLogger object for: %s, reason: %s", ah3Transport.getLogWriterName(), e), e);
            }
        }
        // The wrapping order matters: the logger sits nearest the socket, the inactivity monitor
        // wraps it, and the negotiator, when added, is outermost.
        rc = new InactivityMonitor(rc, format);

        // Only need to check for openWire formats.
        if (format instanceof OpenWireFormat) {
            rc = new WireFormatNegotiator(rc, (OpenWireFormat) format, ah3Transport.getMinmumWireFormatVersion());
        }
        return rc;
    }
    
    /**
     * @see org.apache.activemq.transport.tcp.TcpTransportFactory#createTransport(java.net.URI, org.apache.activemq.wireformat.WireFormat)
     * 
     * This method is necessary to instantiate our implementation class.
     */
    protected Transport createTransport(URI location, WireFormat wf) throws java.net.UnknownHostException, IOException {
        URI localLocation = null;
        String path = location.getPath();
        if (path != null && path.length() > 0) {
            int localPortIndex = path.indexOf(':');
            try {
                Integer.parseInt(path.substring(localPortIndex + 1, path.length()));
                String localString = location.getScheme() + ":/" + path;
                localLocation = new URI(localString);
            }
            catch (Exception e) {
                // ignore invalid path
                log.warn("path isn't a valid local location for Ah3Transport to use", e);
            }
        }
        SocketFactory factory = createSocketFactory();
        // The verification flag is captured now, so later changes to it do not affect this
        // transport.
        return new Ah3Transport(wf, factory, location, localLocation, isVerifyHostName());
    }

    /**
     * Uses the configured static factory if one was set, otherwise the JVM default.
     */
    protected ServerSocketFactory createServerSocketFactory() {
        ServerSocketFactory factory = getServerSocketFactory();
        if (factory == null) {
            factory = ServerSocketFactory.getDefault();
        }
        return factory;
    }

    protected SocketFactory createSocketFactory() {
        SocketFactory factory;
        factory = getSocketFactory();
        if (factory == null) {
            factory = SocketFactory.getDefault();
        }
        return factory;
    }
}
