/*
 * Reads an installed properties file, loads a secret key from a JCEKS keystore to set the default
 * string-encryption algorithm, builds a Hibernate session factory for WorkflowTraceRecord, and
 * then runs a trace upgrade on a background daemon thread. The thread repeatedly takes a lock,
 * checks a status row whose format value marks completion, and hands batches to a
 * WorkflowTraceUpgradeWorker. The main method polls two volatile fields that the thread writes
 * until it sees completion, then joins the thread.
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
import java.util.Map;
import java.util.Properties;

import javax.crypto.SecretKey;

import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.hibernate.criterion.Restrictions;

public class WorkflowTraceUpgrader implements Runnable {

    private static final Logger log = Logger.getLogger(WorkflowTraceUpgrader.class);
    
    public static final String PROP_MAX_BATCH_SIZE = "workflow.trace.upgrader.batch.size"; // Maximum number of workflow traces to convert during each batch-commit
    public static final String PROP_BATCH_SLEEP_TIME = "workflow.trace.upgrader.batch.sleeptime"; // Millisecond delay between batch-commits
    
    /**
     * Main method for kicking off a workflow trace upgrade and then waiting for it to complete.
     */
    public static void main(String[] args) throws Exception {
        // Exactly one or two arguments are accepted: the properties file path and, optionally, a
        // keystore path that overrides the keystore path set in the properties.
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
        InputStream is = new FileInputStream(propsFile);
        try {
            props.load(is);
        }
        finally {
            is.close();
        }
        
        String keyStoreLoc = null;
        if (args.length == 2) {
            keyStoreLoc = args[1];
        }
        // This has to run before configureProperties, which decrypts the connection password
        // through CryptStringUtil, the utility this step registers its default algorithm with.
        initializeEncryptionKey(props, keyStoreLoc);

        // The two checks cannot both match, because each compares the same database.type value
        // against different names.
        if (usingDB2(props)) {
            useCustomDB2Dialect(props);
        }
        if (usingSQLServer(props)) {
            useCustomSQLServerDialect(props);
        }
        
        props.remove("hibernate.transaction.manager_lookup_class");
        // Connection.TRANSACTION_READ_COMMITTED is stored as its numeric string form, because
        // Properties values are strings.
        props.setProperty("hibernate.connection.isolation", String.valueOf(Connection.TRANSACTION_READ_COMMITTED));

        Configuration config = new Configuration();
        config.addAnnotatedClass(WorkflowTraceRecord.class);
        configureProperties(config, props);
        HibernateUtil2 hibUtil = initialize(config);
        TxManager txMan = new TxManager(hibUtil.getSessionFactory());
        String maxBatchSizeStr = props.getProperty(PROP_MAX_BATCH_SIZE, "500");
        // A non-numeric value makes parseInt throw NumberFormatException, which ends main before
        // the upgrader is created.
        int maxBatchSize = Integer.parseInt(maxBatchSizeStr);
        String batchSleepTimeStr = props.getProperty(PROP_BATCH_SLEEP_TIME, "5000");
        int batchSleepTime = Integer.parseInt(batchSleepTimeStr);

        WorkflowTraceUpgraderLockingSupport lockingSupport = new ZeroLockWorkflowTraceUpgraderLockingSupport();
        WorkflowTraceUpgrader up = new WorkflowTraceUpgrader(lockingSupport, txMan, maxBatchSize, batchSleepTime);
        up.start();
        
        // The upgrader thread is a daemon, so main must keep waiting here; if main returned, the
        // JVM could exit in the middle of a batch.
        while(!up.isCompleted()) {
            System.out.println(up.getNumberOfTracesConverted() + " records upgraded.");
            Thread.sleep(5000L);
        }
        // A timeout of 0 makes Thread.join wait with no limit. Because completed is set in the
        // thread's final block, the thread is already finishing at this point.
        up.awaitShutdown(0);
        System.out.println("Upgrader exiting");
    }
    
    private static void initializeEncryptionKey(Properties props, String keyStoreLoc) throws GeneralSecurityException,
            IOException {
        String keyAlias = props.getProperty("encryption.keystore.alias");
        String encKeyPass = props.getProperty("encryption.keystore.password");

        if (encKeyPass == null) {
            log.warn("Property encryption.keystore.password not set. Using value from property server.keystore.password");
            encKeyPass = props.getProperty("server.keystore.password");
        }

        // The keystore path is taken from the first source that is set: the command-line argument,
        // then encryption.keystore.file, then the older encryption.keystore.
        String keyStorePath = keyStoreLoc;
        if (keyStorePath == null) {
            keyStorePath = (String) props.get("encryption.keystore.file");
        }

        // look for old property name if key not found
        if (keyStorePath == null) {
            keyStorePath = (String) props.get("encryption.keystore");
        }

        assertSecretKeyExists(keyStorePath, keyAlias, CryptStringUtil.decrypt(encKeyPass));

        // The keystore is loaded a second time here. The assertion above proved that keyAlias maps
        // to a SecretKey, so the lookup below always finds it in this map.
        Map<String, SecretKey> keys = retrieveAliasToSecretKeyMap(keyStorePath,
                CryptStringUtil.decrypt(encKeyPass));

        // AES keys use AES; any other key algorithm falls back to Triple DES.
        String encryptAlg = keys.get(keyAlias).getAlgorithm();
        if (encryptAlg.equals("AES")) {
            encryptAlg = "AES/CBC/PKCS5Padding";
        } else {
            encryptAlg = "DESede/CBC/PKCS5Padding"; // Tri-DES is the default
        }

        // For example, a key whose algorithm is "AES" gives "AES/CBC/PKCS5Padding", and a "DESede"
        // key gives "DESede/CBC/PKCS5Padding"; every key in the map is passed along with the alias
        // that names the default key.
        CryptStringAlgorithm aesAlg = new Crypt1Alg(keyAlias, encryptAlg, keys);

        CryptStringUtil.registerCryptStringAlgorithm(aesAlg);
        CryptStringUtil.getDefaultInstance().setDefaultCryptAlg(aesAlg);
    }
    
    /**
     * Gathers each keystore entry whose key is a SecretKey, and opens every entry with the
     * keystore password. Entries holding other key types, or no key at all, are skipped.
     */
    private static Map<String, SecretKey> retrieveAliasToSecretKeyMap(String keyStorePath,
            String keyStorePassword) throws GeneralSecurityException, IOException {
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
    
    private static KeyStore loadKeyStore(String keyStoreFilePath, String keyStorePassword)
            throws GeneralSecurityException, IOException {
        String type = "JCEKS";
        KeyStore keyStore = null;
        // A missing JCEKS provider is rethrown unchecked, so callers see only load or key errors
        // as checked exceptions.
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
            // The stream is closed whether or not load succeeds, for example when the password is
            // wrong.
            in.close();
        }
        return keyStore;
    }
    
    /**
     * Fails with a GeneralSecurityException when the alias is absent or holds a non-secret key
     * such as a private key, so startup stops before any encryption algorithm is registered.
     */
    private static void assertSecretKeyExists(String keyStorePath, String alias, String keyStorePassword)
            throws GeneralSecurityException, IOException {
        KeyStore keyStore = loadKeyStore(keyStorePath, keyStorePassword);
        Key key = keyStore.getKey(alias, keyStorePassword.toCharArray());
        if (key == null) {
            throw new GeneralSecurityException(
                    "Could not retrieve encryption key from keystore. Shutting down.");
        }
        if (!(key instanceof SecretKey)) {
            StringBuilder builder = new StringBuilder();
            builder.append("Stored key was not of the expected type!");
            builder.append("\nExpected type: ");
            builder.append(SecretKey.class.getCanonicalName());
            builder.append("\nReturned type: ");
            builder.append(key.getClass().getCanonicalName());

            throw new GeneralSecurityException(builder.toString());
        }
    }
    
    private static HibernateUtil2 initialize(Configuration hibernateConfig) {
        SessionFactory sessionFactory = hibernateConfig.buildSessionFactory();
        HibernateUtil2 result = new HibernateUtil2();
        result.init(sessionFactory);
        return result;
    }

    /**
     * Copies every property into a new Properties for Hibernate, changing only
     * hibernate.connection.password, which is decrypted first.
     */
    private static void configureProperties(Configuration hibernateConfig, Properties properties) {
        Properties propertiesForHibernate = new Properties();
        @SuppressWarnings("unchecked")
        Enumeration<String> propertyNames = (Enumeration<String>) properties.propertyNames();
        while (propertyNames.hasMoreElements()) {
            String propertyName = propertyNames.nextElement();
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
     * equalsIgnoreCase returns false for a null argument, so a missing database.type leaves the
     * default dialect in place.
     */
    private static boolean usingDB2(Properties props) {
        return "db2".equalsIgnoreCase(props.getProperty("database.type"))
                || "db2zos".equalsIgnoreCase(props.getProperty("database.type"));
    }

    private static boolean usingSQLServer(Properties props) {
        return "sqlserver".equalsIgnoreCase(props.getProperty("database.type"));
    }

    private static void useCustomDB2Dialect(Properties props) {
        props.setProperty("hibernate.dialect", "com.torrotix.ds.persistence.database.DB2UDDialect");
    }
    
    private static void useCustomSQLServerDialect(Properties props) {
        props.setProperty("hibernate.dialect",
                "com.torrotix.ds.persistence.database.SQLServerUDDialect");
    }
    
    /**
     * Grants the lock on every call, so the run loop never waits the 60 seconds and there is
     * nothing to release.
     */
    private static class ZeroLockWorkflowTraceUpgraderLockingSupport implements
        WorkflowTraceUpgraderLockingSupport {

        public boolean createLock() {
            return true;
        }

        public boolean tryAcquire() {
            return true;
        }

        public void unlock() {
            // Intentionally blank.
        }
    }
    
    private WorkflowTraceUpgraderLockingSupport locker;
    private final int maxBatchSize; // for commit
    private final int batchSleepTime; // for commit
    private Thread upgraderThread;
    private TxManager txMan;
    /**
     * Written by the upgrader thread and read by main's polling loop; the volatile modifier makes
     * each new value visible across the two threads.
     */
    private volatile int numberOfTracesConverted = 0;
    private volatile boolean completed = false;

    public WorkflowTraceUpgrader(TxManager txMan) {
        this(new ZeroLockWorkflowTraceUpgraderLockingSupport(), txMan);
    }
    
    public WorkflowTraceUpgrader(WorkflowTraceUpgraderLockingSupport locker, TxManager txMan) {
        this(locker, txMan, 500, 5000);
    }

    public WorkflowTraceUpgrader(WorkflowTraceUpgraderLockingSupport locker, TxManager txMan, int maxBatchSize, int sleepTime) {
        // getClass() is called only to fail fast with NullPointerException when an argument is
        // null.
        locker.getClass(); // NPE if null
        txMan.getClass(); // NPE if null

        this.locker = locker;
        this.txMan = txMan;
        this.maxBatchSize = maxBatchSize;
        batchSleepTime = sleepTime;
        // The thread is created here but not started; start() can be called only once, since a
        // second Thread.start throws IllegalThreadStateException.
        upgraderThread = new Thread(this, "WorkflowTraceUpgradeThread");
        upgraderThread.setDaemon(true);
    }

    private int getNumberOfTracesConverted() {
        return numberOfTracesConverted;
    }
    
    private boolean isCompleted() {
        return completed;
    }
    
    public void run() {

        // The boolean result of createLock is not checked.
        locker.createLock();
        try {
            log.info("Starting workflow trace upgrades");
            
            WorkflowTraceUpgradeWorker upgradeWorker = new WorkflowTraceUpgradeWorker(txMan, maxBatchSize, batchSleepTime);

            // The loop ends only when the status row reports a format of 1 or more, or when the
            // thread is interrupted during an upgrade.
            while (true) {

                if (!locker.tryAcquire()) {
                    /* Sleep for 60 seconds before checking for the upgrade lock again. */
                    Thread.sleep(60 * 1000);
                    continue;
                }

                /*
                 * Break out of the loop once the upgrade is marked as
                 * completed.
                 */

                WorkflowTraceRecord statusRow = getOrCreateWorkflowTraceStatusRecord(txMan);
                // The status row is read in its own transaction on every pass, so completion
                // recorded in the database is seen before the next batch begins.
                if (checkStatusRowForUpgradeCompleted(statusRow)) {
                    break;
                }

                try {
                    upgradeWorker.upgradeTraces();
                    // The worker's cumulative count is copied into the volatile field so main can
                    // print the progress.
                    numberOfTracesConverted = upgradeWorker.getNumberOfTracesConverted();
                    if (log.isDebugEnabled()) {
                        log.debug("Converted " + numberOfTracesConverted + " traces");
                    }
                }
                catch (InterruptedException e) {
                    log.trace("Thread was interrupted during trace upgrade.", e);
                    break;
                }
                catch (Exception e) {
                    log.error(
                            "Exception upgrading workflow traces. Run again to complete failed traces.",
                            e);
                }
                finally {
                    locker.unlock();
                }
            }
            log.info("Workflow trace upgrades completed.");
        }
        catch (InterruptedException e) {
            log.warn("Thread stopped while waiting for HA lock.");
        }
        finally {
            // Set on every exit path, including unchecked exceptions from the status-row lookup,
            // so main's polling loop always ends.
            completed = true;
        }
    }
    
    private boolean checkStatusRowForUpgradeCompleted(WorkflowTraceRecord record) {
        // A newly created row has format 0, which gives false; a format of 1 or more means the
        // upgrade has already been done.
        boolean completed = (record.format >= 1);
        if (completed) {
            log.info("Workflow trace status row indicates workflow traces are "
                    + "already upgraded. Format: " + record.format);
        }
        else if (log.isTraceEnabled()) {
            log.trace("Workflow trace status row indicates upgrade not "
                    + "completed. Format: " + record.format);
        }
        return completed;
    }

    /**
     * Reads the row whose id is WORKFLOW_TRACE_STATUS_ID and, if it is absent, persists a new one
     * with format 0. The insert is committed before the row is returned.
     */
    private WorkflowTraceRecord getOrCreateWorkflowTraceStatusRecord(TxManager txManager) {
        try {
            txManager.forceBegin();
            Session session = txManager.getSession();
            Criteria criteria = session.createCriteria(WorkflowTraceRecord.class);
            criteria.add(Restrictions.eq("id", WorkflowTraceRecord.WORKFLOW_TRACE_STATUS_ID));
    
            // If more than one row matched, Hibernate's uniqueResult would throw instead of
            // choosing one.
            WorkflowTraceRecord record = (WorkflowTraceRecord) criteria.uniqueResult();
    
            if (record == null) {
                record = new WorkflowTraceRecord(WorkflowTraceRecord.WORKFLOW_TRACE_STATUS_ID);
                record.format = 0;
                record.data = WorkflowTraceRecord.WORKFLOW_TRACE_STATUS_ID.toString();
                session.persist(record);
            }
            txManager.commit();
            return record;
        }
        finally {
            // The transaction is ended whether or not the commit ran, so a query or commit failure
            // does not leave it open.
            txManager.forceEnd();
        }
    }

    public void start() {
        upgraderThread.start();
    }

    /**
     * The interrupt ends the run loop through one of its InterruptedException handlers, whether it
     * arrives during the lock wait or during an upgrade.
     */
    public void stop() {
        upgraderThread.interrupt();
    }
    
    /**
     * Waits up to timeout milliseconds for the thread to end; 0 waits with no limit.
     */
    public void awaitShutdown(long timeout) throws InterruptedException {
        upgraderThread.join(timeout);
    }
}
