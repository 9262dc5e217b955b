package com.torrotix.sql;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.sql.DataSource;
import javax.sql.XAConnection;
import javax.sql.XADataSource;
import javax.transaction.Status;
import javax.transaction.Synchronization;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;
import javax.transaction.xa.XAResource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * Adapter class for wrapping legacy XADataSource objects, thus allowing them
 * to participate in JTA enabled Transactions.
 */
public class XADataSourceAdapter implements DataSource {
    /*
     * Class Data.
     */
    private static final Logger log = LoggerFactory.getLogger(XADataSourceAdapter.class);
    /**
     * Shared by every adapter instance and keyed by transaction, so lookups depend on the
     * Transaction's equals and hashCode. Entries are added only after enlistment succeeds, and
     * CleanupSynchronization removes them once the transaction completes.
     */
    private static final Map<Transaction,XAConnection> xaConnMap = new ConcurrentHashMap<Transaction,XAConnection>();
    
    /*
     * Instance Data.
     */
    private XADataSource xaDataSource;
    private TransactionManager transactionManager;

    /*
     * Constructors.
     */
    public XADataSourceAdapter() {
    }

    /*
     * Constructor.
     */
    public XADataSourceAdapter(XADataSource xaDataSource) {
        this.xaDataSource = xaDataSource;
    }

    /*
     * Gets the underlying XADataSource that this class adapts.
     */
    public XADataSource getXaDataSource() {
        return xaDataSource;
    }

    /*
     * Sets the underlying XADataSource that this class adapts.
     */
    public void setXaDataSource(XADataSource xaDataSource) {
        this.xaDataSource = xaDataSource;
    }

    /*
     * Gets the transaction manager built in to the application server.
     */
    public TransactionManager getTransactionManager() {
        return transactionManager;
    }

    /*
     * Sets the transaction manager built in to the application server.
     */
    public void setTransactionManager(TransactionManager txm) {
        this.transactionManager = txm;
    }

    /*
     * (non-Javadoc)
     * @see javax.sql.DataSource#getConnection()
     */
    @Override
    public Connection getConnection() throws SQLException {
        return getConnection(null, null);
    }

    /*
     * (non-Javadoc)
     * @see javax.sql.DataSource#getConnection(java.lang.String, java.lang.String)
     */
    @Override
    public Connection getConnection(String username, String password)
            throws SQLException {
        Connection conn = null;
        // The transaction manager must be set before the first call.
        TransactionManager txm = this.getTransactionManager();

        try {
            /* Begin a transaction if we don't already have one. */
            if (txm.getStatus() == Status.STATUS_NO_TRANSACTION) {
                // A transaction begun here is not committed here. It stays on the thread for the
                // caller to complete.
                txm.begin();
            }
            Transaction tx = txm.getTransaction();

            /* 
             * Look for a XAConnection for the running transaction, if no
             * XAConnection was found create one and enlist it as an XAResource
             * in the transaction for transaction management.
             */
            XAConnection xaConn =
                xaConnMap.get(tx);
            // Only the first call within a transaction opens and enlists an XAConnection. Later
            // calls hand out further connections from that same XAConnection, and their username
            // and password are not used.
            if (xaConn == null) {
                // Both must be null to use the data source's default credentials. If only one is
                // null, both are passed through as given.
                if (username == null && password == null) {
                    xaConn =
                        xaDataSource.getXAConnection();
                }
                else {
                    xaConn =
                        xaDataSource.getXAConnection(username, password);
                }

                // Guarded so that a data source returning null fails here with a clear message
                // instead of later during enlistment.
                if (xaConn == null) {
                    throw new SQLException("Unable to get XAConnection from Datasource!");
                }

                // Cached only after enlist returns, so a failed enlistment leaves no entry and the
                // next call for the same transaction tries again.
                try {
                    conn = enlist(tx, xaConn);
                }
                catch (SQLException e) {
                    try {
                        xaConn.close();
                    }
                    catch (SQLException closeEx) {
                        log.warn(closeEx.toString(), closeEx);
                    }
                    throw e;
                }
                
                /*
                 * Keep a reference to the XAConnection for the transaction.
                 * This map gets pruned once the transaction has completed.
                 */
                xaConnMap.put(tx, xaConn);
            }
            else {
                conn = xaConn.getConnection();
            }
        }
        catch(Exception e) {
            // This method may only throw SQLException, so failures from the transaction manager
            // are wrapped with their cause kept.
            if (e instanceof SQLException) {
                throw (SQLException)e;
            }
            else {
                SQLException ex =
                    new SQLException(e.toString());
                ex.initCause(e);
                throw ex;
            }
        }

        return conn;
    }

    /*
     * (non-Javadoc)
     * @see javax.sql.CommonDataSource#getLogWriter()
     */
    @Override
    public PrintWriter getLogWriter() throws SQLException {
        return xaDataSource.getLogWriter();
    }

    /*
     * (non-Javadoc)
     * @see javax.sql.CommonDataSource#getLoginTimeout()
     */
    @Override
    public int getLoginTimeout() throws SQLException {
        return xaDataSource.getLoginTimeout();
    }

    /*
     * (non-Javadoc)
     * @see javax.sql.CommonDataSource#setLogWriter(PrintWriter)
     */
    @Override
    public void setLogWriter(PrintWriter out) throws SQLException {
        xaDataSource.setLogWriter(out);
    }

    /*
     * (non-Javadoc)
     * @see javax.sql.CommonDataSource#setLoginTimeout(int)
     */
    @Override
    public void setLoginTimeout(int seconds) throws SQLException {
        xaDataSource.setLoginTimeout(seconds);
    }

    /*
     * (non-Javadoc)
     * @see java.sql.Wrapper#unwrap(java.lang.Class)
     */
    @SuppressWarnings("unchecked")
    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        T result = null;
        // The adapter itself is matched before the wrapped XADataSource.
        if (iface.isAssignableFrom(this.getClass())) {
            result = (T)this;
        }

        else if (iface.isAssignableFrom(this.xaDataSource.getClass())) {
            result = (T)xaDataSource;
        }

        else {
            throw new SQLException("Unable to find a wrapped object which implements that interface.");
        }

        return result;
    }

    /*
     * (non-Javadoc)
     * @see java.sql.Wrapper#isWrapperFor(java.lang.Class)
     */
    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        boolean result = false;

        if (iface.isAssignableFrom(this.getClass())) {
            result = true;
        }

        else if (iface.isAssignableFrom(this.xaDataSource.getClass())) {
            result = true;
        }

        return result;
    }

    /*
     * (non-Javadoc)
     * @see javax.sql.CommonDataSource#getParentLogger()
     */
    @Override
    public java.util.logging.Logger getParentLogger()
        throws SQLFeatureNotSupportedException {
        // Not Supported.
        return null;
    }

    /*
     * Enlists a resource from an XADataSource into a JTA transaction.
     */
    private Connection enlist(Transaction tx, XAConnection xaConnection)
        throws SQLException {

        Connection result;

        try {
            /* Construct a synchronization wrapper. */
            CleanupSynchronization sync = new CleanupSynchronization(tx);

            /* Enlist the resource from the XAConnection. */
            XAResource xaRes = xaConnection.getXAResource();
            // The resource is enlisted before the cleanup is registered. A false result therefore
            // fails before registration, and no cleanup is attached for it.
            if (! tx.enlistResource(xaRes)) {
                throw new SQLException("XA enlistment failed");
            }

            /* Register our synchronization wrapper. */
            tx.registerSynchronization(sync);

            result = new ConnectionWrapper(xaConnection);
        }
        catch (SQLException e) {
            throw e;
        }
        catch (Exception e) {
            SQLException se = (new SQLException());
            se.initCause(e);
            throw se;
        }
        
        return result;
    }

    /*
     * Class responsible for cleaning up XADataSource/XAConnection specific
     * information once its associated Transaction has completed.
     */
    private static final class CleanupSynchronization implements Synchronization {

        /* 
         * Instance Data.  
         */
        final Transaction tx;

        /*
         * Constructor.
         */
        CleanupSynchronization(Transaction tx) throws SQLException {
            this.tx = tx;
        }

        /*
         * (non-Javadoc)
         * @see javax.transaction.Synchronization#beforeCompletion()
         */
        @Override
        public void beforeCompletion() {
            // Not used.
        }

        /*
         * (non-Javadoc)
         * @see
         * javax.transaction.Synchronization#afterCompletion(int)
         */
        @Override
        public void afterCompletion(int status) {
            // Runs after commit and rollback alike, because the status is not checked. Exceptions
            // are logged rather than thrown, since the transaction has already finished.
            try {
                XAConnection xaConn =
                    xaConnMap.remove(tx);
                // Reached when no connection is cached for this transaction.
                if (xaConn == null) {
                    if (log.isWarnEnabled()) {
                        log.warn("Unable to find XAConnection for Transaction.");
                    }
                }
                else {
                    if (log.isDebugEnabled()) {
                        log.debug("Closing XAConnection");
                    }
                    xaConn.close();
                }
            }
            catch (Exception e) {
                if (log.isErrorEnabled()) {
                    log.error(e.toString(), e);
                }
            }
        }
    }
}
