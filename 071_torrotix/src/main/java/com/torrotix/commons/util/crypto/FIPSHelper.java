/*
 * Checks and sets up FIPS mode on IBM Java using a system property, two security properties and
 * the order of the JCE providers. isFipsRequested reads the flag once and caches it. isFipsEnabled
 * lazily computes, through initIsFipsEnabled, whether the IBMJCEFIPS provider is the most
 * preferred one and both SSL socket factory properties name the IBM classes, then caches the
 * result. enableFips, when FIPS is requested but not yet enabled, checks the vendor and Java
 * version, writes both socket factory properties, inserts the provider first, then marks FIPS as
 * enabled without re-running the checks.
 */
package com.torrotix.commons.util.crypto;

import com.torrotix.commons.util.logging.LogUtil;

import java.lang.reflect.Constructor;
import java.security.Provider;
import java.security.Security;
import java.util.Locale;

import org.apache.log4j.Logger;

/**
 * Helper class for managing FIPS 140-2 compliance within an IBM Java environment.
 * 
 */
public class FIPSHelper {
    // -------------------------------------- Static Members

    private static final Logger log = Logger.getLogger(FIPSHelper.class);
    
    /**
     * Read through Boolean.getBoolean, so FIPS counts as requested only when this system property
     * equals "true", ignoring case.
     */
    public static final String IBM_FIPS_FLAG = "com.ibm.jsse2.usefipsprovider"; //$NON-NLS-1$
    /**
     * These security property keys are read by initIsFipsEnabled and written by enableFips.
     */
    public static final String SSL_SOCKET_FACTORY_PROVIDER = "ssl.SocketFactory.provider"; //$NON-NLS-1$
    public static final String SSL_SERVER_SOCKET_FACTORY_PROVIDER = "ssl.ServerSocketFactory.provider"; //$NON-NLS-1$
    public static final String FIPS_SOCKET_PROVIDER = "com.ibm.jsse2.SSLSocketFactoryImpl"; //$NON-NLS-1$
    public static final String FIPS_SERVER_SOCKET_PROVIDER = "com.ibm.jsse2.SSLServerSocketFactoryImpl"; //$NON-NLS-1$
    /**
     * Loaded reflectively by name, so this class has no compile-time dependency on the provider.
     */
    public static final String FIPS_JCE_PROVIDER = "com.ibm.crypto.fips.provider.IBMJCEFIPS"; //$NON-NLS-1$

    // -------------------------------------- Properties states

    private static volatile Boolean fipsRequested;
    /**
     * A null value means the result is not yet computed. The field is volatile so that the
     * unlocked first check in the double-checked getters sees the value written inside the lock.
     */
    private static volatile Boolean fipsEnabled;


    // -------------------------------------- Static Methods

    public static boolean isFipsRequested() {
        // Reading the volatile field once into a local keeps the check and the return consistent.
        Boolean fr = fipsRequested;
        if (fr == null) {
            synchronized (FIPSHelper.class) {
                fr = fipsRequested;
                if (fr == null) {
                    // The system property is read only once, so later changes to it are ignored.
                    fipsRequested = fr = Boolean.getBoolean(IBM_FIPS_FLAG);
                }
            }
        }
        
        return fr;
    }
    
    public static boolean isFipsEnabled() {
        Boolean fe = fipsEnabled;
        if (fe == null) {
            synchronized (FIPSHelper.class) {
                fe = fipsEnabled;
                if (fe == null) {
                    // initIsFipsEnabled calls isFipsRequested, which takes this same lock. Java
                    // monitors are reentrant, so the nested call does not deadlock.
                    fipsEnabled = fe = initIsFipsEnabled();
                }
            }
        }
        return fe;
    }

    // -------------------------------------- Static Implementation

    /**
     *  This checks that FIPs was enabled corectly.
     */
    private static boolean initIsFipsEnabled() {
        boolean result = false;
        if (isFipsRequested()) {
            result = true;
            Provider[] providers = Security.getProviders();
            Class<Provider> ibmjcefips = null;

            try {
                // If loading fails, ibmjcefips stays null and the comparison below also fails.
                ibmjcefips = (Class<Provider>) Class.forName(FIPS_JCE_PROVIDER);
            } catch (Exception e) {
                LogUtil.logDebug(log, "Deploy is configured to run in FIPS-compliant mode, but the IBMJCEFIPS provider was not found!", e); //$NON-NLS-1$
                result = false;
            }
                    
            // getProviders lists providers in preference order, so index 0 is the most preferred
            // one. When the class did not load, equals(null) is false and this branch runs.
            if (!providers[0].getClass().equals(ibmjcefips)) {
                LogUtil.logDebug(log, "The IBMJCEFIPS provider was not found at its expected position in the Java provider list."); //$NON-NLS-1$
                result = false;
            }
            
            // Get the socket factories
            String serverSocketFactory = Security.getProperty(SSL_SERVER_SOCKET_FACTORY_PROVIDER);
            String socketFactory       = Security.getProperty(SSL_SOCKET_FACTORY_PROVIDER);
            
            // If the ServerSocketFactories or SocketProviders are not configured correctly, set result to false;
            if (!FIPS_SERVER_SOCKET_PROVIDER.equals(serverSocketFactory) || !FIPS_SOCKET_PROVIDER.equals(socketFactory)) {
                // The checks do not stop at the first failure, so every misconfiguration gets its
                // own debug line.
                LogUtil.logDebug(log, "Socket Factories are not properly configured for FIPS compliant mode. Found: " + serverSocketFactory +  ", " + socketFactory); //$NON-NLS-2$
                result = false;
            }
        }
        return result;
    }

    /**
     *  This dynamically enables the FIPs enforcement in current Java environment
     */
    public static void enableFips() { 
        // If a cached check found the setup incomplete, this method still configures it.
        if (isFipsRequested() && !isFipsEnabled()) {
            LogUtil.logTrace(log, "Enabling FIPS. Checking Java vendor..."); //$NON-NLS-1$
            String javaVendor = System.getProperty("java.vendor"); //$NON-NLS-1$
            if (!isIBMJava()) { 
                throw new RuntimeException("IBM Java is required for FIPS compliance, but the detected vendor was " + javaVendor); //$NON-NLS-1$
            }
            LogUtil.logTrace(log, "IBM Vendor found. Checking Java version..."); //$NON-NLS-1$
            
            String javaSpecVersion = System.getProperty("java.specification.version"); //$NON-NLS-1$
            // Versions before 9 are reported as "1.x"
            String majorVersion = javaSpecVersion.startsWith("1.") ? javaSpecVersion.substring(2) : javaSpecVersion; //$NON-NLS-1$
            int javaSpecVersionInt = Integer.parseInt(majorVersion);
            if (javaSpecVersionInt < 6) {
                throw new RuntimeException("To run in FIPS mode, a minimum version of IBM Java 1.6 SR12 is required."); //$NON-NLS-1$
            }
            // Matches only the exact spec version string "1.6".
            if ("1.6".equals(javaSpecVersion)) { //$NON-NLS-1$
                log.warn("IBM Java 1.6 detected. Please note that a minimum Service Refresh of 12 is required for this version."); //$NON-NLS-1$
            }
            
            LogUtil.logTrace(log, "Found version " + javaSpecVersion + ". Configuring providers..."); //$NON-NLS-1$ //$NON-NLS-2$
            
            // Configure the server for FIPS - Set security providers
            Security.setProperty(SSL_SOCKET_FACTORY_PROVIDER,        FIPS_SOCKET_PROVIDER);
            // Both properties are already set before the provider insertion, so they stay set even
            // if that insertion throws.
            Security.setProperty(SSL_SERVER_SOCKET_FACTORY_PROVIDER, FIPS_SERVER_SOCKET_PROVIDER);
            
            // Insert the IBMJCEFIPS provider
            try {
                Constructor<Provider> ibmjcefips = (Constructor<Provider>) Class.forName(FIPS_JCE_PROVIDER).getConstructor();
                // Provider positions are 1-based here, so the provider becomes the most preferred.
                // That is the same slot initIsFipsEnabled checks at index 0.
                Security.insertProviderAt(ibmjcefips.newInstance(), 1);
            } catch (Exception e) {
                throw new RuntimeException("An error occurred while trying configure the server for FIPS compliance.", e); //$NON-NLS-1$
            }
            
            LogUtil.logDebug(log, "FIPS 140-2 Compliant Mode Enabled"); //$NON-NLS-1$
            // The flag is set directly, so later isFipsEnabled calls return true without running
            // initIsFipsEnabled.
            fipsEnabled = true;
        }
    }

    /**
     * Test for IBM Java vendor.
     */
    public static boolean isIBMJava() {
        String javaVendor = System.getProperty("java.vendor"); //$NON-NLS-1$
        // Locale.US keeps the lowercasing independent of the default locale. Under a Turkish
        // locale, for example, "IBM" would not lowercase to "ibm".
        return javaVendor != null && javaVendor.toLowerCase(Locale.US).contains("ibm"); //$NON-NLS-1$
    }

    // -------------------------------------- Constructors

    // This class is not to be instantiated
    private FIPSHelper() {
    }
}
