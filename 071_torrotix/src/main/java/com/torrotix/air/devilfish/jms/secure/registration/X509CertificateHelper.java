package com.torrotix.air.devilfish.jms.secure.registration;

import com.torrotix.air.securedata.FingerPrinter;

import java.security.PublicKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Iterator;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

import org.apache.log4j.Logger;

public class X509CertificateHelper {
    private static final Logger log = Logger.getLogger(X509CertificateHelper.class);
    private static final String ucdAgentPrefix = "ucd-agent";

    private final X509Certificate certificate;

    public X509CertificateHelper(X509Certificate certificate) {
        this.certificate = certificate;
    }

    public X509Certificate getCertificate() {
        return certificate;
    }

    public PublicKey getPublicKey() {
        return certificate.getPublicKey();
    }

    /**
     * Both bounds are inclusive and compared to the millisecond against the local clock.
     */
    public boolean isValid() {
        long now = System.currentTimeMillis();

        long notAfter = certificate.getNotAfter().getTime();
        long notBefore = certificate.getNotBefore().getTime();

        return now >= notBefore && now <= notAfter;
    }

    /**
     * Returns the common name in the subject DN.
     *
     * @return the common name in the subject DN or null if not found or if invalid.
     */
    public String getCN() {
        String dn = certificate.getSubjectX500Principal().getName();
        try {
            LdapName ldapName = new LdapName(dn);
            // LdapName lists RDNs from the rightmost one in the string. With several CNs, the
            // rightmost CN wins.
            for (Iterator i=ldapName.getRdns().iterator(); i.hasNext();) {
                Rdn rdn = (Rdn) i.next();
                if (rdn.getType().equalsIgnoreCase("CN")) {
                    return rdn.getValue().toString();
                }
            }
            return null;
        }
        catch (InvalidNameException e) {
            if (log.isDebugEnabled()) {
                log.debug("Error reading DN: "+dn, e);
            }
            return null;
        }
    }

    /**
     * This hashes only the public key. The result stays the same for any certificate issued for
     * the same key.
     */
    public String getMD5PublicKeyFingerPrint() {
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
     * Returns the UCD agent endpoint ID taken from the subject DN.
     *
     * @return the UCD agent endpoint ID taken from the subject DN or null if not found.
     */
    public String getAgentEndpointID() {
        // Same as getEndpointID("ucd-agent").
        return getEndpointID(ucdAgentPrefix);
    }

    /**
     * Returns the endpoint ID following the given prefix in the subject DN's common name.
     *
     * @return the endpoint ID taken from the subject DN or null if not found.
     */
    public String getEndpointID(String prefix) {
        // The dash is added to the parameter here, so "ucd-agentX" does not match "ucd-agent".
        prefix += '-';

        String cn = getCN();
        if (cn == null || !cn.startsWith(prefix)) {
            return null;
        }

        String id = cn.substring(prefix.length());
        // CN "ucd-agent-42" gives "42". CN "ucd-agent-" gives an empty id, which is returned as
        // null, the same as not found.
        return id.isEmpty() ? null : id;
    }
}
