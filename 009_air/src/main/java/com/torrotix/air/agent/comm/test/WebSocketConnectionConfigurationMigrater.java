/*
 * Tests agent communication settings built from an initial server URI and an optional relay URI,
 * then hands the settings that reach the pass threshold to the agent control. testConnection picks
 * the trust settings from the identity-verification flag. Each attempt builds fresh properties,
 * runs the tester with a new result collector, and throws unless the threshold is met. The agent
 * ID, keystore path, keystore password and pinning flag go into every property set. The two
 * interface migration methods do nothing.
 */
package com.torrotix.air.agent.comm.test;

import com.torrotix.air.agent.AgentControl;
import com.torrotix.air.agent.AgentPathHelper;
import com.torrotix.air.agent.CompactAgentWorker;
import com.torrotix.air.agent.ConnectionConfigurationMigrater;
import com.torrotix.air.agent.WebAgentCommConfig;
import com.torrotix.air.agent.comm.api.ApiClientFactory;
import com.torrotix.air.agent.comm.test.WebSocketConfigTestListener.TestFail;
import com.torrotix.air.devilfish.agentcomm.AgentId;
import com.torrotix.air.devilfish.agentcomm.api.ConnectionValidationException;

import java.io.File;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertPathValidatorException;
import java.util.Properties;

public class WebSocketConnectionConfigurationMigrater implements
        ConnectionConfigurationMigrater {
    private final WebSocketConfigTester tester;
    private final ConfigFactory configFactory;
    private final AgentId agentId;
    private final AgentControl agentControl;
    private final File keystorePath;
    private final String keystorePasswordCrypt;
    private final boolean verifyServerIdentity;
    private final boolean usePublicKeyPinning;

    /**
     * Each call builds a new WebAgentCommConfig from the given properties with a fresh path
     * helper; the package-private constructor accepts any ConfigFactory in its place.
     */
    static class ConfigFactory {
        WebAgentCommConfig create(Properties props) {
            return new WebAgentCommConfig(AgentPathHelper.create(), props);
        }
    }

    public WebSocketConnectionConfigurationMigrater(AgentId agentId, AgentControl agentControl,
            File keystorePath, String keystorePasswordCrypt, boolean verifyServerIdentity,
            boolean usePublicKeyPinning) {
        // The public constructor wires in a tester backed by a new ApiClientFactory and the
        // default ConfigFactory.
        this(new WebSocketConfigTester(new ApiClientFactory()), new ConfigFactory(), agentId,
                agentControl,
                keystorePath, keystorePasswordCrypt, verifyServerIdentity, usePublicKeyPinning);
    }

    WebSocketConnectionConfigurationMigrater(WebSocketConfigTester tester,
            ConfigFactory configFactory, AgentId agentId, AgentControl agentControl,
            File keystorePath, String keystorePasswordCrypt, boolean verifyServerIdentity,
            boolean usePublicKeyPinning) {
        this.tester = tester;
        // Each object argument is checked in turn, and the first null throws NullPointerException
        // so no instance is built; the two booleans need no check.
        this.tester.getClass(); // verify non-null

        this.configFactory = configFactory;
        this.configFactory.getClass(); // verify non-null

        this.agentId = agentId;
        this.agentId.getClass(); // verify non-null

        this.agentControl = agentControl;
        this.agentControl.getClass(); // verify non-null

        this.keystorePath = keystorePath;
        this.keystorePath.getClass(); // verify non-null

        this.keystorePasswordCrypt = keystorePasswordCrypt;
        this.keystorePasswordCrypt.getClass(); // verify non-null

        this.verifyServerIdentity = verifyServerIdentity;
        this.usePublicKeyPinning = usePublicKeyPinning;
    }

    /**
     * With identity verification on, the system trust store is tried first. Only a certificate
     * path failure in the cause chain or its suppressed exceptions leads to a retry with the
     * agent keystore as trust
     * store; any other failure is rethrown. With verification off, no trust store is set. migrate
     * runs only after a configuration reaches the threshold, because testWithProps throws
     * otherwise.
     */
    @Override
    public void testConnection(String initialServerUri, String initialRelayUri, String verifyId,
            int threshold) throws Exception {
        Properties workingConfig;
        if (verifyServerIdentity) {
            try {
                workingConfig = testWithSystemTrustStore(initialServerUri, initialRelayUri,
                        verifyId, threshold);
            } catch (Exception e) {
                // The first attempt's exception is searched, including a threshold failure whose
                // per-path failures are suppressed. Any other failure propagates and no fallback
                // runs; a failure of the fallback also propagates.
                if (!certValidationFailed(e)) {
                    throw e;
                }
                //try again with agent keystore
                workingConfig = testWithAgentKeystoreTrustStore(initialServerUri, initialRelayUri,
                        verifyId, threshold);
            }
        } else {
            // Without verification, neither the identity flag nor any truststore entry is set;
            // pinning still follows usePublicKeyPinning.
            workingConfig = testWithNoTrustStore(initialServerUri, initialRelayUri, verifyId,
                    threshold);
        }

        migrate(workingConfig);
    }

    private Properties testWithNoTrustStore(String initialServerUri, String initialRelayUri,
            String verifyId, int threshold) {
        Properties props = createAgentProperties(initialServerUri, initialRelayUri);
        return testWithProps(props, verifyId, threshold);
    }

    private Properties testWithSystemTrustStore(String initialServerUri, String initialRelayUri,
            String verifyId, int threshold) {
        Properties props = createAgentProperties(initialServerUri, initialRelayUri);
        // Only the identity flag is added; leaving agentcomm.truststore unset is what separates
        // this attempt from the agent keystore attempt.
        props.put("verify.server.identity", "true");

        return testWithProps(props, verifyId, threshold);
    }

    private Properties testWithAgentKeystoreTrustStore(String initialServerUri,
            String initialRelayUri, String verifyId, int threshold) {
        Properties props = createAgentProperties(initialServerUri, initialRelayUri);
        props.put("verify.server.identity", "true");
        // The trust store is the same file and password string already set as the agent keystore.
        props.put("agentcomm.truststore", keystorePath.getAbsolutePath());
        props.put("agentcomm.truststore.password", keystorePasswordCrypt);

        return testWithProps(props, verifyId, threshold);
    }

    private Properties testWithProps(Properties props, String verifyId, int threshold) {
        WebAgentCommConfig config = configFactory.create(props);
        // A new collector per attempt means results from an earlier attempt never count toward
        // this one's threshold.
        WebSocketConfigTestResultCollector collector = new WebSocketConfigTestResultCollector();
        tester.test(verifyId, config, collector);
        WebSocketConfigTestResult result = collector.getResult();

        if (!result.isPassThresholdReached(threshold)) {
            ConnectionValidationException e = new ConnectionValidationException(
                    "Failed to reach connection threshold: " + threshold);
            // Each failed path becomes a suppressed RuntimeException that names the path and wraps
            // its failure, which lets certValidationFailed find certificate errors from any path.
            for (TestFail fail : result.getFails()) {
                e.addSuppressed(new RuntimeException("path=" + fail.getTest().getPath(),
                        fail.getFailure()));
            }

            throw e;
        }
        // Returns the tested props object itself, so migrate receives exactly the settings that
        // passed.
        return props;
    }

    private Properties createAgentProperties(String initialServerUri, String initialRelayUri) {
        Properties props = new Properties();
        // Properties rejects null values, so a null server URI throws NullPointerException here,
        // while the relay URI is guarded below.
        props.put("agentcomm.server.uri", initialServerUri);
        // no relay: the message has no relayUri
        if (initialRelayUri != null) {
            props.put("agentcomm.proxy.uri", initialRelayUri);
        }
        // The agent ID and keystore entries are set the same way in every attempt, whatever the
        // trust mode.
        props.put("locked/agent.id", agentId.getEndpointId());
        
        props.put("agentcomm.publicKeyPinCheck.enabled", String.valueOf(usePublicKeyPinning));

        props.put("locked/agent.keystore", keystorePath.getAbsolutePath());
        props.put("locked/agent.keystore.pwd", keystorePasswordCrypt);

        return props;
    }

    private void migrate(Properties props) throws Exception {
        // A CompactAgentWorker gets all four values, with null for entries the passing attempt did
        // not set; for example, truststore and password are both null after a system-store or
        // no-trust-store pass.
        if (agentControl instanceof CompactAgentWorker) {
            CompactAgentWorker compactAgentWorker = (CompactAgentWorker) agentControl;
            compactAgentWorker.migrateCommunicationConfiguration(
                    props.getProperty("agentcomm.server.uri"),
                    props.getProperty("agentcomm.proxy.uri"),
                    props.getProperty("agentcomm.truststore"),
                    props.getProperty("agentcomm.truststore.password"));
        } else {
            // Other agent controls are migrated only when identity verification is off; with it
            // on, nothing is migrated for them.
            if (!verifyServerIdentity) {
                agentControl.migrateCommunicationConfiguration(
                        props.getProperty("agentcomm.server.uri"),
                        props.getProperty("agentcomm.proxy.uri"));
            }
        }
    }

    /**
     * Walks the cause chain and recursively searches each suppressed exception with its own
     * causes, returning true at the first CertPathValidatorException or CertPathBuilderException.
     * For example, a threshold failure whose suppressed path error was caused by a
     * CertPathValidatorException returns true.
     */
    private boolean certValidationFailed(Throwable cause) {
        // Search through the "cause" chain for cert-validation problems
        while (cause != null) {
            if (cause instanceof CertPathValidatorException) {
                return true;
            }

            if (cause instanceof CertPathBuilderException) {
                return true;
            }

            for (Throwable suppressed : cause.getSuppressed()) {
                if (certValidationFailed(suppressed)) {
                    return true;
                }
            }

            cause = cause.getCause();
        }

        return false;
    }

    /**
     * Both interface migration calls are no-ops; settings change only through testConnection.
     */
    @Override
    public void migrateConnectionConfiguration(String serverUri, String relayUri)
            throws Exception {
        // No-op
    }

    @Override
    public void revertConnectionConfiguration() throws Exception {
        // No-op
    }
}
