/*
 * Netty handler that, after an SSL handshake, records the peer's identity on the channel, checks
 * the host name and the certificate, and holds data flow back until a public key pin check
 * completes. Read, write, flush, read-complete and inactive events all go to the IOController,
 * which buffers from the start. If the handshake fails, the host name check fails, or no
 * certificate is presented, the channel is closed as insecure. Otherwise data flow is paused and
 * startPinCheck gets a promise. PinCheckFutureListener resumes data flow when the promise yields
 * true, and closes the channel when it yields false or fails. Subclasses supply the checks by
 * overriding startPinCheck and verifyPeerHostName.
 */
package com.torrotix.air.devilfish.agentcomm;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;
import io.netty.util.concurrent.Future;
import io.netty.util.concurrent.FutureListener;
import io.netty.util.concurrent.Promise;

import java.nio.channels.ClosedChannelException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLException;
import javax.security.auth.x500.X500Principal;

import org.apache.http.conn.ssl.DefaultHostnameVerifier;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/** A base class for handlers that pin the peer's public key. */
public class PublicKeyPinHandlerBase extends SslHandshakeEventHandlerBase {
    private static final Logger log = 
            Logger.getLogger(PublicKeyPinHandlerBase.class);
    
    /**
     * Immutable result. OK is one shared success instance; failed carries the expected host name
     * and what the peer presented.
     */
    public static final class PeerHostNameVerificationResult {
        public static final PeerHostNameVerificationResult OK =
                new PeerHostNameVerificationResult(true, null, null);
        
        public static PeerHostNameVerificationResult failed(
                String expected, 
                String actual) {
            
            return new PeerHostNameVerificationResult(false, expected, actual);
        }
        
        private final boolean ok;
        private final String expected;
        private final String actual;
        
        private PeerHostNameVerificationResult(
                boolean ok, 
                String expected, 
                String actual) {
            
            this.ok = ok;
            this.expected = expected;
            this.actual = actual;
        }
        
        public boolean isOk() {
            return ok;
        }
        
        public String getExpected() {
            // Only failed results carry details, so callers must check isOk first, as
            // onHandshakeSuccess does.
            if (isOk()) {
                throw new IllegalStateException();
            }
            
            return expected;
        }
        
        public String getActual() {
            if (isOk()) {
                throw new IllegalStateException();
            }
            
            return actual;
        }
    }
    
    /**
     * Forwards to the outer overridable method, so the package constructor can substitute a
     * verifier while the default uses the subclass's override.
     */
    class PeerHostNameVerifier {
        PeerHostNameVerificationResult verifyPeerHostName(
                ChannelHandlerContext ctx) {
            
            return PublicKeyPinHandlerBase.this.verifyPeerHostName(ctx);
        }
    }
    
    /**
     * Forwards to the outer startPinCheck in the same way as PeerHostNameVerifier.
     */
    class PinChecker {
        void startPinCheck(
                ChannelHandlerContext ctx, 
                Promise<Boolean> promise) {
            
            PublicKeyPinHandlerBase.this.startPinCheck(ctx, promise);
        }
    }

    private final PinChecker pinChecker;
    private final IOController ioController;
    private final DevilfishAttrHelper attrHelper;
    private final PeerHostNameVerifier peerHostNameVerifier;
    
    // Log handshake failures on closed channels at debug level only. 
    private final boolean suppressLoadBalancerProbes;


    /**
     * Stored in channelActive and read by PinCheckFutureListener; null before the channel becomes
     * active.
     */
    private ChannelHandlerContext ctx;
    
    // Status as of the last pin check.
    private boolean publicKeyValid;
    
    /**
     * Null until a handshake succeeds, so the peer getters below return null before then.
     */
    private SslSessionDetails sslSessionDetails;
    
    
    /** Constructs an instance. */
    public PublicKeyPinHandlerBase(
            String sslHandlerName,
            boolean suppressLoadBalancerProbes) {

        // The null pin checker and host name verifier are replaced by the forwarding defaults in
        // the delegated constructor.
        this(sslHandlerName, null, 
                new IOController(), 
                new DevilfishAttrHelper(), 
                null, 
                suppressLoadBalancerProbes);
    }
    
    /* package */ PublicKeyPinHandlerBase(
            String sslHandlerName,
            PinChecker pinChecker,
            IOController ioController,
            DevilfishAttrHelper attrHelper,
            PeerHostNameVerifier peerHostNameVerifier,
            boolean suppressLoadBalancerProbes) {
        
        super(sslHandlerName);
        
        // A null checker or verifier falls back to the default; ioController and attrHelper must
        // be non-null, and getClass throws otherwise.
        if (pinChecker == null) {
            pinChecker = new PinChecker();
        }
        
        // Ensure non-null.
        ioController.getClass();
        attrHelper.getClass();
        
        if (peerHostNameVerifier == null) {
            peerHostNameVerifier = new PeerHostNameVerifier();
        }
        
        this.pinChecker = pinChecker;
        this.ioController = ioController;
        this.attrHelper = attrHelper;
        this.peerHostNameVerifier = peerHostNameVerifier;
        this.suppressLoadBalancerProbes = suppressLoadBalancerProbes;
    }
    
    SslSessionDetails getSslSessionDetails() {
        return sslSessionDetails;
    }
    
    void setSslSessionDetails(SslSessionDetails sslSessionDetails) {
        this.sslSessionDetails = sslSessionDetails;
    }
    
    /**
     * Overrides must complete the promise with true, false or a failure. Until then the listener
     * never runs and all data stays buffered, as it does with this empty base version.
     */
    protected void startPinCheck(ChannelHandlerContext ctx, Promise<Boolean> promise) {
        // Do nothing for this base class.
    }
    
    protected X509Certificate getPeerCertificate() {
        X509Certificate c = null;
        
        // Read into a local once, so the null check and the call use the same value.
        SslSessionDetails details = sslSessionDetails;
        if (details != null) {
            c = details.getPeerCertificate();
        }
        
        return c;
    }
    
    protected X500Principal getPeerIdentity() {
        X500Principal p = null;
        
        SslSessionDetails details = sslSessionDetails;
        if (details != null) {
            p = details.getPeerPrincipal();
        }
        
        return p;
    }
    
    protected ChannelHandlerContext getChannelHandlerContext() {
        return ctx;
    }

    
    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        // Saved before forwarding, so the pin check listener can reach the context later.
        this.ctx = ctx;
        ctx.fireChannelActive();
    }
    
    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) 
            throws Exception {
        
        // Every data event goes through the IOController, which buffers, forwards or discards it
        // depending on its state.
        ioController.channelRead(ctx, msg);
    }
    
    @Override
    public void write(
            ChannelHandlerContext ctx, 
            Object msg, 
            ChannelPromise promise) throws Exception {
        
        ioController.write(ctx, msg, promise);
    }

    @Override
    public void flush(ChannelHandlerContext ctx) throws Exception {
        ioController.flush(ctx);
    }
    
    @Override
    public void channelReadComplete(ChannelHandlerContext ctx) throws Exception {
        ioController.channelReadComplete(ctx);
    }
    
    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        ioController.channelInactive(ctx);
    }
    
    @Override
    protected boolean onHandshakeSuccess(
            ChannelHandlerContext ctx, 
            SslSessionDetails details) {
        
        // Stored before verifyPeerHostName runs, because verifyPeerHostNameWithBrowserAlgorithm
        // reads the certificate through getPeerCertificate.
        this.sslSessionDetails = details;
        
        { // Log transport event.
            Channel ch = ctx.channel();
            String el = "SSL handshake complete:" +
                    " ch=%s local=%s remote=%s proto=%s cipher=%s" +
                    " peer=%s pubkeyfp=%s";
            el = String.format(el,
                    ch.id(), ch.localAddress(), ch.remoteAddress(),
                    details.getProtocol(), details.getCipherSuite(),
                    details.getPeerName(), details.getPeerPublicKeyFingerprint());
            log.info(el);
        }
        
        Channel ch = ctx.channel();
        X509Certificate peerCrt = details.getPeerCertificate();
        
        // Attach details of the peer. 
        attrHelper.setPeerIdentity(ch, details.getPeerPrincipal());
        // The peer attributes are set before any check, so they are present even on a channel that
        // is about to be closed.
        attrHelper.setPeerCertificate(ch, peerCrt);
        attrHelper.setPeerPublicKey(ch, details.getPeerPublicKey());

        // Confirm host name.
        PeerHostNameVerificationResult verifyResult = 
                peerHostNameVerifier.verifyPeerHostName(ctx);
        // The host name is checked before the null-certificate case, so a missing certificate is
        // reported as a host name failure whenever the verifier rejects it.
        if (!verifyResult.isOk()) {
            String el = "Peer failed host name verification:" +
                    " ch=%s local=%s remote=%s expected={%s} actual={%s}";
            el = String.format(el,
                    ch.id(), ch.localAddress(), ch.remoteAddress(),
                    verifyResult.getExpected(), verifyResult.getActual());
            log.error(el);
            
            ioController.closeInsecureChannel(ctx);
        }
        else if (peerCrt == null) {
            String el = "Peer provided no identifying certificate:" +
                    " ch=%s local=%s remote=%s";
            el = String.format(el,
                    ch.id(), ch.localAddress(), ch.remoteAddress());
            log.error(el);
            
            ioController.closeInsecureChannel(ctx);
        }
        else {
            // Delay data flow until pin check has concluded.
            ioController.pauseDataFlow(ctx);
            
            // The promise belongs to the channel's event loop, so PinCheckFutureListener runs on
            // that loop and can touch IOController state without locking.
            Promise<Boolean> promise = ch.eventLoop().newPromise();
            promise.addListener(new PinCheckFutureListener(details));
            
            // Check the pinned public key.
            if (log.isDebugEnabled()) {
                String el = "Checking pinned public key:" +
                        " ch=%s local=%s remote=%s peer=%s";
                el = String.format(el,
                        ch.id(), ch.localAddress(), ch.remoteAddress(),
                        details.getPeerName());
                log.debug(el);
            }
            
            // Data flow was paused before this call, so even a check that completes its promise at
            // once resumes a paused flow and not a live one.
            pinChecker.startPinCheck(ctx, promise);
        }
        
        return false;
    }
    
    @Override
    protected boolean onHandshakeFailure(ChannelHandlerContext ctx, Throwable cause) {
        Channel ch = ctx.channel();
        {
            Level level = Level.ERROR;

            // Only a top-level ClosedChannelException is lowered to debug; the cause chain is not
            // searched, and any other cause stays at error level.
            if (suppressLoadBalancerProbes
                    &&  cause instanceof ClosedChannelException) {
                // Log closed channels from probes at debug level only.
                level = Level.DEBUG;
            }

            if (log.isEnabledFor(level)) {
                String el = "SSL handshake failed: ch=%s local=%s remote=%s";
                el = String.format(el,
                        ch.id(), ch.localAddress(), ch.remoteAddress());
                log.log(level, el);
            }
        }

        // The channel closes whatever the log level; the level only decides whether the failure is
        // written.
        ioController.closeInsecureChannel(ctx);
        
        return false;
    }
    
    protected PeerHostNameVerificationResult verifyPeerHostName(ChannelHandlerContext ctx) {
        // The base accepts any host; subclasses can override this, for example by calling
        // verifyPeerHostNameWithBrowserAlgorithm.
        return PeerHostNameVerificationResult.OK;
    }

    /**
     * The HTTPS rule: hostName must match a DNS name (or IP) of the peer certificate, or its
     * common name when it has none.
     */
    protected PeerHostNameVerificationResult verifyPeerHostNameWithBrowserAlgorithm(
            ChannelHandlerContext ctx,
            String hostName) {
        
        X509Certificate cert = getPeerCertificate();
        if (cert == null) {
            // With no certificate there is nothing to match, so the result fails with a null
            // actual value.
            return PeerHostNameVerificationResult.failed(hostName, null);
        }
        try {
            // DefaultHostnameVerifier throws SSLException on a mismatch; that exception's message
            // becomes the result's actual value.
            new DefaultHostnameVerifier().verify(hostName, cert);
            return PeerHostNameVerificationResult.OK;
        }
        catch (SSLException e) {
            return PeerHostNameVerificationResult.failed(hostName, e.getMessage());
        }
    }
    
    
    // Context:  Called from netty's event loop.
    class PinCheckFutureListener implements FutureListener<Boolean> {
        /**
         * Kept only to put the peer name into the log lines.
         */
        private final SslSessionDetails details;

        PinCheckFutureListener(SslSessionDetails details) {
            this.details = details;
        }
        
        @Override
        public void operationComplete(Future<Boolean> result) {
            // Uses the outer handler's ctx set in channelActive, not a context passed with the
            // result.
            Channel ch = ctx.channel();
            if (result.isSuccess()) {
                // getNow is read only after isSuccess, so it holds the check's Boolean answer; the
                // answer is also stored in publicKeyValid.
                publicKeyValid =  result.getNow().booleanValue();
                if (publicKeyValid) {
                    // The pin check is successful.
                    // Flush cached data flow and continue processing.
                    if (log.isDebugEnabled()) {
                        String el = "Pin is valid:" +
                                " ch=%s local=%s remote=%s peer=%s";
                        el = String.format(el,
                                ch.id(), ch.localAddress(), ch.remoteAddress(),
                                details.getPeerName());
                        log.debug(el);
                    }
                    
                    // Writes the queued output, flushes if one was requested, then replays the
                    // buffered reads.
                    ioController.resumeDataFlow(ctx);
                }
                else {
                    String el = "Public key invalid:" +
                            " ch=%s local=%s remote=%s peer=%s";
                    el = String.format(el,
                            ch.id(), ch.localAddress(), ch.remoteAddress(),
                            details.getPeerName());
                    log.error(el);
                    
                    // A key that fails the check closes the channel, and IOController then
                    // discards further traffic.
                    ioController.closeInsecureChannel(ctx);
                }
            }
            else {
                String el = "Public key pin check failed:" +
                        " ch=%s local=%s remote=%s peer=%s";
                el = String.format(el,
                        ch.id(), ch.localAddress(), ch.remoteAddress(),
                        details.getPeerName());
                log.error(el, result.cause());
                
                // A failed check, as opposed to a false answer, also closes the channel; the cause
                // is logged with the error message.
                ioController.closeInsecureChannel(ctx);
            }
        }
    }
}
