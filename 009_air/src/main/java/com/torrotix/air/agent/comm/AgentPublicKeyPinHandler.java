/*
 * Runs the public-key pin check and peer host-name check for the agent's TLS connection to the
 * server, as hooks called by PublicKeyPinHandlerBase. The pin is looked up by the host of the
 * server URI stored on the channel, so the key being pinned is tied to that host. Host-name
 * verification uses the separate targetHostName given at construction, and only when
 * verifyHostName is true. The outcome of the pin check is reported through the Promise the base
 * class supplies, not by return value.
 */
package com.torrotix.air.agent.comm;

import com.torrotix.air.devilfish.agentcomm.PublicKeyPin;
import com.torrotix.air.devilfish.agentcomm.PublicKeyPinDirectory;
import com.torrotix.air.devilfish.agentcomm.PublicKeyPinHandlerBase;
import com.torrotix.air.devilfish.agentcomm.PublicKeyPinHelper;
import com.torrotix.air.devilfish.agentcomm.PublicKeyPinHelperFactory;

import io.netty.channel.ChannelHandlerContext;
import io.netty.util.concurrent.Promise;

import java.net.URI;
import java.util.Objects;

/**
 * Channel handler for when Agent connects with the Server.
 */
public class AgentPublicKeyPinHandler extends PublicKeyPinHandlerBase
{
    /**
     * Source of the stored pin for each server host; the lookup key is the URI host from
     * getServerIdentity, not targetHostName.
     */
    private final PublicKeyPinDirectory pinDirectory;
    private final String targetHostName;
    private final boolean verifyHostName;
    private final PublicKeyPinHelperFactory publicKeyPinHelperFactory;

    public AgentPublicKeyPinHandler(PublicKeyPinDirectory pinDirectory,
                               PublicKeyPinHelperFactory publicKeyPinHelperFactory,
                               String targetHostName,
                               boolean verifyHostName)
    {
        super("SSL", false);

        this.pinDirectory = Objects.requireNonNull(pinDirectory);
        this.publicKeyPinHelperFactory = Objects.requireNonNull(publicKeyPinHelperFactory);
        this.targetHostName = Objects.requireNonNull(targetHostName);
        this.verifyHostName = verifyHostName;
    }

    /**
     * Completes the promise with the helper's boolean result, or fails it with any Throwable from
     * the lookup, the helper or the certificate check; getServerIdentity runs before the try
     * block, so its exceptions are thrown to the caller instead of failing the promise.
     */
    @Override
    protected void startPinCheck(ChannelHandlerContext ctx, Promise<Boolean> promise)
    {
        String serverIdentity = getServerIdentity(ctx);

        try
        {
            final PublicKeyPin pin = pinDirectory.getPinForHost(serverIdentity);
            final PublicKeyPinHelper helper = publicKeyPinHelperFactory.create(pin);
            promise.setSuccess(helper.
                    checkOrSetPinnedPublicKeyAndCertificate(getPeerCertificate()));
        } catch (Throwable t) {
            promise.setFailure(t);
        }

    }

    /**
     * @return The server name to associate with the public key pin
     * (which may be used for other purposes besides public key pin checking)
     */
    private String getServerIdentity(ChannelHandlerContext ctx){
        // Reads the URI that must already be set on the channel under UCDAttrKeys.ServerUri; a
        // missing attribute or a URI without a host, such as a relative one, raises a
        // RuntimeException.
        URI uri = ctx.channel().attr(UCDAttrKeys.ServerUri).get();
        if (uri == null) {
            throw new RuntimeException("BUG: no server URI");
        }

            /*
             * Use the host from the HTTP Request Uri
             */
        final String host = uri.getHost();
        if (host == null) {
            throw new RuntimeException("BUG: no server host name");
        }

        return host;
    }

    /**
     * When verifyHostName is false every peer passes; otherwise the result comes from the base
     * class's browser-style check against targetHostName.
     */
    protected PeerHostNameVerificationResult verifyPeerHostName(ChannelHandlerContext ctx) {
        if (!verifyHostName) {
            return PeerHostNameVerificationResult.OK;
        }
        else {
            return verifyPeerHostNameWithBrowserAlgorithm(ctx, targetHostName);
        }
    }
}
