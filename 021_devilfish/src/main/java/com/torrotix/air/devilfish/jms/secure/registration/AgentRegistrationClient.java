package com.torrotix.air.devilfish.jms.secure.registration;

import com.torrotix.air.devilfish.WebUrlListener;
import com.torrotix.air.devilfish.apps.agentcontrol.ProxyTracker;
import com.torrotix.air.devilfish.jms.secure.APIKeyPair;
import com.torrotix.air.devilfish.jms.secure.SecretKeyStore;
import com.torrotix.commons.util.concurrent.NamedThreadFactory;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

/**
 * Obtains this agent's API key pair from the server by sending a certificate-based request to
 * "/rest/agent/generateKey". Registration runs on one background daemon thread, and the running
 * flag allows at most one registration at a time.
 */
public class AgentRegistrationClient
implements WebUrlListener {

    private final static Logger log = Logger.getLogger(AgentRegistrationClient.class);

    // --- Instance --- //

    /**
     * The agent endpoint id of the associated agent.
     */
    private String agentEndpointId;

    /**
     * The Certificate store.
     */
    private CertificateStore certificateStore;

    /**
     * The API key store.
     */
    private SecretKeyStore secretKeyStore;

    /**
     * The Registration protocol.
     */
    private AgentRegistrationProtocol protocol;

    /**
     * The http client.
     */
    private HttpClient httpClient;

    /**
     * The single threaded executor service.
     */
    private ExecutorService executor;

    /**
     * The set of listeners to run regristration with.
     */
    private List<RegistrationListener> listeners;

    /**
     * The key pair listener.
     */
    private SecretKeySaveListener saveListener;

    /**
     * The listener that signals threads waiting on the lock.
     */
    private LockListener awaitListener;

    /**
     * True if I should regenerate my key pair.
     */
    private AtomicBoolean reregistering;

    /**
     * True if running.
     */
    private AtomicBoolean running;

    /**
     * The lock
     */
    private Object lock;

    /**
     * The proxy tracker.
     */
    private ProxyTracker proxyTracker;

    // --- Construction --- //

    public AgentRegistrationClient(String agentEndpointId, CertificateStore certificateStore,
    SecretKeyStore secretKeyStore, AgentRegistrationProtocol protocol, HttpClient httpClient) {
        this(agentEndpointId, certificateStore, secretKeyStore, protocol, httpClient, null);
    }

    /**
     * Constructor.
     * @param certificateStore the CertificateStore must not be null.
     * @param secretKeyStore the secretKeyStore must not be null.
     * @param httpClient the http client. Must not be null.
     */
    public AgentRegistrationClient(String agentEndpointId, CertificateStore certificateStore,
        SecretKeyStore secretKeyStore, AgentRegistrationProtocol protocol, HttpClient httpClient,
        ProxyTracker proxyTracker) {

        // Fail fast: each call throws NullPointerException for a null argument. proxyTracker is
        // the only argument allowed to be null.
        agentEndpointId.getClass();
        certificateStore.getClass();
        protocol.getClass();
        secretKeyStore.getClass();
        httpClient.getClass();

        this.agentEndpointId = agentEndpointId;
        this.certificateStore = certificateStore;
        this.protocol = protocol;
        this.secretKeyStore = secretKeyStore;
        reregistering = new AtomicBoolean(false);
        lock = new Object();
        listeners = new CopyOnWriteArrayList<>();
        awaitListener = new LockListener(lock);
        saveListener = new SecretKeySaveListener(secretKeyStore, agentEndpointId);
        // A single daemon thread runs registrations one after another and does not keep the JVM
        // alive on exit.
        executor = Executors.newSingleThreadExecutor(
            new NamedThreadFactory("AgentRegistration", NamedThreadFactory.ThreadMode.DAEMON));
        running = new AtomicBoolean(false);
        this.httpClient = httpClient;
        this.proxyTracker = proxyTracker;
    }

    // --- Public --- //

    /**
     * WebUrlListener implementation.
     * @param serverUrl the url to use.
     */
    @Override
    public void updateServerUrl(final String serverUrl) {

        try {
            if (log.isTraceEnabled()) {
                log.trace("updateServerUrl: " + serverUrl);
            }

            // Claiming the flag and the key check happen under one monitor, so a caller that finds
            // a key already stored releases the flag before another caller can see it claimed. An
            // update that arrives while a registration runs is ignored, not queued.
            synchronized(running) {
                if (!running.compareAndSet(false, true)) {
                    return;
                }

                // Nothing to do when a key is already stored and no reregistration was requested.
                if (!reregistering.get() && isAPIKeyAvailable()) {
                    running.set(false);
                    return;
                }
            }

            // The task reads the certificate key pair, so a self-signed certificate must exist
            // before it is queued.
            prepareCertificateStore();

            executor.execute(new Runnable() {

                @Override
                public void run() {
                    HttpHost proxy = null;
                    HttpPost post = null;
                    try {
                        log.trace("Running");
                        APIKeyPair keyPair = null;

                        CertificateKeyPair certKeyPair = certificateStore.getCertificateKeyPair(agentEndpointId);

                        String requestContent =
                            protocol.createAgentRequest(certKeyPair);

                        // create post request with a client
                        String baseUrl = serverUrl;
                        //remove trailing '/' characters
                        while (baseUrl.endsWith("/")) {
                            baseUrl = baseUrl.substring(0, baseUrl.length() - 1); // remove the character
                        }
                        post =
                            new HttpPost(baseUrl + "/rest/agent/generateKey");
                        post.setEntity(new StringEntity(requestContent));

                        if (proxyTracker != null) {
                            proxy = proxyTracker.configureRequest(post);
                        }

                        HttpResponse response = httpClient.execute(post);
                        // A non-200 status is only logged. The body is still parsed, and a parse
                        // failure ends up in the catch below.
                        if (response.getStatusLine().getStatusCode() != 200) {
                            log.info(String.format("Could not get new api and secret key: %d %s",
                                response.getStatusLine().getStatusCode(), response.getStatusLine()
                                    .getReasonPhrase()));
                        }
                        String responseContent = EntityUtils.toString(response.getEntity());

                        keyPair = protocol.parseServerResponse(certKeyPair.getKeyPair(),
                            responseContent);

                        // Order matters: the key is saved to the store before listeners run, and
                        // waiters are signalled last.
                        saveListener.registered(keyPair);
                        runListeners(keyPair);
                        awaitListener.registered(keyPair);
                    }
                    catch (Exception e) {
                        // post is null when the failure came before the request was built, so only
                        // then are the url and proxy left out.
                        StringBuilder errMsg = new StringBuilder();
                        errMsg.append("Error registering for secret key");
                        if (post != null) {
                            errMsg.append(" at url: \"").append(post.getURI().toString()).append("\"");
                            if (proxy != null) {
                                errMsg.append(" using proxy ").append(proxy.getHostName());
                                errMsg.append(":").append(proxy.getPort());
                            }
                        }
                        errMsg.append(".");

                        log.error(errMsg, e);
                    }
                    finally {
                        log.trace("release");

                        // Cleared on success and failure alike. If registration failed and no key
                        // was stored, the next url update tries again because the key check fails.
                        reregistering.set(false);

                        running.set(false);

                        log.trace("release done");
                    }
                }
            });
        }
        catch (GeneralSecurityException e) {
            // The task was never queued here, so its finally block will not release the flag; it
            // is released here instead.
            log.error("Error trying to update server url.", e);
            running.set(false);
        }
        catch (IOException e) {
            log.error("Error trying to update server url.", e);
            running.set(false);
        }
    }


    /**
     * Runs the listeners on the given key pair.
     * @param keyPair the APIKeyPair to pass to them.
     */
    private void runListeners(APIKeyPair keyPair) {

        for (RegistrationListener listener : listeners) {
            listener.registered(keyPair);
        }
    }

    /**
     * Add a RegistrationListener.
     * @param listener the RegistrationListener to add.
     */
    public void addRegistrationListener(RegistrationListener listener) {
        listeners.add(listener);
    }

    /**
     * Marks the client to register again with the server on the next server url update.
     */
    public void reregister() {
        // Only sets the flag; registration happens on the next updateServerUrl call.
        reregistering.compareAndSet(false, true);
    }

    /**
     * Registers again with the server at the given url and waits for it to complete.
     * @throws InterruptedException if interrupted.
     */
    public void reregister(String url)
    throws GeneralSecurityException, IOException, InterruptedException {
        // If a registration is already running, updateServerUrl returns at once and this waits for
        // that registration instead.
        reregistering.set(true);
        updateServerUrl(url);
        awaitRegistration();
    }

    /**
     * Waits for the latest registration to complete.
     * @throws InterruptedException if interrupted.
     */
    public void awaitRegistration() throws InterruptedException {
        log.trace("await");

        synchronized(lock) {
            // Returns at once when nothing is running. The 500 ms timed wait re-checks the flag
            // even if a signal is missed, because the flag is cleared after the listeners run.
            // Returning does not mean registration succeeded.
            while (running.get()) {
                log.trace("waiting");
                lock.wait(500);
            }
        }
    }

    // --- Private --- //

    /**
     * Tells if the api key is available.
     * @return True if the API key is available.
     */
    private boolean isAPIKeyAvailable() {
        // A stored API key is what decides whether registration is skipped.
        return secretKeyStore.getApiKey(agentEndpointId) != null;
    }

    /**
     * Prepares the CertificateStore for requesting.
     * @throws GeneralSecurityException if there is trouble getting a cert.
     * @throws IOException if there is trouble writing store.
     */
    private void prepareCertificateStore()
        throws GeneralSecurityException, IOException {
        // An existing certificate is reused; one is generated only when none is stored.
        X509Certificate cert = certificateStore.getCertificate(agentEndpointId);
        if (cert == null) {
            certificateStore.generateSelfSignedCertificate(agentEndpointId);
        }
    }

    // --- Inner Classes --- //

    /**
     * A listener that runs when the client has gotten a new key pair
     * for this agent.
     */
    public static interface RegistrationListener {
        /**
         * Event fired when a new key pair has been generated and received
         *  by the client.
         * @param keyPair the APIKeyPair of the newly registered keys.
         */
        public void registered(APIKeyPair keyPair);
    }
}
