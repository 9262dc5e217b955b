/*
 * Runs record upgrades on a daemon thread that, every five seconds, asks a pluggable locker for
 * the lock and, when granted, reports progress if enabled and upgrades one batch through the
 * subclass hooks. The static done flag ends the loop, is shared by all instances and is what
 * waitForCompletion polls. Callers construct, start, then stop or await shutdown. Static helpers
 * build a HibernateUtil2 from a Hibernate configuration whose properties are copied with the
 * connection password decrypted.
 */
package com.torrotix.air.upgrade;

import com.torrotix.commons.util.crypto.CryptStringUtil;
import com.torrotix.persistence.hibernate.HibernateUtil2;

import java.security.GeneralSecurityException;
import java.util.Enumeration;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;

public abstract class AbstractOnlineUpgrader
        implements
            OnlineUpgrader {

    /**
     * The logger.
     */
    private static final Logger log = Logger.getLogger(AbstractOnlineUpgrader.class);
    
    /**
     * Cleared by start and set by stop or by an interrupt of the loop; static, so one flag serves
     * every upgrader instance.
     */
    protected static AtomicBoolean done = new AtomicBoolean(false);

    private static final long MILLISECONDS_TO_SLEEP = 5000;

    private static final int UPGRADE_BATCH_SIZE = 500;

    private UpgraderLockingSupport locker;
    private Thread upgradeThread;
    private boolean logRecords = false;
    /**
     * Holds the latest result of createLock or tryAcquire; stop and the finally block in run
     * release the lock only while it is true.
     */
    private boolean ownsLock = false;
    
    public AbstractOnlineUpgrader(String threadName, boolean logRecords) {
        // This locker grants every request, so each loop pass upgrades a batch.
        this(new ZeroLockUpgradeLockingSupport(), threadName, logRecords);
    }

    public AbstractOnlineUpgrader(UpgraderLockingSupport locker, String threadName, boolean logRecords) {
        this.upgradeThread = new Thread(this, threadName);
        // Daemon, so a running upgrade does not keep the JVM alive on exit.
        this.upgradeThread.setDaemon(true);
        this.logRecords = logRecords;
        this.locker = locker;
    }

    public void start() {
        this.upgradeThread.start();
        done.set(false);
    }
    
    public void stop() {
        // Interrupting wakes the thread from its sleep, and the loop's InterruptedException
        // handler also sets done.
        this.upgradeThread.interrupt();
        done.set(true);
        if (ownsLock) {
            locker.unlock();
        }
    }

    public void run() {
        ownsLock = locker.createLock();
        try {
            while (!done.get()) {
                try {
                    // An assignment, not a comparison: after a failed attempt ownsLock becomes
                    // false, so the finally block skips unlock.
                    if (ownsLock = locker.tryAcquire()) {
                        if (this.logRecords) {
                            this.logRecordsLeftToUpgrade();
                        }
                        this.upgradeRecords(this.getBatchSize());
                    }
                    // Sleeps after every pass, so with the default batch of 500 each pass handles
                    // up to 500 records and then waits 5000 ms.
                    Thread.sleep(MILLISECONDS_TO_SLEEP);
                }
                catch (InterruptedException e) {
                    done.set(true);
                    if (log.isTraceEnabled()) {
                        log.trace("Thread interrupted");
                    }
                }
                catch (Exception e) {
                    log.error("Exception occurred upgrading record.", e);
                }
            }
        }
        finally {
            if (ownsLock) {
                locker.unlock();
            }
        }
    }
    
    public void awaitShutdown(long timeout) throws InterruptedException {
        // A timeout of 0 waits until the thread ends, as Thread.join does.
        this.upgradeThread.join(timeout);        
    }
    

    /**
     * Blocks until any upgrader sets the shared flag, checking every 5000 ms.
     */
    public static void waitForCompletion()
        throws InterruptedException {
        while (!done.get()) {
            Thread.sleep(MILLISECONDS_TO_SLEEP);
        }
    }

    public void logRecordsLeftToUpgrade() {
        long leftToUpgrade = this.getRecordsLeftToUpgrade();
        System.out.println(leftToUpgrade + " records left to upgrade.");
    }

    public abstract long getRecordsLeftToUpgrade();

    public abstract void upgradeRecords(int batchSize);

    protected static HibernateUtil2 initialize(Configuration hibernateConfig) {
        SessionFactory sessionFactory = hibernateConfig.buildSessionFactory();

        HibernateUtil2 result = new HibernateUtil2();
        result.init(sessionFactory);
        return result;
    }

    protected static void configureProperties(Configuration hibernateConfig, Properties properties) {
        Properties propertiesForHibernate = new Properties();

        // propertyNames also walks default properties, so those are copied too.
        Enumeration<?> propertyNames = properties.propertyNames();
        while (propertyNames.hasMoreElements()) {
            String propertyName = (String) propertyNames.nextElement();
            String propertyValue = properties.getProperty(propertyName);

            // decrypt the password
            if (propertyName.equals("hibernate.connection.password")) {
                try {
                    // If decryption fails, the error is logged and the encrypted value is passed
                    // on unchanged.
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
     * Subclasses can override this to change how many records run passes to upgradeRecords.
     */
    protected Integer getBatchSize() {
        return UPGRADE_BATCH_SIZE;
    }

}
