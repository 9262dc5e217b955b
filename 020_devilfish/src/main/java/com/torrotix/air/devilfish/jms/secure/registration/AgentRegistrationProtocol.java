package com.torrotix.air.devilfish.jms.secure.registration;

import com.torrotix.air.devilfish.jms.secure.APIKeyPair;
import com.torrotix.air.securedata.Base64Codec;

import java.security.GeneralSecurityException;
import java.security.KeyPair;

import javax.crypto.Cipher;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * The key registration exchange: the agent sends its certificate, the server answers with an API
 * key and a secret key encrypted to the certificate's public key.
 * Request: {"certificate": Base64 DER}; response: {"apiKey": ..., "secretKey": Base64 RSA cipher text}.
 */
public class AgentRegistrationProtocol {
    private static final String CIPHER = "RSA/ECB/PKCS1Padding";

    private final Base64Codec codec = new Base64Codec();

    public String createAgentRequest(CertificateKeyPair certKeyPair) throws GeneralSecurityException {
        try {
            JSONObject request = new JSONObject();
            request.put("certificate", codec.encodeToString(certKeyPair.getCertificate().getEncoded()));
            return request.toString();
        }
        catch (JSONException e) {
            throw new GeneralSecurityException(e);
        }
    }

    public APIKeyPair parseServerResponse(KeyPair keyPair, String response) throws GeneralSecurityException {
        try {
            JSONObject json = new JSONObject(response);
            Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(Cipher.DECRYPT_MODE, keyPair.getPrivate());
            byte[] secret = cipher.doFinal(codec.decodeFromString(json.getString("secretKey")));
            return new APIKeyPair(json.getString("apiKey"), secret);
        }
        catch (JSONException e) {
            throw new GeneralSecurityException("Bad key registration response", e);
        }
    }
}
