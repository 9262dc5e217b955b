/*
 * Runs a standalone job that encrypts the data field of every workflow trace record whose format
 * is 0 or null and then marks it as format 1. main reads a properties file and builds an
 * encryption algorithm from a JCEKS key store, registering it with CryptStringUtil. It then builds
 * a Hibernate session factory for WorkflowTraceRecord and starts a daemon worker thread. Every 5
 * seconds the worker asks its locking support for permission and encrypts up to 500 pending
 * records in one transaction, while main polls the pending count on the same interval. The key
 * must be registered before the worker starts, because each batch encrypts through
 * CryptStringUtil.
 */
package com.torrotix.air.workflow.trace;

import com.torrotix.air.workflow.WorkflowTraceUpgraderLockingSupport;
import com.torrotix.commons.util.crypto.CryptStringUtil;
import com.torrotix.commons.util.crypto.algs.Crypt1Alg;
import com.torrotix.commons.util.crypto.algs.CryptStringAlgorithm;
import com.torrotix.persistence.hibernate.HibernateUtil2;
import com.torrotix.persistence.hibernate.TxManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.sql.Connection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.crypto.SecretKey;

import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;

/**
 * Encrypt the data field on workflow trace records
 */
public class WorkflowTraceUpgrader implements Runnable {
    private static final Logger log = Logger.getLogger(WorkflowTraceUpgrader.class);
    
    /**
     * Takes the properties file path and an optional key store path, which overrides the path
     * given in the properties. A wrong argument count or a missing properties file prints usage
     * and exits with status 1.
     */
    public static void main(String[] args) throws Exception {
        if (args.length != 1 && args.length != 2) {
            System.out.println("Usage: java -cp ibm-ucd.jar:javax-transaction.jar:javassist.jar:commons-collections.jar:ehcache.jar:c3p0.jar:jdbcJarLoc:hibernate-jap-2.0-api.jar:slf4j-api.jar:slf4j-log4j12.jar:CommonsUtil.jar:dom4j.jar:workflow.jar:HibernateUtil.jar:log4j.jar:commons-logging.jar:commons-codec.jar:hibernate.jar com.torrotix.air.workflow.trace.WorkflowTraceUpgrader pathToInstalledPropertiesFile");
            System.exit(1);
        }
        
        File propsFile = new File(args[0]);
        if (!propsFile.exists()) {
            System.out.println("Could not find properties file at location: " + propsFile.getAbsolutePath());
            System.out.println("Usage: java -cp ibm-ucd.jar:javax-transaction.jar:javassist.jar:commons-collections.jar:ehcache.jar:c3p0.jar:jdbcJarLoc:hibernate-jap-2.0-api.jar:slf4j-api.jar:slf4j-log4j12.jar:CommonsUtil.jar:dom4j.jar:workflow.jar:HibernateUtil.jar:log4j.jar:commons-logging.jar:commons-codec.jar:hibernate.jar com.torrotix.air.workflow.trace.WorkflowTraceUpgrader pathToInstalledPropertiesFile");
            System.exit(1);
        }
        
        Properties props = new Properties();
        // The stream is closed in finally, so a malformed properties file does not leak the file
        // handle.
        InputStream is = new FileInputStream(propsFile);
        try {
            props.load(is);
        }
        finally {
            is.close();
        }

        String keyStoreLoc = null;
        if(args.length == 2) {
            keyStoreLoc = args[1];
        }

        // Runs before Hibernate is configured and before the worker thread exists, so no batch can
        // encrypt before the algorithm is registered.
        initializeEncryptionKey(props, keyStoreLoc);

        // Each override replaces any hibernate.dialect from the file. Both "db2" and "db2zos" map
        // to the same DB2 dialect.
        if (usingDB2(props)) {
            useCustomDB2Dialect(props);
        }

        if (usingSQLServer(props)) {
            useCustomSQLServerDialect(props);
        }

        // Removes any configured transaction manager lookup class. Isolation is then set to the
        // JDBC read-committed constant (2), which Hibernate reads as a string.
        props.remove("hibernate.transaction.manager_lookup_class");
        props.setProperty("hibernate.connection.isolation", String.valueOf(Connection.TRANSACTION_READ_COMMITTED));
        
        Configuration config = new Configuration();
        config.addAnnotatedClass(WorkflowTraceRecord.class);
        configureProperties(config, props);
        
        HibernateUtil2 hibUtil = initialize(config); 
        TxManager txMan = new TxManager(hibUtil.getSessionFactory());

        WorkflowTraceUpgrader up = new WorkflowTraceUpgrader(txMan);
        
        long leftToUpgrade = -1;
        up.start();
        // Each poll runs its own counting transaction. Once the count reaches 0 the loop ends and
        // main returns, and because the worker is a daemon thread the JVM does not wait for it.
        while((leftToUpgrade = up.getRecordsLeftToUpgrade()) > 0) {
            System.out.println(leftToUpgrade + "records left to upgrade.");
            Thread.sleep(5000);
        }
        
        System.out.println("Upgrader exiting with " + leftToUpgrade + " records left to upgrade.");
    }

    /**
     * The key store path comes from the command line if given, else encryption.keystore.file, else
     * encryption.keystore. The password comes from encryption.keystore.password, falling back to
     * server.keystore.password, and is stored encrypted and decrypted here. Both the store and its
     * keys are opened with that one password.
     */
    private static void initializeEncryptionKey(Properties props, String keyStoreLoc)
            throws GeneralSecurityException, IOException {
        String keyAlias = props.getProperty("encryption.keystore.alias");
        String encKeyPass = props.getProperty("encryption.keystore.password");
        if (encKeyPass == null) {
            log.warn("Property encryption.keystore.password not set. Using value from property server.keystore.password");
            encKeyPass = props.getProperty("server.keystore.password");
        }

        // Allow override of the key store location from command line
        String keyStorePath = keyStoreLoc;
        if (keyStorePath == null) {
            keyStorePath = (String) props.get("encryption.keystore.file");
        }
        // The default key store location.
        if (keyStorePath == null) {
            keyStorePath = (String) props.get("encryption.keystore");
        }

        // The check runs first and throws unless the alias holds a secret key, so
        // keys.get(keyAlias) below cannot be null. The store is then loaded a second time to
        // gather every secret key.
        assertSecretKeyExists(keyStorePath, keyAlias, CryptStringUtil.decrypt(encKeyPass));
        Map<String, SecretKey> keys = retrieveAliasToSecretKeyMap(keyStorePath, CryptStringUtil.decrypt(encKeyPass));
        String encryptAlg = keys.get(keyAlias).getAlgorithm();
        // The mode is picked from the key's own algorithm: a key reporting "AES" gets
        // AES/CBC/PKCS5Padding. Any other algorithm, for example "DESede", gets
        // DESede/CBC/PKCS5Padding.
        if (encryptAlg.equals("AES")) {
            encryptAlg = "AES/CBC/PKCS5Padding";
        } else {
            encryptAlg = "DESede/CBC/PKCS5Padding";
        }
        // The algorithm receives the full alias-to-key map, not only the chosen key. It is
        // registered and set as the default on CryptStringUtil's default instance.
        CryptStringAlgorithm aesAlg = new Crypt1Alg(keyAlias, encryptAlg, keys);
        CryptStringUtil.registerCryptStringAlgorithm(aesAlg);
        CryptStringUtil.getDefaultInstance().setDefaultCryptAlg(aesAlg);
    }
    
    /**
     * Walks every alias and keeps only entries whose key is a SecretKey. Certificate entries yield
     * null and private keys fail the instanceof test, so both are skipped.
     */
    private static Map<String, SecretKey> retrieveAliasToSecretKeyMap(String keyStorePath, String keyStorePassword)
            throws GeneralSecurityException, IOException {
        Map<String, SecretKey> keys = new HashMap<>();
        KeyStore keyStore = loadKeyStore(keyStorePath, keyStorePassword);
        Enumeration<String> aliases = keyStore.aliases();
        while (aliases.hasMoreElements()) {
            String alias = aliases.nextElement();
            Key key = keyStore.getKey(alias, keyStorePassword.toCharArray());
            if (key instanceof SecretKey) {
                keys.put(alias, (SecretKey) key);
            }
        }
        
        return keys;
    }
        
    /**
     * The store type is fixed to JCEKS, and an unavailable type is rethrown unchecked. A path that
     * resolved to null makes new File throw NullPointerException, and a missing file throws
     * FileNotFoundException.
     */
    private static KeyStore loadKeyStore(String keyStoreFilePath, String keyStorePassword)
            throws GeneralSecurityException, IOException {
        String type = "JCEKS";
        KeyStore keyStore = null;
        try {
            keyStore = KeyStore.getInstance(type);
        }
        catch (KeyStoreException e) {
            throw new RuntimeException("Key store type \"" + type + "\" is not available", e);
        }
        
        File file = new File(keyStoreFilePath);
        InputStream in = new FileInputStream(file);
        try {
            keyStore.load(in, keyStorePassword.toCharArray());
        }
        finally {
            in.close();
        }
        
        return keyStore;
    }
    
    /**
     * An absent alias and a key of the wrong type both raise GeneralSecurityException. That stops
     * main before any database work starts.
     */
    private static void assertSecretKeyExists(String keyStorePath, String alias, String keyStorePassword)
            throws GeneralSecurityException, IOException {
        KeyStore keyStore = loadKeyStore(keyStorePath, keyStorePassword);
        Key key = keyStore.getKey(alias, keyStorePassword.toCharArray());
        if (key == null) {
            throw new GeneralSecurityException("Could not retrieve encryption key from keystore. Shutting down.");
        }
        else if (!(key instanceof SecretKey)) {
            StringBuilder builder = new StringBuilder();
            builder.append("Stored key was not of the expected type!");
            builder.append("\nExpected type: ");
            builder.append(SecretKey.class.getCanonicalName());
            builder.append("\nReturned type: ");
            builder.append(key.getClass().getCanonicalName());
            throw new GeneralSecurityException(builder.toString());
        }
    }

    /**
     * Builds the session factory from the collected properties. main then builds its TxManager
     * from the factory held by the returned HibernateUtil2.
     */
    private static HibernateUtil2 initialize(Configuration hibernateConfig) {
        SessionFactory sessionFactory = hibernateConfig.buildSessionFactory();
    
        HibernateUtil2 result = new HibernateUtil2();
        result.init(sessionFactory);
        return result;
    }

    /**
     * Copies every property into a fresh set. Only hibernate.connection.password is decrypted. If
     * decryption fails, the error is logged and the value is passed through unchanged.
     */
    private static void configureProperties(Configuration hibernateConfig,
            Properties properties) {
        Properties propertiesForHibernate = new Properties();
        Enumeration<?> propertyNames = properties.propertyNames();
        while (propertyNames.hasMoreElements()) {
            String propertyName = (String) propertyNames.nextElement();
            String propertyValue = properties.getProperty(propertyName);
            if (propertyName.equals("hibernate.connection.password")) {
                try {
                    propertyValue = CryptStringUtil.decrypt(propertyValue);
                }
                catch (GeneralSecurityException e) {
                    log.error(e.getMessage(), e);
                }
            }
            propertiesForHibernate.setProperty(propertyName, propertyValue);
        }
        hibernateConfig.addProperties(propertiesForHibernate);
    }

    /**
     * The database.type comparisons ignore case, and a missing property matches neither check.
     */
    private static boolean usingDB2(Properties props) {        
        return "db2".equalsIgnoreCase(props.getProperty("database.type"))
                || "db2zos".equalsIgnoreCase(props.getProperty("database.type"));
    }
    
    private static boolean usingSQLServer(Properties props) {
        return "sqlserver".equalsIgnoreCase(props.getProperty("database.type"));
    }
    
    private static void useCustomDB2Dialect(Properties props) {
        props.setProperty("hibernate.dialect",
                "com.torrotix.ds.persistence.database.DB2UDDialect");
    }

    private static void useCustomSQLServerDialect(Properties props) {
        props.setProperty("hibernate.dialect",
                "com.torrotix.ds.persistence.database.SQLServerUDDialect");
    }

    
    /**
     * Grants every lock request and releases nothing, so the upgrader built by main runs a batch
     * on every cycle.
     */
    private static class ZeroLockWorkflowTraceUpgraderLockingSupport implements WorkflowTraceUpgraderLockingSupport {
        @Override
        public boolean createLock() {
            return true;
        }

        @Override
        public boolean tryAcquire() {
            return true;
        }

        @Override
        public void unlock() {
        }
    }

    private WorkflowTraceUpgraderLockingSupport locker;
    /**
     * Holds the result of the latest createLock or tryAcquire. The finally block in run calls
     * unlock only when this is true.
     */
    private boolean ownsLock = false;
    private Thread upgraderThread;
    private TxManager txMan;
    
    public WorkflowTraceUpgrader(TxManager txMan) {
        this(new ZeroLockWorkflowTraceUpgraderLockingSupport(), txMan);
    }
    
    /**
     * The thread is created here but runs nothing until start() is called. As a daemon, it does
     * not keep the JVM alive.
     */
    public WorkflowTraceUpgrader(WorkflowTraceUpgraderLockingSupport locker, TxManager txMan) {
        locker.getClass();  // Throws NPE if null.
        txMan.getClass();   // Throws NPE if null.
        
        this.locker = locker;
        this.txMan = txMan;
        
        upgraderThread = new Thread(this, "WorkflowTraceUpgradeThread");
        upgraderThread.setDaemon(true);
    }
    
    /**
     * The loop sleeps before acting, so the first batch begins about 5 seconds after start.
     * Interruption during the sleep ends the thread, after unlocking if the lock is owned. Any
     * other exception is logged and the batch is retried next cycle. An interrupt that arrives
     * mid-batch leaves the interrupt flag set, so the next sleep throws at once.
     */
    public void run() {
        ownsLock = locker.createLock();
        
        try {
            while(true) {
                try {
                    Thread.sleep(5000);
                    
                    // The assignment is deliberate: each cycle's tryAcquire result replaces
                    // ownsLock, so the final unlock follows the latest answer.
                    if(ownsLock = locker.tryAcquire()) {
                        upgradeBatch();
                    }
                }
                catch (InterruptedException e) {
                    return;
                }
                catch (Exception e) {
                    log.error("Exception upgrading workflow traces.", e);
                }
            }
        }
        finally {
            if(ownsLock) {
                locker.unlock();
            }
        }
    }
    
    public void start() {
        upgraderThread.start();
    }
    
    /**
     * Only interrupts the worker and does not wait. Call awaitShutdown to join it, where a timeout
     * of 0 waits without limit.
     */
    public void stop() {
        upgraderThread.interrupt();
    }
    
    public void awaitShutdown(long timeout) throws InterruptedException {
        upgraderThread.join(timeout);
    }
    
    /**
     * Counts pending records in a separate transaction. The rowCount projection returns a Long,
     * which is unboxed here.
     */
    private long getRecordsLeftToUpgrade() {
        long result = 0;
        
        txMan.begin();
        try {
            Session session = txMan.getSession();
            
            Criteria crit = createCriteria(session);
            crit.setProjection(Projections.rowCount());
            
            result = ((Long) crit.uniqueResult()).longValue();
        }
        finally {
            txMan.end();
        }
        
        return result;
    }
    
    // Records whose format is unset or 0 (not yet encrypted)
    private Criteria createCriteria(Session session) {
        // Shared by the count and the batch so both select the same rows. Because each batch sets
        // format to 1, converted rows drop out of both queries.
        Criteria crit = session.createCriteria(WorkflowTraceRecord.class);
        crit.add(Restrictions.or(
                    Restrictions.eq("format", 0),
                    Restrictions.isNull("format")));
        return crit;
    }
    
    @SuppressWarnings("unchecked")
    private void upgradeBatch() throws GeneralSecurityException {
        // commit is reached only if every record in the batch is encrypted and updated. Any
        // exception skips it, and forceEnd in finally still closes the transaction.
        txMan.forceBegin();
        try {
            Session session = txMan.getSession();
            
            Criteria crit = createCriteria(session);
            // Limits each cycle to 500 rows. For example, 1,200 pending records take three cycles
            // (500, 500, 200), at least 15 seconds given the 5-second sleep.
            crit.setMaxResults(500);
            
            List<WorkflowTraceRecord> recList = crit.list();
            for(WorkflowTraceRecord rec : recList) {
                // The plain data is replaced with ciphertext, and format 1 keeps the record from
                // being picked up and encrypted again.
                rec.data = CryptStringUtil.encrypt(rec.data);
                rec.format = 1;
                session.update(rec);
            }
            
            txMan.commit();
        }
        finally {
            txMan.forceEnd();
        }
    }
}
