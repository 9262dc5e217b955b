/*
 * Runs the relay's lifecycle. The constructor copies the given properties into an
 * AgentRelayProperties. start logs diagnostics, fills in missing TLS system properties, then
 * registers the agent comm, proxy and codestation services with a ServiceManager and starts them.
 * stop stops that manager and then releases a one-count latch, so a thread blocked in
 * awaitShutdown returns even if stopping throws. A ConfigException during start is logged and
 * passed to the exit callback as status 1; other exceptions are rethrown unchecked.
 */
package com.torrotix.air.agentrelay;

import com.torrotix.air.agentrelay.codestation.RelayCodestationService;
import com.torrotix.air.agentrelay.comm.RelayWebAgentCommService;
import com.torrotix.air.agentrelay.proxy.ProxyService;
import com.torrotix.air.diagnostics.logging.DiagnosticLoggingUtil;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.commons.util.ssl.SSLConfigDetector;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.function.Consumer;

import javax.net.ssl.KeyManagerFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Agent relay service.
 */
public class AgentRelay
    implements Service {
    
    private static final Logger log = LoggerFactory.getLogger(AgentRelay.class);
    
    /**
     * Relative path, so it resolves against the working directory; Main watches it with a
     * ShutdownMonitor.
     */
    static final String SHUTDOWN_FILE_PATH = "var/shutdown";
    
    /**
     * list of user allowed ciphers to be used for TLS with the embedded jms proxy server.
     */
    public static final String SSL_ENABLED_CIPHERS = "install.agentrelay.jms_proxy.enabledCiphers";
    
    /**
     * list of TLS protocols to support
     */
    public static final String SSL_ENABLED_PROTOCOLS = "install.agentrelay.jms_proxy.enabledProtocols";
    
    /**
     * the default encryption algorithm
     */
    public static final String SSL_DEFAULT_ALGORITHM = "install.agentrelay.jms_proxy.algorithm";
    
    /**
     * Service manager.
     */
    private final ServiceManager serviceManager;
    /**
     * Count of one: the first stop call drops it to zero and releases every awaitShutdown caller,
     * and later stop calls leave it at zero.
     */
    private final CountDownLatch shutdownSignal;
    private final AgentRelayProperties configProperties;
    /**
     * Receives the process exit status; Main passes System::exit, so calling it ends the JVM.
     */
    private final Consumer<Integer> exit;
    
    /**
     * Constructor
     * @param config properties
     */
    public AgentRelay(Properties config, Consumer<Integer> exit) {
        this.serviceManager = new ServiceManager();
        this.shutdownSignal = new CountDownLatch(1);
        this.exit = exit;
        // The field is assigned before this check, but the constructor still fails on a null
        // callback.
        Objects.requireNonNull(exit);
        
        configProperties = new AgentRelayProperties();
        // putAll copies the entries, so later changes to the caller's Properties do not reach this
        // relay.
        configProperties.putAll(config);
    }
    
    /**
     * Start the relay.
     */
    @Override
    public void start() {
        try {
            // getVersion reads conf/installed.version from disk, so a missing file raises
            // IOException here before any service is built.
            log.info("Starting agent relay " + configProperties.getRelayName() + " ("
                    + configProperties.getJmsBrokerId() + ") version: " + configProperties.getVersion());
            log.info("=== End Diagnostic Info ===");
    
            DiagnosticLoggingUtil.logStartup();
            
            log.info("=== End Diagnostic Info ===");

            log.info("Connecting to servers: " + configProperties.getWebAgentCommConfig().getServerURIs());

            // Runs before the services are constructed, so the TLS system properties it sets are
            // already in place when they are created.
            initSSLSettings();
            
            RelayWebAgentCommService agentCommService = new RelayWebAgentCommService(this.configProperties);
            this.serviceManager.addService(agentCommService);
            
            this.serviceManager.addService(new ProxyService(configProperties));
            this.serviceManager.addService(new RelayCodestationService());
            // Started only after all three services are registered; an exception before this point
            // leaves no service running.
            this.serviceManager.start();
            
            log.info("Started agent relay");
        }
        catch (ConfigException e) {
            String msg = "Invalid configuration: " + e.getMessage();
            // The stack trace is logged only when debug logging is on; otherwise just the message
            // is logged.
            if (log.isDebugEnabled()) {
                log.error(msg, e);
            }
            else {
                log.error(msg);
            }
            
            // Status 1 marks a configuration failure; if the callback returns, start also returns
            // without starting the services.
            this.exit.accept(1);
        }
        catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
        catch (IOException ioe) {
            throw new RuntimeException(ioe);            
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
    
    /**
     * Stop the relay.
     */
    @Override
    public void stop() {
        try {
            log.info("Stopping agent relay...");
            
            this.serviceManager.stop();
            
            DiagnosticLoggingUtil.logJVMMemoryUsage();
            
            log.info("Stopped agent relay");
        }
        finally {
            // Counting down in finally guarantees that awaitShutdown returns even when stopping a
            // service throws.
            this.shutdownSignal.countDown();
        }
    }

    /**
     * Figure out what my host name is based on what InetAddress thinks it is.
     */
    protected String resolveHostname() {
        // Returned unchanged only when neither the host name nor the IP address can be resolved.
        String hostname = "<unknown>";

        try {
            log.debug("Getting hostname...");
            
            // getCanonicalHostName may do a reverse lookup; if that fails it gives back the
            // address text rather than throwing.
            hostname = InetAddress.getLocalHost().getCanonicalHostName();
            
            log.debug("Hostname is " + hostname);
        }
        catch (UnknownHostException e) {
            try {
                log.debug("Unable to resolve hostname; trying IP address...");
                
                hostname = InetAddress.getLocalHost().getHostAddress();
                
                log.debug("IP address is " + hostname);
            }
            catch (UnknownHostException e1) {
                log.error("Unable to resolve hostname or IP address", e1);
            }
        }
        
        return hostname;
    }
    
    /**
     * Await the shutdown signal.
     * @throws InterruptedException
     */
    public void awaitShutdown() throws InterruptedException {
        this.shutdownSignal.await();
    }
    
    /**
     * Initializes the SSL related settings for the relay jms service and client.
     */
    protected void initSSLSettings() {    
        String verifyServerIdentityString = System.getenv().get("UC_TLS_VERIFY_CERTS");
        
        // parseBoolean is true only for "true" in any case; an unset or other value leaves
        // verify.server.identity untouched.
        if (Boolean.parseBoolean(verifyServerIdentityString)) {
            System.setProperty("verify.server.identity", 
                               verifyServerIdentityString);
        }
        
        // trimToNull turns a blank value into null, so a whitespace-only setting also falls
        // through to detection. Main copies every relay property into system properties, so a
        // value in the properties file wins over detection.
        String sslEnabledProtocols = StringUtil.trimToNull(System.getProperty(SSL_ENABLED_PROTOCOLS));
        
        if (StringUtil.isEmpty(sslEnabledProtocols)) {
            List<String> protocols = SSLConfigDetector.getEnabledProtocols(SSLConfigDetector.SSLMode.SERVER);
            // Joins the detected list with commas, for example ["TLSv1.2","TLSv1.3"] becomes
            // "TLSv1.2,TLSv1.3".
            sslEnabledProtocols = String.join(",", protocols);
            System.setProperty(SSL_ENABLED_PROTOCOLS, sslEnabledProtocols);
        }
        
        String sslEnabledCiphers = StringUtil.trimToNull(System.getProperty(SSL_ENABLED_CIPHERS));
        
        if (StringUtil.isEmpty(sslEnabledCiphers)) {
            // Detection runs for server mode, matching the protocol list above.
            List<String> cipherSuites = SSLConfigDetector.getEnabledCipherSuites(SSLConfigDetector.SSLMode.SERVER);
            sslEnabledCiphers = String.join(",", cipherSuites);
            System.setProperty(SSL_ENABLED_CIPHERS, sslEnabledCiphers);
        }
        
        String defaultAlgorithm = StringUtil.trimToNull(System.getProperty(SSL_DEFAULT_ALGORITHM));

        if (StringUtil.isEmpty(defaultAlgorithm)) {
            // KeyManagerFactory.getDefaultAlgorithm comes from the ssl.KeyManagerFactory.algorithm
            // security property.
            System.setProperty(SSL_DEFAULT_ALGORITHM, KeyManagerFactory.getDefaultAlgorithm());
        }
    }
}
