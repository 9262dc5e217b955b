/*
 * Pins the server's certificate public key for each relay connection and optionally checks the
 * certificate's host name, on top of PublicKeyPinHandlerBase. The pin is keyed by the host of the
 * channel's ServerUri attribute. The check's boolean result, or any error it throws, is delivered
 * through the promise. Host name checking uses the target name given at construction and can be
 * turned off, in which case it always passes.
 */
package com.torrotix.air.agentrelay.comm;

import com.torrotix.air.devilfish.agentcomm.PublicKeyMultiPinDirectory;
import com.torrotix.air.devilfish.agentcomm.PublicKeyPinCheckHelper;
import com.torrotix.air.devilfish.agentcomm.PublicKeyPinHandlerBase;
import com.torrotix.air.devilfish.agentcomm.PublicKeyPinHelperFactory;

import io.netty.channel.ChannelHandlerContext;
import io.netty.util.concurrent.Promise;

import java.net.URI;
import java.util.Objects;

public class RelayPublicKeyPinHandler
extends PublicKeyPinHandlerBase {
    
    private final PublicKeyMultiPinDirectory pinDirectory;
    private final String targetHostName;
    private final boolean verifyHostName;
    private final PublicKeyPinHelperFactory publicKeyPinHelperFactory;

    public RelayPublicKeyPinHandler(
            PublicKeyMultiPinDirectory pinDirectory,
            PublicKeyPinHelperFactory publicKeyPinHelperFactory,
            String targetHostName,
            boolean verifyHostName) {
        super("SSL", false);
        this.pinDirectory = Objects.requireNonNull(pinDirectory);
        this.publicKeyPinHelperFactory = 
                Objects.requireNonNull(publicKeyPinHelperFactory);
        this.targetHostName = Objects.requireNonNull(targetHostName);
        this.verifyHostName = verifyHostName;
    }
    
    @Override
    protected void startPinCheck(ChannelHandlerContext ctx, 
            Promise<Boolean> promise) {
        
        // determine server identity for the pin check helper
        String serverIdentity = getServerIdentity(ctx);
        
        // attempt to check the certificate
        try {
            PublicKeyPinCheckHelper helper = 
                    publicKeyPinHelperFactory.createCheckHelper(
                            pinDirectory, 
                            serverIdentity);
            // The promise carries the helper's boolean, so false is a completed check that did not
            // match, not a failure.
            promise.setSuccess(helper.checkOrSetPinnedPublicKeyAndCertificate(getPeerCertificate()));
        }
        catch (Throwable t) {
            promise.setFailure(t);
        }
    }
    
    /**
     * Throws when the channel has no ServerUri attribute or the URI has no host part.
     */
    private String getServerIdentity(ChannelHandlerContext ctx) {
        URI uri = ctx.channel().attr(UCDAttrKeys.ServerUri).get();
        if (uri == null) {
            throw new RuntimeException("BUG: no server URI");
        }
        String host = uri.getHost();
        if (host == null) {
            throw new RuntimeException("BUG: no server host name");
        }
        return host;
    }
    
    @Override
    protected PeerHostNameVerificationResult verifyPeerHostName(
            ChannelHandlerContext ctx) {
        // When disabled, the target host name is never consulted.
        if (!verifyHostName) {
            return PeerHostNameVerificationResult.OK;
        }
        else {
            return verifyPeerHostNameWithBrowserAlgorithm(ctx, targetHostName);
        }
    }

}
