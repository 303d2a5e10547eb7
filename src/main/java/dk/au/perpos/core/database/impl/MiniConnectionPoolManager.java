/*
 * Bounds and reuses database connections drawn from a ConnectionPoolDataSource. getConnection
 * first takes a permit from a fair semaphore sized to maxConnections. Then, under the object lock,
 * it reuses the most recently returned pooled connection, or asks the data source for a new one
 * and registers the shared listener on it. When a caller closes its handle, the driver raises
 * connectionClosed, which moves the pooled connection from the active set back to the idle deque
 * and releases the permit; a connection error drops it instead. close marks the pool disposed, so
 * later returns are closed rather than kept.
 */
package dk.au.perpos.core.database.impl;

import dk.jalrolix.dispatch.database.sql.ConnectionProvider;

import java.io.Closeable;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.ConnectionPoolDataSource;
import javax.sql.PooledConnection;

/**
 * A small pool over a ConnectionPoolDataSource: at most maxConnections connections are handed out
 * at a time, a caller waits up to timeout seconds for a free one, and a closed connection is kept
 * for reuse.
 */
public class MiniConnectionPoolManager implements ConnectionProvider, Closeable {

    private final ConnectionPoolDataSource dataSource;
    private final int timeout;
    private final Semaphore semaphore;
    /**
     * Idle connections, used as a stack: addFirst and pollFirst mean the most recently returned
     * connection is handed out next.
     */
    private final Deque<PooledConnection> recycledConnections = new ArrayDeque<>();
    /**
     * The pooled connections handed out. A driver may report a close again (e.g. when the pooled
     * connection hands out a new handle), so only a close of a connection in use recycles it.
     */
    private final Set<PooledConnection> activeConnections = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Read and written only while holding this object's lock.
     */
    private boolean isDisposed;

    /**
     * One listener instance is shared by all pooled connections; the event source tells which
     * pooled connection is meant.
     */
    private final ConnectionEventListener poolConnectionEventListener = new ConnectionEventListener() {
        @Override
        public void connectionClosed(ConnectionEvent event) {
            recycleConnection((PooledConnection) event.getSource());
        }

        @Override
        public void connectionErrorOccurred(ConnectionEvent event) {
            disposeConnection((PooledConnection) event.getSource());
        }
    };

    public MiniConnectionPoolManager(ConnectionPoolDataSource dataSource, int maxConnections, int timeout) {
        this.dataSource = dataSource;
        this.timeout = timeout;
        // Fair, so waiting callers get permits in arrival order; each permit stands for one
        // connection handed out.
        this.semaphore = new Semaphore(maxConnections, true);
    }

    @Override
    public Connection getConnection() throws SQLException {
        synchronized (this) {
            if (isDisposed) {
                throw new IllegalStateException("Connection pool has been disposed.");
            }
        }
        // The wait happens outside the lock, because recycleConnection needs the lock to release a
        // permit, and waiting inside it would block the returns that free permits. With a timeout
        // of 0 the call does not wait at all.
        try {
            if (!semaphore.tryAcquire(timeout, TimeUnit.SECONDS)) {
                throw new SQLException("Timeout while waiting for a free database connection.");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new SQLException("Interrupted while waiting for a database connection.", e);
        }
        // If getPooledConnection throws, the finally block gives the permit back, so a failed open
        // does not shrink the pool.
        boolean ok = false;
        try {
            Connection connection = getPooledConnection();
            ok = true;
            return connection;
        } finally {
            if (!ok) {
                semaphore.release();
            }
        }
    }

    private synchronized Connection getPooledConnection() throws SQLException {
        PooledConnection pooledConnection = recycledConnections.pollFirst();
        if (pooledConnection == null) {
            pooledConnection = dataSource.getPooledConnection();
            // Only new connections get the listener; recycled ones already carry it from their
            // first use.
            pooledConnection.addConnectionEventListener(poolConnectionEventListener);
        }
        Connection connection = pooledConnection.getConnection();
        activeConnections.add(pooledConnection);
        return connection;
    }

    private synchronized void recycleConnection(PooledConnection pooledConnection) {
        // Ignores a close for a connection not currently handed out, so duplicate events release
        // the permit only once.
        if (!activeConnections.remove(pooledConnection)) {
            return;
        }
        if (isDisposed) {
            closeQuietly(pooledConnection);
        } else {
            recycledConnections.addFirst(pooledConnection);
        }
        semaphore.release();
    }

    private synchronized void disposeConnection(PooledConnection pooledConnection) {
        // The connection may be idle or in use, so it is removed from both places; the permit is
        // released only if it was in use.
        recycledConnections.remove(pooledConnection);
        closeQuietly(pooledConnection);
        if (activeConnections.remove(pooledConnection)) {
            semaphore.release();
        }
    }

    private static void closeQuietly(PooledConnection pooledConnection) {
        try {
            pooledConnection.close();
        } catch (SQLException ignored) {
            // the connection is dropped either way
        }
    }

    /**
     * Closes the idle connections; connections in use are closed when they are given back.
     */
    @Override
    public synchronized void close() throws IOException {
        isDisposed = true;
        SQLException failure = null;
        // Keeps only the first failure and still closes the remaining idle connections before
        // reporting it.
        for (PooledConnection pooledConnection : recycledConnections) {
            try {
                pooledConnection.close();
            } catch (SQLException e) {
                failure = failure == null ? e : failure;
            }
        }
        recycledConnections.clear();
        if (failure != null) {
            throw new IOException("Error closing a pooled connection", failure);
        }
    }
}
