package com.torrotix.air.devilfish.jms.secure.registration;

import com.torrotix.air.securedata.FingerPrinter;

import java.security.PublicKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

import org.apache.log4j.Logger;

/**
 * Utilities for handling an X509 Certificate.
 */
public class X509CertificateHelper {

    private static final Logger log = Logger.getLogger(X509CertificateHelper.class);

    private static final String ucdAgentPrefix = "ucd-agent";

    private final X509Certificate certificate;

    public X509CertificateHelper(
            X509Certificate certificate) {
        this.certificate = certificate;
    }

    public X509Certificate getCertificate() {
        return certificate;
    }

    public PublicKey getPublicKey() {
        return certificate.getPublicKey();
    }

    /**
     * @return whether the current date is within the validity range of the certificate.
     */
    public boolean isValid() {
        long now = System.currentTimeMillis();
        long endTime = certificate.getNotAfter().getTime();
        long startTime = certificate.getNotBefore().getTime();
        // Both bounds are inclusive, to the millisecond, against the system clock at each call.
        return now >= startTime && now <= endTime;

    }

    /**
     * @return the CN value from the Subject Distinguished Name field, or null if there is a format
     *         error in parsing or no CN field is present.
     */
    public String getCN() {
        // getName() returns the RFC 2253 form, which LdapName parses.
        String dnStr = certificate.getSubjectX500Principal().getName();
        try {
            LdapName ldn = new LdapName(dnStr);
            // getRdns lists RDNs right to left, so with several CN entries the rightmost one in
            // the printed DN wins.
            for (Rdn rdn : ldn.getRdns()) {
                if (rdn.getType().equalsIgnoreCase("CN")) {
                    // getValue returns an Object; toString gives the unescaped text for string
                    // values.
                    String cnValue = rdn.getValue().toString();
                    return cnValue;
                }
            }
        } catch (InvalidNameException e) {
            if (log.isDebugEnabled()) {
                log.debug("Error reading DN: " + dnStr, e);
            }
        }
        return null;
    }

    public String getMD5PublicKeyFingerPrint() {
        // Fingerprints only the public key, so it stays the same across certificates reissued with
        // the same key.
        return FingerPrinter.hexMD5().fingerprint(getPublicKey());
    }

    public String getMD5Fingerprint() throws CertificateEncodingException {
        return FingerPrinter.hexMD5().fingerprint(certificate);
    }

    public String getSHA1Fingerprint() throws CertificateEncodingException {
        return FingerPrinter.hexSHA1().fingerprint(certificate);
    }
    
    public String getSHA256Fingerprint() throws CertificateEncodingException {
        return FingerPrinter.hexSHA256().fingerprint(certificate);
    }
    
    
    /**
     * @return Agent ID set in the cert.
     */
    public String getAgentEndpointID() {
        return getEndpointID(ucdAgentPrefix);
    }
    
    /**
     * @return the part of the CN following "prefix-", or null if absent or empty.
     */
    public String getEndpointID(String prefix) {
        // For example, prefix "ucd-agent" with CN "ucd-agent-1234" gives "1234", while CN
        // "ucd-agent-" gives null. The match is case-sensitive.
        String expectedLeadingStr = prefix + "-";
        String endPointIdCandidate = getCN();
        if (endPointIdCandidate != null && endPointIdCandidate.startsWith(expectedLeadingStr)) {
            String endPointId = endPointIdCandidate.substring(expectedLeadingStr.length());
            if (!endPointId.isEmpty()) {
                return endPointId;
            }
        }
        return null;
    }
    
}
