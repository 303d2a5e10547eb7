/*
 * Creates a resource's tables and brings them up to the newest schema version, recording versions
 * as rows in a db_versions table. configureDatabase reads the stored versions. It creates the
 * tables when the database is new, then waits for a lock row named "<resourceTypeId>@lock", which
 * holds a random number. With that done, it applies, in ascending order, each migration newer than
 * the stored version, and records the version after each step. Grants go to a master user only
 * when something changed, and the lock is released last. Each helper opens its own connection from
 * the provider chosen in the constructor, so the steps do not share a connection.
 */
package dk.jalrolix.dispatch.database.sql;

import com.google.common.base.Preconditions;

import dk.jalrolix.core.database.DBType;
import dk.jalrolix.core.database.SQLTableConfiguration;
import dk.jalrolix.dispatch.util.PropertyUtils;
import dk.au.perpos.core.database.impl.DataSourceConnectionProvider;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Random;
import java.util.SortedMap;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SQLTableConfigurator {

    /**
     * The lock loop sleeps one second per pass, so this is about how long an unchanged lock is
     * tolerated before it is treated as stale; it also bounds the loop at 3 * 20 + 5 = 65 passes.
     */
    private static final int MIGRATION_DURATION_IN_SECONDS = 20;
    private static final Logger log = LoggerFactory.getLogger(SQLTableConfigurator.class);
    private final SQLTableConfiguration config;
    private final String databaseName;
    private final SQLDatabase db;
    private final String tenantSchema;
    private final String tenantUsername;
    private final String tenantPassword;
    /**
     * When null, executeAddGrantsProcedure does nothing.
     */
    private String masteruser;
    private final ConnectionProvider cp;

    public SQLTableConfigurator(SQLDatabase db, PropertyUtils propertyUtils, SQLTableConfiguration config) {
        this.config = config;
        this.databaseName = db.getDatabaseName();
        this.db = db;
        tenantSchema = propertyUtils.getString("dk.jalrolix.dispatch.database.schema", "default");
        tenantUsername = propertyUtils.getString("dk.jalrolix.dispatch.database.user", null);
        tenantPassword = propertyUtils.getStringSecret("dk.jalrolix.dispatch.database.password", null);
        masteruser = propertyUtils.getString("dk.jalrolix.dispatch.database.masteruser", null);
        // In single-test-tenant mode the database object's own connections are used, through a
        // method reference.
        if (db.useSingleTestTenant()) {
            cp = db::getConnection;
        } else {
            // SQLite connects without credentials, using the file-based connection string.
            if (db.getDBType() == DBType.SQLITE) {
                cp = new DataSourceConnectionProvider(() -> DriverManager.getConnection(db.getDBConnectionString(null), null, null), db, propertyUtils);
            } else {
                // These checks throw NullPointerException at construction; the schema defaults to
                // "default", so in practice the user and password are the settings that must be
                // set.
                Preconditions.checkNotNull(tenantSchema, "Tenant schema must be specified in multi tenant mode");
                Preconditions.checkNotNull(tenantUsername, "Tenant specific DB user name must be specified in multi tenant mode");
                Preconditions.checkNotNull(tenantPassword, "Tenant specific DB password must be specified in multi tenant mode");
                cp = new DataSourceConnectionProvider(() -> DriverManager.getConnection(db.getDBConnectionString(null), tenantUsername, tenantPassword), db, propertyUtils);
            }
        }
    }

    private Connection getConnection() throws SQLException {
        return cp.getConnection();
    }

    /**
     * Configure the database.
     *
     * <p>The method first checks if the resource database has been
     * configured. If it has not, its tables are created from the
     * configuration's table creation statements.
     *
     * <p>Second, the method applies the pending migration steps, guarded by a
     * migration lock.
     *
     * <p>The versions are stored in the table "db_versions" in the columns
     * "db_ID" and "version".
     */
    public void configureDatabase() {
        Map<String, Integer> versionMap = getDBVersions();
        String dbID = config.getResourceTypeId();
        boolean anyUpdates = false;
        // With no row for this resource yet, the "" default version is used instead.
        int version = versionMap.get(versionMap.containsKey(dbID) ? dbID
                : "");
        if (!versionMap.containsKey(dbID)) {
            // Only a default version of 0 means a fresh database whose tables must be created. Any
            // other default, for example 3, is adopted as this resource's version without creating
            // tables.
            if (version == 0) {
                createTables(config.getTableCreationStatements());
                anyUpdates = true;
            }
            setDBVersion(dbID, version);
        }

        // The map is sorted, so the loop below visits target versions in ascending order.
        SortedMap<Integer, String[]> migration = config.getMigrationStatements();
        // The result is null when no migration is pending or the retries run out; the loop still
        // runs, and clearMigrationLock ignores null.
        Integer lock = waitForMigrationLock(migration);
        // Re-read after waiting, since another process holding the lock may already have migrated.
        version = getVersion();
        for (Entry<Integer, String[]> e : migration.entrySet()) {
            // Only steps newer than the current version run; with version 2 and keys 1 to 4, steps
            // 3 and 4 run, and the version is saved after each.
            if (version < e.getKey()) {
                int v = version;
                if (migrateTables(e.getValue())) {
                    version = e.getKey();
                    setDBVersion(dbID, version);
                    anyUpdates = true;
                    log.info("Successfully migrated {}.{}.{} database from version {} to {}",
                            tenantSchema, databaseName, dbID, v, version);
                } else {
                    log.error("Error migrating {} in {}.{}.{} database from version {} to {}",
                            dbID, tenantSchema, databaseName, dbID, v, e.getKey());
                    // Later steps are not attempted; the stored version stays at the last
                    // successful step, so the next run resumes from there.
                    break;
                }
            }
        }
        if (anyUpdates) {
            executeAddGrantsProcedure();
        }
        clearMigrationLock(lock);
    }

    private Map<String, Integer> getDBVersions() {
        Map<String, Integer> versions = null;
        try (Connection conn = getConnection();) {
            PreparedStatement pstm = conn
                    .prepareStatement("SELECT db_ID, version FROM db_versions");
            ResultSet res = pstm.executeQuery();
            versions = new TreeMap<>();
            while (res.next()) {
                versions.put(res.getString("db_ID"), res.getInt("version"));
            }
        } catch (SQLException e) {
            log.warn("db_versions table does not exist: " + e.getMessage());
            log.trace("db_versions table does not exist: ", e);
        }
        // versions is still null only when the SELECT failed, which is taken to mean the table
        // does not exist yet.
        if (versions == null) {
            versions = new TreeMap<>();
            try (Connection conn = getConnection();){
                PreparedStatement pstm = conn
                        .prepareStatement(
                                db.replaceStatement("CREATE TABLE db_versions (db_ID $VARCHAR128$ NOT NULL, version INTEGER, PRIMARY KEY (db_ID))"));
                pstm.executeUpdate();
                log.info("db_versions created.");
            } catch (SQLException e) {
                log.error("unable to create db_versions table", e);
            }
        }
        // The returned map also contains any "@lock" rows, since they live in the same table.
        versions = db.addDefaultVersion(versions);
        return versions;
    }

    /**
     * Runs a stored procedure through a callable statement, passing the master user name; failures
     * are only logged.
     */
    private void executeAddGrantsProcedure() {
        if (masteruser == null) {
            return;
        }
        try (Connection conn = getConnection();){
            PreparedStatement pstm = conn
                    .prepareCall("{CALL grants_to_master_package.add_grants_to_master(?)}");
            pstm.setString(1, masteruser);
            pstm.execute();
        } catch (SQLException e) {
            log.error("unable to call grant access to master user", e);   
        }
    }

    /**
     * Re-queries the table on each call and gives 0 when this resource has no row.
     */
    private int getVersion() {
        Map<String, Integer> versionMap = getDBVersions();
        return versionMap.getOrDefault(config.getResourceTypeId(), 0);
    }

    /**
     * True if any migration key is greater than the stored version; a true result keeps the lock
     * loop waiting.
     */
    private boolean migrationNeeded(Map<Integer, String[]> migration) {
        int version = getVersion();
        boolean migrationNeeded = migration.keySet().stream()
                .anyMatch(to -> version < to);
        return migrationNeeded;
    }

    /**
     * Each pass re-reads the lock value and resets resetCounter when the holder changes. With the
     * same holder seen through resetCounter values 0 to 20, the 21st pass deletes that lock as
     * stale (about 20 seconds of sleeping). It then tries to insert its own lock, and returns it
     * on success or sleeps one second. An interrupt or other exception ends the wait with null.
     */
    private Integer waitForMigrationLock(SortedMap<Integer, String[]> migration) {
        int retry = 0;
        Integer currentLock = getMigrationLock();
        int resetCounter = 0;
        try {
            while (retry++ < 3 * MIGRATION_DURATION_IN_SECONDS + 5 && migrationNeeded(migration)) {
                Integer newLock = getMigrationLock();
                if (!(Objects.equals(currentLock, newLock))) {
                    currentLock = newLock;
                    resetCounter = 0;
                }
                if (resetCounter++ == MIGRATION_DURATION_IN_SECONDS) {
                    clearMigrationLock(currentLock);
                }
                // The random value identifies this holder, so clearing deletes only the row
                // carrying that value.
                Integer myLock = takeMigrationLock(new Random().nextInt());
                if (myLock != null) {
                    return myLock;
                }
                String lockId = config.getResourceTypeId() + "@lock";
                log.info("Wait for migration lock = " + lockId + ", retry = " + retry);
                Thread.sleep(1000l);
            }
        } catch (Exception ex) {
            log.error("Error waiting for migration lock", ex);
        }

        return null;
    }

    /**
     * The DELETE matches both the lock id and the value, so a lock since taken by another holder
     * with a different value is left in place.
     */
    private void clearMigrationLock(Integer myLock) {
        if (myLock == null) {
            return;
        }
        String lockId = config.getResourceTypeId() + "@lock";
        try (Connection conn = getConnection();){
            try (
                    PreparedStatement pstm = conn
                            .prepareStatement("DELETE FROM db_versions WHERE db_ID = ? AND version = ?");) {
                pstm.setString(1, lockId);
                pstm.setInt(2, myLock);
                pstm.executeUpdate();
            } catch (Exception ex) {
                log.error("Could not delete migration lock", ex);
            }
        } catch (SQLException e) {
            log.warn("clear migration lock failed", e);   
        }
    }

    /**
     * Gives null both when no lock row exists and when the query fails, so an error looks like a
     * free lock.
     */
    private Integer getMigrationLock() {
        String lockId = config.getResourceTypeId() + "@lock";
        try (Connection conn = getConnection();){
            try (PreparedStatement pstm = conn
                    .prepareStatement("SELECT * FROM db_versions WHERE db_ID = ?");) {
                pstm.setString(1, lockId);

                try (ResultSet res = pstm.executeQuery();) {
                    if (res.next()) {
                        return res.getInt("version");
                    }
                    return null;
                }
            } catch (Exception ex) {
                log.error("Could not check migration lock, lock=" + lockId, ex);
            }
        } catch (SQLException e) {
            log.warn("get migration lock failed", e);   
        }
       
        return null;
    }

    /**
     * The check and the insert use separate connections. When db_versions was created by
     * getDBVersions, its primary key on db_ID makes a concurrent second insert fail; that failure
     * is caught and returns null.
     */
    private Integer takeMigrationLock(int myLock) {
        String lockId = config.getResourceTypeId() + "@lock";
        if (getMigrationLock() != null) {
            return null;
        }

        try (Connection conn = getConnection();){
            try (PreparedStatement pstm = conn
                    .prepareStatement("INSERT INTO db_versions (version, db_Id) values (?, ?)");) {
                pstm.setInt(1, myLock);
                pstm.setString(2, lockId);
                int changeCt = pstm.executeUpdate();
                return changeCt > 0 ? myLock : null;
            } catch (Exception ex) {
                log.warn("Could not obtain migration lock, lock="
                        + lockId, ex);
            }
        } catch (SQLException e) {
            log.warn("get migration lock failed", e);   
        }
        return null;
     
    }

    private void setDBVersion(String dbID, int version) {
        Map<String, Integer> versions = getDBVersions();
        try (Connection conn = getConnection();){
            String s;
            if (dbID == null || !dbID.isEmpty()) {
                if (versions.containsKey(dbID)) {
                    s = "UPDATE db_versions SET version = ? WHERE db_Id = ?";
                    try (PreparedStatement pstm = conn
                            .prepareStatement(s);) {
                        pstm.setInt(1, version);
                        pstm.setString(2, dbID);
                        pstm.executeUpdate();
                    }
                } else {
                    s = "INSERT INTO db_versions (version, db_Id) values (?, ?)";
                    try (PreparedStatement pstm = conn
                            .prepareStatement(s);) {
                        pstm.setInt(1, version);
                        pstm.setString(2, dbID);
                        pstm.executeUpdate();
                    }
                }
             
            } else if (db.isSQLite()) {
                s = "PRAGMA user_version = " + version;
                try (PreparedStatement pstm = conn
                        .prepareStatement(s);) {
                    pstm.executeUpdate();
                }
            }
        } catch (SQLException e) {
            log.error("Unable to update table version: ", e);
        }

    }

    /**
     * Runs the given table creation statements and, if all succeed, sets the
     * default version to 0.
     */
    public void createTables(String[] tables) {

        // Each statement goes through db.replaceStatement, and statements that are empty after
        // that are skipped. The first failure stops the remaining statements and leaves the
        // version unset.
        boolean success = false;
        try (Connection conn = getConnection();){
            for (String s : tables) {
                s = db.replaceStatement(s);
                log.info("create tables" + db.replaceStatement(s));
                if (s.isEmpty()) {
                    continue;
                }
                try (PreparedStatement pstm = conn
                        .prepareStatement(s);) {
                    pstm.executeUpdate();
                }
            }
            success = true;
        } catch (SQLException e) {
            log.error("Unable to create tables", e);   
        }
        if (success) {
            // Records version 0 under the "" id, which only takes effect for SQLite.
            setDBVersion("", 0);
        }
    }

    /**
     * All steps run on one connection in order; the first failing statement makes the method
     * return false, and the steps after it do not run.
     */
    private boolean migrateTables(String[] steps) {

        try (Connection conn = getConnection();){
            for (String s : steps) {
                s = db.replaceStatement(s);
                if (s.isEmpty()) {
                    continue;
                }
                try (PreparedStatement pstm = conn
                        .prepareStatement(s);) {

                    pstm.executeUpdate();
                }
            }
            return true;
        } catch (SQLException e) {
            log.error("Unable to migrate tables", e);   
        }
        return false;

    }
}
