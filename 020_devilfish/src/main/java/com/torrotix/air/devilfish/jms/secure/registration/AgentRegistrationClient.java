/*
 * Registers an agent with a server and stores the API key and secret it gets back. Each server URL
 * update first checks whether a key is already stored. If one is missing or a reregistration was
 * requested, it makes sure a certificate exists, then a single daemon thread posts a
 * protocol-built request to the server's key endpoint. The parsed key pair then goes to the secret
 * store, to the added listeners and finally to the lock listener that wakes waiters. The running
 * flag allows one registration at a time and is cleared on every exit path. awaitRegistration
 * blocks while it is set.
 */
package com.torrotix.air.devilfish.jms.secure.registration;

import com.torrotix.air.devilfish.WebUrlListener;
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
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.entity.StringEntity;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

/**
 * Asynchronously registers an agent with a server 
 * using http. Should only be used on the agent itself.
 */
public class AgentRegistrationClient implements WebUrlListener {
    private static final Logger log = Logger.getLogger(AgentRegistrationClient.class);

    private String agentEndpointId;
    private CertificateStore certificateStore;
    private SecretKeyStore secretKeyStore;
    private AgentRegistrationProtocol protocol;
    private HttpClient httpClient;
    private ExecutorService executor;

    private List<RegistrationListener> listeners;
    private SecretKeySaveListener saveListener;
    /**
     * Shares the lock object with awaitRegistration, so a finished registration can wake threads
     * waiting there.
     */
    private LockListener awaitListener;

    // when true, reregister even if we have an existing api key
    private AtomicBoolean reregistering;

    // when true, registration using executor is currently in process
    private AtomicBoolean running;
    /**
     * Monitor used only for waiting and notifying. The running flag itself is guarded separately
     * by synchronizing on the AtomicBoolean.
     */
    private Object lock;

    /**
     * @param agentEndpointId the agent id to use in key pair generation. must not be null.
     * @param certificateStore the place to put and find certs. must not be null.
     * @param secretKeyStore the place to store api keys. must not be null.
     * @param protocol handles formatting requests and parsing responses. must not be null.
     * @param httpClient the http client to use when communicating with the server. must not be null.
     */
    public AgentRegistrationClient(String agentEndpointId, CertificateStore certificateStore,
            SecretKeyStore secretKeyStore, AgentRegistrationProtocol protocol,
            HttpClient httpClient) {
        // Throws NullPointerException right away for any null argument.
        agentEndpointId.getClass();
        certificateStore.getClass();
        protocol.getClass();
        secretKeyStore.getClass();
        httpClient.getClass();

        this.agentEndpointId = agentEndpointId;
        this.certificateStore = certificateStore;
        this.protocol = protocol;
        this.secretKeyStore = secretKeyStore;
        this.reregistering = new AtomicBoolean(false);
        this.lock = new Object();

        this.listeners = new CopyOnWriteArrayList<RegistrationListener>();
        this.awaitListener = new LockListener(lock);
        this.saveListener = new SecretKeySaveListener(secretKeyStore, agentEndpointId);
        // One daemon worker runs the registration tasks one after another, and a registration
        // still in progress does not keep the JVM alive.
        this.executor = Executors.newSingleThreadExecutor(
                new NamedThreadFactory("AgentRegistration", NamedThreadFactory.ThreadMode.DAEMON));
        this.running = new AtomicBoolean(false);

        this.httpClient = httpClient;
    }

    @Override
    public void updateServerUrl(final String serverUrl) {
        try {
            log.trace("updateServerUrl: " + serverUrl);
            // Holding the running monitor makes claiming the flag and checking for an existing key
            // one step with respect to other callers of this method.
            synchronized (running) {
                if (!running.compareAndSet(false, true)) {
                    // already doing registration
                    return;
                }
                // When a key already exists and no reregistration was requested, no task will run,
                // so the flag claimed above must be released here.
                if (!reregistering.get() && isAPIKeyAvailable()) {
                    // already have api key
                    running.set(false);
                    return;
                }
            }

            // The certificate is prepared on the calling thread. Its exceptions reach the catch
            // blocks below, which release the flag because no task was submitted.
            prepareCertificateStore();
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    HttpPost post = null;
                    try {
                        log.trace("Running");
                        APIKeyPair keyPair = null;

                        CertificateKeyPair certKeyPair = certificateStore
                                .getCertificateKeyPair(agentEndpointId);
                        String requestContent = protocol.createAgentRequest(certKeyPair);

                        post = new HttpPost(serverUrl + "/rest/agent/generateKey");
                        post.setEntity(new StringEntity(requestContent));
                        HttpResponse response = httpClient.execute(post);
                        // A non-200 status is only logged. The body is still read and given to the
                        // protocol parser, whose result or exception decides the outcome.
                        if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                            log.info(String.format("Could not get new api and secret key: %d %s",
                                    response.getStatusLine().getStatusCode(),
                                    response.getStatusLine().getReasonPhrase()));
                        }

                        String responseContent = EntityUtils.toString(response.getEntity());

                        keyPair = protocol.parseServerResponse(certKeyPair.getKeyPair(),
                                responseContent);
                        // Saving first means the store already holds the key when the other
                        // listeners run. The lock listener goes last so that waiters wake only
                        // after all of them.
                        saveListener.registered(keyPair);
                        runListeners(keyPair);
                        awaitListener.registered(keyPair);
                    }
                    catch (Exception e) {
                        StringBuilder errMsg = new StringBuilder();
                        errMsg.append("Error registering for secret key");
                        if (post != null) {
                            errMsg.append(" at url: \"").append(post.getURI().toString()).append("\"");
                            HttpParams params = httpClient.getParams();
                            HttpHost proxyHost = (HttpHost) params.getParameter(
                                    ConnRoutePNames.DEFAULT_PROXY);
                            if (proxyHost != null) {
                                errMsg.append(" using proxy ").append(proxyHost.getHostName());
                                errMsg.append(":").append(proxyHost.getPort());
                            }
                        }
                        errMsg.append(".");
                        log.error(errMsg, e);
                    }
                    finally {
                        log.trace("release");
                        // Clearing both flags in finally lets the next URL update start a
                        // registration whether this one succeeded or failed. A requested
                        // reregistration is consumed either way.
                        reregistering.set(false);
                        running.set(false);
                        log.trace("release done");
                    }
                }
            });
            return;
        }
        catch (GeneralSecurityException e) {
            running.set(false);
            log.error("Error trying to update server url.", e);
        }
        catch (IOException e) {
            running.set(false);
            log.error("Error trying to update server url.", e);
        }
    }

    /**
     * Iterating the copy-on-write list keeps this loop unaffected by listeners added concurrently.
     */
    private void runListeners(APIKeyPair keyPair) {
        for (RegistrationListener listener : listeners) {
            listener.registered(keyPair);
        }
    }

    /**
     * Add a listener that is invoked after a successful registration.
     */
    public void addRegistrationListener(RegistrationListener listener) {
        listeners.add(listener);
    }

    /**
     * Register again with the server on the next server url update.
     */
    public void reregister() {
        // Only sets the flag. The next updateServerUrl call that finds no registration running
        // acts on it.
        reregistering.compareAndSet(false, true);
    }

    /**
     * Requests reregistration, starts it against the given URL and blocks until no registration is
     * running.
     */
    public void reregister(String url) throws GeneralSecurityException, IOException,
            InterruptedException {
        reregistering.set(true);
        updateServerUrl(url);
        awaitRegistration();
    }

    /**
     * Wait for the registration to complete.
     */
    public void awaitRegistration() throws InterruptedException {
        log.trace("await");
        synchronized (lock) {
            // The 500 ms wait makes the loop re-check running even when a notification is missed.
            // Since the lock listener notifies before the flag clears, the caller returns at most
            // about 500 ms after the task finishes.
            while (running.get()) {
                log.trace("waiting");
                lock.wait(500L);
            }
        }

    }

    private boolean isAPIKeyAvailable() {
        // A key counts as available as soon as the store returns any API key for this endpoint.
        return secretKeyStore.getApiKey(agentEndpointId) != null;
    }

    private void prepareCertificateStore() throws GeneralSecurityException, IOException {
        X509Certificate cert = certificateStore.getCertificate(agentEndpointId);
        // getCertificate also returns null when the stored certificate belongs to another endpoint
        // id, so in that case a new certificate is generated and replaces it.
        if (cert == null) {
            certificateStore.generateSelfSignedCertificate(agentEndpointId);
        }
    }


    /**
     * You can listen for the registration with a server 
     * completing.
     */
    public interface RegistrationListener {
        /**
         * @param keyPair the result of the registration. may be null.
         */
        void registered(APIKeyPair keyPair);
    }
}
