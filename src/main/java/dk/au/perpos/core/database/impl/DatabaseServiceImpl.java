/*
 * Builds connection providers for SQLite, Oracle and PostgreSQL databases and caches the
 * underlying pools by connection string, so repeated requests for the same database reuse one
 * pool. SQLite gets an in-process pool manager per connection string, held per instance. Oracle
 * and PostgreSQL get a UCP pool that is configured from properties, started with retries and
 * instrumented with Micrometer gauges, then wrapped on each call in a DataSourceConnectionProvider
 * that selects the tenant schema. activate passes this service to an SQLDatabase's connect method,
 * and deactivate closes the SQLite pool managers and the last remembered tenant wrapper.
 */
package dk.au.perpos.core.database.impl;

import dk.jalrolix.core.database.Database;
import dk.jalrolix.core.database.SQLTableConfiguration;
import dk.jalrolix.dispatch.MultiTenantSafe;
import dk.jalrolix.dispatch.database.sql.ConnectionProvider;
import dk.jalrolix.dispatch.database.sql.SQLDatabase;
import dk.jalrolix.dispatch.util.ExponentialWait;
import dk.jalrolix.dispatch.util.PropertyUtils;
import dk.jalrolix.dispatch.util.WaitStrategy;
import dk.au.perpos.core.database.DatabaseException;
import dk.au.perpos.core.database.DatabaseService;

import io.micrometer.core.instrument.Metrics;
import io.micrometer.core.instrument.Tag;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import javax.sql.DataSource;

import oracle.ucp.UniversalConnectionPoolAdapter;
import oracle.ucp.UniversalConnectionPoolException;
import oracle.ucp.admin.UniversalConnectionPoolManager;
import oracle.ucp.admin.UniversalConnectionPoolManagerImpl;
import oracle.ucp.jdbc.PoolDataSource;
import oracle.ucp.jdbc.PoolDataSourceFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sqlite.SQLiteConfig;
import org.sqlite.javax.SQLiteConnectionPoolDataSource;

public class DatabaseServiceImpl implements DatabaseService {

    private static final String DK_ALEXANDRA_DISPATCH_DATABASE_MAXPOOLSIZE = "dk.jalrolix.dispatch.database.maxpoolsize";
    private static final String DK_ALEXANDRA_DISPATCH_DATABASE_INITIALPOOLSIZE = "dk.jalrolix.dispatch.database.initialpoolsize";
    private static final Logger log = LoggerFactory.getLogger(DatabaseServiceImpl.class);

    /**
     * Every UCP pool name handed to startConnectionPool is appended here before the pool is
     * configured or started.
     */
    private final List<String> connectionPoolNames = new LinkedList<>();
    /**
     * Only the most recent Oracle or PostgreSQL wrapper returned by getDataSource is kept, and
     * deactivate closes only this one.
     */
    private DataSourceConnectionProvider closableConnectionProvider;

    /**
     * Static, so every instance of this class shares the started Oracle and PostgreSQL pools,
     * keyed by the connection string built with a null suffix.
     */
    @MultiTenantSafe
    private static final Map<String, DataSource> dataSources = new HashMap<>();
    /**
     * Per-instance SQLite pool managers, keyed by the JDBC connection string, or by the raw name
     * for in-memory databases.
     */
    private final Map<String, MiniConnectionPoolManager> sqliteConnectionProviders = new HashMap<>();

    /**
     * Floor applied to both the maximum and minimum size of Oracle pools after they start.
     */
    private final static int MINIMUM_POOL_SIZE = 2;
    /**
     * INITIAL_POOL_SIZE and MAX_POOL_SIZE are only defaults, used when the initialpoolsize and
     * maxpoolsize properties are absent.
     */
    private final static int INITIAL_POOL_SIZE = 5;
    private final static int MAX_POOL_SIZE = 10;

    private final PropertyUtils propertyUtils;

    private SQLDatabase conn;


    /**
     * propertyUtils supplies pool sizes, timeouts, the statement cache size and the statistics
     * interval read while pools are built.
     */
    public DatabaseServiceImpl(PropertyUtils propertyUtils) {
        this.propertyUtils = propertyUtils;
    }

    /**
     * Picks the branch by database type; the database argument is used as a file path or in-memory
     * name for SQLite, and otherwise only in log text. Any SQLException thrown while building a
     * pool is rethrown as DatabaseException with the original as cause, and unsupported types fail
     * the same way.
     */
    @Override
    public ConnectionProvider getDataSource(final Database db, String database) throws DatabaseException {
        // suffix stays null, so every getDBConnectionString call here passes null and the
        // SQLException message ends in "null".
        String suffix=null;

        ConnectionProvider connectionProvider;
        try {
            // Each branch holds this instance's monitor while it checks and fills its cache, so
            // two concurrent calls on one instance cannot both build a pool for the same key.
            if (db.isSQLite()) {
                // Multithreaded databases only work if
                //  - journal_mode is set to WAL
                //  - this is called when a connection is needed to a db (thread-safe)
                synchronized (this) {
                    File databaseFile = new File(database);
                    // Names ending in ":memory:" skip file handling; any other name, such as
                    // "data/app.db", is created on disk if missing.
                    if (!databaseFile.exists() && !database.endsWith(":memory:")) {
                        log.info("Creating SQLITE database dbfilename=" + databaseFile);

                        // create necessary parent directories
                        File parentDirectory = databaseFile.getParentFile();
                        // getParentFile is null for a bare name like "app.db", and the file is
                        // then created relative to the working directory.
                        if (parentDirectory != null) {
                            //noinspection ResultOfMethodCallIgnored
                            parentDirectory.mkdirs();
                        }

                        // The boolean from createNewFile is ignored; the existence check that
                        // follows decides whether to fail, so a file created by someone else in
                        // the meantime is accepted.
                        try {
                            //noinspection ResultOfMethodCallIgnored
                            databaseFile.createNewFile();
                        } catch (IOException e) {
                            log.error("Could not create database file {}", databaseFile.getAbsolutePath(), e);
                            throw new DatabaseException("Could not create database file " +
                                    databaseFile.getAbsolutePath(), e);
                        }
                    }

                    // fail if the database file could not be created
                    if (!databaseFile.exists() && !database.endsWith(":memory:"))
                        throw new DatabaseException("Database file did not exists.");

                    // Use database string modified connection string as key in order to
                    // store several SQLite providers.
                    String connectionString = database.endsWith(":memory:") ? database : db.getDBConnectionString(suffix);
                    // A pool is built only on the first request for a connection string; later
                    // calls reuse the stored manager.
                    if (!sqliteConnectionProviders.containsKey(connectionString)) {
                        SQLiteConnectionPoolDataSource sqliteDataSource = new SQLiteConnectionPoolDataSource();
                        // WAL journal mode lets readers and a writer work at once, which the
                        // comment above requires for multithreaded use.
                        sqliteDataSource.setLegacyFileFormat(true);
                        sqliteDataSource.setJournalMode("WAL");
                        // Connections wait up to 10000 ms on a locked database before reporting it
                        // busy.
                        sqliteDataSource.getConfig().setBusyTimeout(10000);
                        sqliteDataSource.getConfig().setReadOnly(false);
                        // NORMAL synchronous mode fsyncs less often than FULL, which in WAL mode
                        // trades some durability on power loss for speed.
                        sqliteDataSource.getConfig().setSynchronous(SQLiteConfig.SynchronousMode.NORMAL);
                        // In-memory databases use a shared-cache URL so all pooled connections see
                        // the same database.
                        if (!database.endsWith(":memory:"))
                            sqliteDataSource.setUrl(connectionString);
                        else
                            sqliteDataSource.setUrl("jdbc:sqlite:file:" + database + "?mode=memory&cache=shared");

                        // The maxpoolsize property, default 10, is read here as it is for the UCP
                        // pools, and is passed together with 60 to the pool manager.
                        MiniConnectionPoolManager poolManager =
                                new MiniConnectionPoolManager(sqliteDataSource,
                                        propertyUtils.getInt("dk.jalrolix.dispatch.database.maxpoolsize", MAX_POOL_SIZE),
                                        60);

                        sqliteConnectionProviders.put(connectionString, poolManager);
                    }
                    // The SQLite provider is the pool manager itself, not a
                    // DataSourceConnectionProvider, so closableConnectionProvider is left
                    // untouched for SQLite.
                    connectionProvider = sqliteConnectionProviders.get(connectionString);
                }
            } else if (db.isOracle()) {

                synchronized (this) {
                    // The pool is created and started only for an unseen connection string, and
                    // startConnectionPool ends the process if configuration or registration fails.
                    if (!dataSources.containsKey(db.getDBConnectionString(suffix))) {
                        dataSources.put(db.getDBConnectionString(suffix), startConnectionPool(createOraclePoolDataSource(db)));
                    }

                    log.info("Minimum pool size must be {}", MINIMUM_POOL_SIZE);
                    PoolDataSource pds = (PoolDataSource) dataSources.get(db.getDBConnectionString(suffix));
                    // Runs on every call against the shared, already started pool; for example
                    // maxpoolsize=1 from properties is raised to 2 here.
                    if (pds.getMaxPoolSize() < MINIMUM_POOL_SIZE) {
                        log.warn("Maximum pool size is less than minimum required pool size {} < {} setting maxPoolSize={}", pds.getMaxPoolSize(), MINIMUM_POOL_SIZE, MINIMUM_POOL_SIZE);
                        pds.setMaxPoolSize(MINIMUM_POOL_SIZE);
                    }

                    // A minimum below 2, for example 0, is raised to 2, so the pool keeps at least
                    // two connections.
                    if (pds.getMinPoolSize() < MINIMUM_POOL_SIZE) {
                        log.warn("Minimum pool size is less than required size, setting new minimum size to minPoolSize={}", MINIMUM_POOL_SIZE);
                        pds.setMinPoolSize(MINIMUM_POOL_SIZE);
                    }

                    // A fresh wrapper is made on each call; the cast selects the DataSource
                    // constructor, and the wrapper sets the tenant schema on every connection it
                    // hands out.
                    connectionProvider = new DataSourceConnectionProvider((PoolDataSource) dataSources.get(db.getDBConnectionString(suffix)), db, propertyUtils);
                }
            } else if (db.isPostgreSQL()) {
                synchronized (this) {
                    // Same caching as the Oracle branch, but without the pool size floor.
                    if (!dataSources.containsKey(db.getDBConnectionString(suffix))) {
                        dataSources.put(db.getDBConnectionString(suffix), startConnectionPool(createPostgresPoolDataSource(db)));
                    }

                    connectionProvider = new DataSourceConnectionProvider(dataSources.get(db.getDBConnectionString(suffix)), db, propertyUtils);
                }
            } else {
                log.error("Unsupported data base type {}", db.getDBType());
                throw new DatabaseException("Unsupported data base type " + db.getDBType());
            }
        } catch (SQLException e) {
            String message = "Could create connection to the database: " + suffix;
            log.warn(message, e);
            throw new DatabaseException(message, e);
        }
        // An existing wrapper is replaced after an info log, so only the newest one is closed in
        // deactivate.
        if (connectionProvider instanceof DataSourceConnectionProvider) {
            if (closableConnectionProvider != null) {
                log.info("Sanity check - connection provider already exists for database={}", database);
            }
            closableConnectionProvider = (DataSourceConnectionProvider) connectionProvider;
        }
        return connectionProvider;
    }

    /**
     * Configures the given pool from properties, registers it with the UCP manager, starts it with
     * retries and registers its gauges, then returns the same object as a DataSource.
     * Configuration or registration errors log and call System.exit(1) instead of throwing.
     */
    private DataSource startConnectionPool(PoolDataSource pds) {
        String poolName = pds.getConnectionPoolName();
        // The name is recorded before any step that can fail.
        connectionPoolNames.add(poolName);
        try {
            // Sets the initial size of connection pool
            pds.setInitialPoolSize(propertyUtils.getInt("dk.jalrolix.dispatch.database.initialpoolsize", INITIAL_POOL_SIZE));

            // Sets the maximum size of connection pool
            pds.setMaxPoolSize(propertyUtils.getInt("dk.jalrolix.dispatch.database.maxpoolsize", MAX_POOL_SIZE));

            // Sets the connection validation flag to true
            pds.setValidateConnectionOnBorrow(true);

            // Set the connectionwait timeout in seconds
            pds.setConnectionWaitTimeout(propertyUtils.getInt("dk.jalrolix.dispatch.database.connectionwaittimeout", 10));

            // Set the abandoned connection timeout (0 = no timeout)
            pds.setAbandonedConnectionTimeout(propertyUtils.getInt("dk.jalrolix.dispatch.database.abandonedconnectiontimeout", 0));

            //get the Universal Connection Pool Manager
            UniversalConnectionPoolManager mgr = UniversalConnectionPoolManagerImpl.getUniversalConnectionPoolManager();
            mgr.setLogLevel(Level.INFO);

            //Create the Universal Connection Pool using the pds
            mgr.createConnectionPool((UniversalConnectionPoolAdapter)pds);

            // Start metrics collection
            UniversalConnectionPoolManagerImpl.getUniversalConnectionPoolManager().startMetricsCollection(poolName);

            // Each pool gets its own single-thread scheduler that logs pool statistics with
            // newlines removed, first after 60 seconds and then every connectionpoolstats seconds
            // (default 60).
            Executors.newSingleThreadScheduledExecutor().scheduleWithFixedDelay(() -> log.info("Connection pool statistics: {}",
                pds.getStatistics().toString().replace("\n", "")), 60L,
                propertyUtils.getInt("dk.jalrolix.dispatch.database.connectionpoolstats", 60), TimeUnit.SECONDS);

            // Start the pool to get min-connections
            boolean started=false;
            // The retry counter is passed to wait.getNextTime through sleep, so the delay is
            // chosen from the number of failed attempts so far.
            WaitStrategy wait = new ExponentialWait(10 * 1_000);
            int retry=0;
            // No retry limit: a UniversalConnectionPoolException from the start call is logged and
            // retried until the pool starts.
            while(!started) {
                try {
                    mgr.startConnectionPool(poolName);
                    started=true;
                } catch (UniversalConnectionPoolException e) {

                    log.warn("Retrying {}", Arrays.toString(mgr.getConnectionPoolNames()), e);
                    retry=sleep(wait, retry);
                }
            }
        } catch (UniversalConnectionPoolException | SQLException e) {

            // A failure outside the retry loop is treated as fatal and ends the JVM with status 1.
            log.error("Unable to start connectionpool poolname={}. Fatal error, terminating!",poolName, e);
            System.exit(1);
        }

        // Gauges are registered only once the pool has started.
        setupMetrics(pds);

        return pds;
    }

    /**
     * Registers one gauge per pool statistic, each tagged pool=<pool name>, and reads the value
     * from pds statistics whenever the meter is sampled. Micrometer keeps only a weak reference to
     * pds, which stays reachable through the static dataSources map.
     */
    private void setupMetrics(PoolDataSource pds) {
        String poolName=pds.getConnectionPoolName();
        Metrics.gauge("db_total_connections", Collections.singletonList(Tag.of("pool",poolName)), pds, x -> x.getStatistics().getTotalConnectionsCount());
        Metrics.gauge("db_available_connections", Collections.singletonList(Tag.of("pool",poolName)), pds, x -> x.getStatistics().getAvailableConnectionsCount());
        Metrics.gauge("db_borrowed_connections", Collections.singletonList(Tag.of("pool",poolName)), pds, x -> x.getStatistics().getBorrowedConnectionsCount());
        Metrics.gauge("db_remaining_pool_capacity", Collections.singletonList(Tag.of("pool",poolName)), pds, x -> x.getStatistics().getRemainingPoolCapacityCount());
        Metrics.gauge("db_peak_connections", Collections.singletonList(Tag.of("pool",poolName)), pds, x -> x.getStatistics().getPeakConnectionsCount());
        Metrics.gauge("db_peak_connection_wait_time", Collections.singletonList(Tag.of("pool",poolName)), pds, x -> x.getStatistics().getPeakConnectionWaitTime());
        Metrics.gauge("db_pending_requests", Collections.singletonList(Tag.of("pool",poolName)), pds, x -> x.getStatistics().getPendingRequestsCount());
        Metrics.gauge("db_average_connection_wait_time", Collections.singletonList(Tag.of("pool",poolName)), pds, x -> x.getStatistics().getAverageConnectionWaitTime());
        Metrics.gauge("db_average_borrowed_connections", Collections.singletonList(Tag.of("pool",poolName)), pds, x -> x.getStatistics().getAverageBorrowedConnectionsCount());
        Metrics.gauge("db_connections_created", Collections.singletonList(Tag.of("pool",poolName)), pds, x -> x.getStatistics().getConnectionsCreatedCount());
        Metrics.gauge("db_connections_closed", Collections.singletonList(Tag.of("pool",poolName)), pds, x -> x.getStatistics().getConnectionsClosedCount());
        Metrics.gauge("db_abandoned_connetions", Collections.singletonList(Tag.of("pool",poolName)), pds, x -> x.getStatistics().getAbandonedConnectionsCount());
        Metrics.gauge("db_cumulative_connection_borrowed", Collections.singletonList(Tag.of("pool",poolName)), pds, x -> x.getStatistics().getCumulativeConnectionBorrowedCount());
        Metrics.gauge("db_cumulative_connection_use_time", Collections.singletonList(Tag.of("pool",poolName)), pds, x -> x.getStatistics().getCumulativeConnectionUseTime());
        Metrics.gauge("db_cumulative_connection_wait_time", Collections.singletonList(Tag.of("pool",poolName)), pds, x -> x.getStatistics().getCumulativeConnectionWaitTime());
        Metrics.gauge("db_cumulative_connection_returned", Collections.singletonList(Tag.of("pool",poolName)), pds, x -> x.getStatistics().getCumulativeConnectionReturnedCount());
        Metrics.gauge("db_cumulative_failed_connection_wait_time", Collections.singletonList(Tag.of("pool",poolName)), pds, x -> x.getStatistics().getCumulativeFailedConnectionWaitTime());
        Metrics.gauge("db_cumulative_failed_connection_wait_count", Collections.singletonList(Tag.of("pool",poolName)), pds, x -> x.getStatistics().getCumulativeFailedConnectionWaitCount());
        Metrics.gauge("db_cumulative_successful_connection_wait_count", Collections.singletonList(Tag.of("pool",poolName)), pds, x -> x.getStatistics().getCumulativeSuccessfulConnectionWaitCount());
        Metrics.gauge("db_cumulative_successful_connection_wait_time", Collections.singletonList(Tag.of("pool",poolName)), pds, x -> x.getStatistics().getCumulativeSuccessfulConnectionWaitTime());
    }

    /**
     * Builds an unstarted Oracle UCP data source under the fixed name "oracle_pool", using the
     * connection string built with a null suffix and the database's own credentials. The statement
     * cache size comes from statementcachesize, default 50.
     */
    private PoolDataSource createOraclePoolDataSource(Database dbConn) throws SQLException {
        PoolDataSource pds = PoolDataSourceFactory.getPoolDataSource();
        pds.setConnectionPoolName("oracle_pool");

        // Set the factory class name to Oracle's pooling data source
        pds.setConnectionFactoryClassName("oracle.jdbc.pool.OracleDataSource");

        pds.setURL(dbConn.getDBConnectionString(null));
        pds.setUser(dbConn.getUser());
        pds.setPassword(dbConn.getPassword());

        pds.setMaxStatements(propertyUtils.getInt("dk.jalrolix.dispatch.database.statementcachesize", 50));

        return pds;
    }

    /**
     * Builds an unstarted PostgreSQL UCP data source under the fixed name "postgres_pool", using
     * the connection string and credentials of the database, with no statement cache setting.
     */
    private PoolDataSource createPostgresPoolDataSource(Database dbConn) throws SQLException {
        PoolDataSource pds = PoolDataSourceFactory.getPoolDataSource();
        pds.setConnectionPoolName("postgres_pool");

        // Set the factory class name to Postgresql
        pds.setConnectionFactoryClassName("org.postgresql.Driver");

        pds.setURL(dbConn.getDBConnectionString(null));
        pds.setUser(dbConn.getUser());
        pds.setPassword(dbConn.getPassword());

        return pds;
    }

    /**
     * Sleeps for wait.getNextTime(retry) and returns retry + 1; for example retry 0 sleeps
     * getNextTime(0) and returns 1.
     */
    private int sleep(WaitStrategy wait, int retry) {
        try {
            Thread.sleep(wait.getNextTime(retry++));
        } catch (InterruptedException ie) {
            // An interrupt only shortens this wait; the loop in startConnectionPool keeps
            // retrying.
            log.warn("Sleep interrupted", ie);
        }
        return retry;
    }

    /**
     * Databases that are not SQLDatabase instances are ignored without any error.
     */
    @Override
    public void activate(SQLTableConfiguration storage, Database db) {
        if (db instanceof SQLDatabase)
            activate(storage, (SQLDatabase)db);
    }

    private void activate(SQLTableConfiguration storage, SQLDatabase db) {
        // Passing this service to connect lets the database obtain its connection provider from
        // it.
        db.connect(storage, this);
    }

    @Override
    public void deactivate() {
        if (conn != null)
            conn.deactivate();

        // Each SQLite manager is closed independently; an IOException is logged and the loop
        // continues, and the managers stay in the map afterwards.
        for (MiniConnectionPoolManager connectionPoolManager : sqliteConnectionProviders.values()) {
            try {
                connectionPoolManager.close();
            } catch (IOException e) {
                log.error("Error closing connection pool manager for SQLite database", e);
            }
        }

        // Closing only marks the wrapper disposed, so its later getConnection calls throw
        // IllegalStateException.
        if (closableConnectionProvider != null) {
            log.info("Closing connection provider");
            closableConnectionProvider.close();
        }
    }
}
