package dk.au.perpos.core.database.impl;

import dk.jalrolix.core.database.Database;
import dk.jalrolix.dispatch.MultiTenantSafe;
import dk.jalrolix.dispatch.database.sql.ConnectionProvider;
import dk.jalrolix.dispatch.util.PropertyUtils;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Connection provider that wraps a {@link DataSource} or {@link ConnectionProvider}
 * in order to specify tenant information.
 *
 * For OracleDB and PostgreSQL selects the schema configured for the tenant on each connection.
 */
public final class DataSourceConnectionProvider implements ConnectionProvider {

    private static final Logger log = LoggerFactory.getLogger(DataSourceConnectionProvider.class);
    private final ConnectionProvider dataSource;
    private final String selectTenantStatement;
    private final String tenant;
    private final boolean selectTenant;
    /**
     * Once set it is never cleared, so every later getConnection call throws.
     */
    private boolean isDisposed = false;

    /**
     * Configured db schema per tenant id.
     */
    @MultiTenantSafe
    private final static Map<String, String> tenantSchemas = new HashMap<>();


    public DataSourceConnectionProvider(DataSource dataSource, Database database, PropertyUtils propertyUtils) {
        this(dataSource::getConnection, database, propertyUtils);
    }

    public DataSourceConnectionProvider(ConnectionProvider dataSource, Database database, PropertyUtils propertyUtils) {
        this.dataSource = dataSource;
        this.tenant = database.getTenantId();

        // If we specify that we're connecting to a test database, we don't actually select any tenant.
        if (database.useSingleTestTenant()) {
            // An empty statement turns off per-connection schema selection through selectTenant.
            this.selectTenantStatement = "";
        } else {
            if (database.isOracle()) {
                // The schema is resolved by getSchema, so it is read once per tenant and cached
                // for the whole JVM.
                this.selectTenantStatement = "ALTER SESSION SET CURRENT_SCHEMA = " + getSchema(propertyUtils,
                        database.getTenantId());
            } else if (database.isPostgreSQL()) {
                this.selectTenantStatement = "SET SEARCH_PATH TO " + getSchema(propertyUtils, database.getTenantId());
            } else {
                this.selectTenantStatement = "";
            }
        }
        // False for the test tenant and for databases that are neither Oracle nor PostgreSQL;
        // those connections are returned unchanged.
        this.selectTenant = !selectTenantStatement.isEmpty();
    }

    /**
     * Returns the cached schema for a tenant, or reads the schema property on first use. A missing
     * property throws, and a schema already held by another tenant ends the process.
     */
    private String getSchema(PropertyUtils propertyUtils, String tenantId) {
        // We synchronize on tenantSchemas here since that is the only multi tenant safe
        // data access in the file.
        synchronized (tenantSchemas) {
            String schema = tenantSchemas.get(tenantId);
            if (schema == null) {
                String configuredSchema = propertyUtils.getString("dk.jalrolix.dispatch.database.schema", null);
                if (configuredSchema == null) {
                    log.error(String.format("No db schema found for tenant=%s", tenantId));
                    throw new RuntimeException(String.format("No db schema found for tenant=%s", tenantId));
                }

                // Checked before the put below, so the current tenant never matches itself.
                if (tenantSchemas.containsValue(configuredSchema)) {
                    log.error(String.format("Duplicate db schema found, " +
                                    "schema=%s tenants=%s,%s",
                            configuredSchema,
                            tenantId,
                            tenantSchemas.entrySet().stream()
                                    .filter(e -> Objects.equals(e.getValue(), configuredSchema))
                                    .map(Map.Entry::getKey).collect(Collectors.joining(","))
                    ));
                    // Terminate instance when there is duplicate schema names. We do not want to inadvertently connect two
                    // tenants to the same db.
                    System.exit(1);
                }
                schema = configuredSchema;
                tenantSchemas.put(tenantId, schema);
            }
            return schema;
        }
    }


    @Override
    public Connection getConnection() throws SQLException {
        // Checked before borrowing, so a disposed provider never hands out a connection.
        if (isDisposed) {
            throw new IllegalStateException("Connection provider has been disposed.");
        }

        Connection connection = dataSource.getConnection();
        // The schema is set on every borrow because one pool is shared by every provider with the
        // same connection string, so a connection may still carry another tenant's schema.
        if (selectTenant) {
            try (Statement statement = connection.createStatement()) {
                statement.execute(selectTenantStatement);
            } catch (SQLException e) {
                log.error("Unable to set tenant={} on database connection", tenant, e);
                try {
                    connection.close();
                } catch (SQLException closeException) {
                    e.addSuppressed(closeException);
                }
                // The caller gets the SQLException instead of the connection.
                throw e;
            }
        }
        return connection;
    }

    /**
     * Only marks the provider disposed; the wrapped source is untouched and repeated calls do
     * nothing.
     */
    public synchronized void close() {
        if (isDisposed)
            return;
        isDisposed = true;
    }
}
