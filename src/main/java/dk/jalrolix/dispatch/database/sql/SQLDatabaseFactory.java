/*
 * Chooses the database backend and database name for a resource and builds the matching
 * SQLDatabase object for it. The backend comes from the "planaDBType" setting (a system property,
 * else an environment variable) and falls back to SQLite. The database name comes from a fixed map
 * from a resource's simple class name to a database file name, with "ResourceDB" for names not in
 * the map. The static initializer fills that map and registers the PostgreSQL, SQLite and Oracle
 * JDBC drivers with DriverManager once, when the class loads. getEnvironmentConnection separately
 * opens a plain JDBC connection from secret properties.
 */
package dk.jalrolix.dispatch.database.sql;

import dk.jalrolix.core.database.DBType;
import dk.jalrolix.dispatch.MultiTenantSafe;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.util.PropertyUtils;
import dk.jalrolix.dispatch.version.AbstractResource;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Map;
import java.util.TreeMap;

import oracle.jdbc.OracleDriver;

import org.postgresql.Driver;
import org.sqlite.JDBC;

public class SQLDatabaseFactory {

    /**
     * Names of the local settings read through getLocalConfig for the server URL, user and
     * password.
     */
    private static final String PLANA_DB_PASSWORD = "planaDBPassword";
    private static final String PLANA_DB_USER = "planaDBUser";
    private static final String PLANA_DB_URL = "planaDBUrl";
    
    /**
     * Keys are simple class names, matched exactly, and several resources share one file, for
     * example Customer and Employee both map to AdminDatabasev6.db.
     */
    @MultiTenantSafe
    private static Map<String, String> resourceTodb = new TreeMap<String, String>();

    static {
        resourceTodb.put("DeliveryGroup", "AdminDatabasev6.db");
        resourceTodb.put("Customer", "AdminDatabasev6.db");
        resourceTodb.put("Employee", "AdminDatabasev6.db");
        resourceTodb.put("ServiceAgreement", "AdminDatabasev6.db");
        resourceTodb.put("ActivityLog", "ActivityDatabase.db");
        resourceTodb.put("Note", "NotesDatabasev1.db");
        resourceTodb.put("Route", "CalendarDatabase5.db");
        resourceTodb.put("ServiceVisit", "CalendarDatabase5.db");
        resourceTodb.put("DayRouteHeader", "CalendarDatabase5.db");
        resourceTodb.put("RotaVisit", "RotaDatabase1.db");
        resourceTodb.put("GeoLocation", "GeoLocationDatabase.db");
        resourceTodb.put("GeoDistance", "GeoDistancenDatabase.db");
        resourceTodb.put("Violation", "ViolationDatabase.db");
        resourceTodb.put("Debtor", "InvoiceDatabase.db");
        resourceTodb.put("InvoiceCandidate", "InvoiceDatabase.db");
        resourceTodb.put("ResourceGroup", "ResourceGroupDatabase.db");
        resourceTodb.put("RouteGroup", "RouteGroupDatabase.db");
        resourceTodb.put("Users", "UserDatabasev1.db");
        resourceTodb.put("Measurement", "MeasurementDatabase.db");

        // Each driver has its own try, so a failed registration is printed and the remaining
        // drivers are still registered.
        try {
            DriverManager.registerDriver(new Driver());
        } catch (SQLException e) {
            e.printStackTrace();
        }
        try {
            DriverManager.registerDriver(new JDBC());
        } catch (SQLException e) {
            e.printStackTrace();
        }
        try {
            DriverManager.registerDriver(new OracleDriver());
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * For example, a resource class named Route with no planaDBType set resolves to SQLITE and
     * CalendarDatabase5.db.
     */
    public static SQLDatabase getConnection(Class<? extends AbstractResource> resourceType, PropertyService propertyService) {
        final DBType type = getDBType();
        final String databaseName = getDBName(resourceType.getSimpleName());
        return getConnection(type, databaseName, propertyService);
    }

    /**
     * The argument is looked up as a resource name, not used as the database name: "Note" becomes
     * NotesDatabasev1.db, and an unmapped name such as "Foo" becomes "ResourceDB".
     */
    public static SQLDatabase getConnection(String databaseName, PropertyService propertyService) {
        return getConnection(getDBType(), getDBName(databaseName), propertyService);
    }

    public static SQLDatabase getConnection(DBType type, String databaseName, PropertyService propertyService) {
        PropertyUtils propertyUtils = propertyService.getEnvironmentPropertyUtils();
        // Each value is null when its setting is unset or empty; the value depends only on the
        // key.
        String dbUrl = getDBConfig(type, databaseName, "url");
        String dbUser = getDBConfig(type, databaseName, "user");
        String dbPassword = getDBConfig(type, databaseName, "password");
        switch (type) {
            case SQLITE:
                // The SQLite constructor appends a tenant-specific file path to this prefix, so
                // any configured URL is not used.
                dbUrl = "jdbc:sqlite:";
                return new SQLiteDatabaseConnection(dbUrl, databaseName, propertyUtils);
            case POSTGRES:
                return new PostgresDatabaseConnection(dbUrl, databaseName, dbUser, dbPassword, propertyUtils);
            case ORACLE:
                return new OracleDatabaseConnection(dbUrl, databaseName, dbUser, dbPassword, propertyUtils);
            default:
                break;
        }
        // Reached only for a DBType other than the three handled above.
        return null;
    }

    /**
     * An unknown key leaves conf empty, so it returns null just like an unset or empty setting.
     */
    private static String getDBConfig(DBType type, String databaseName, String key) {
        String conf = "";
        switch (key) {
            case "url":
                conf = getLocalConfig(PLANA_DB_URL);
                break;
            case "user":
                conf = getLocalConfig(PLANA_DB_USER);
                break;
            case "password":
                conf = getLocalConfig(PLANA_DB_PASSWORD);
                break;
            default:
                break;
        }
        if (conf == null || conf.isEmpty()) {
            return null;
        }
        return conf;
    }

    /**
     * A system property takes precedence over an environment variable of the same name; the result
     * is null when neither is set.
     */
    private static String getLocalConfig(String id) {
        String v = System.getProperty(id);
        if (v == null)
            v = System.getenv(id);
        return v;
    }

    /**
     * The match ignores case, so "postgres" gives POSTGRES; an unset or unrecognised value gives
     * SQLITE.
     */
    private static DBType getDBType() {
        String dbType = getLocalConfig("planaDBType");
        if ((dbType != null) && (dbType.equalsIgnoreCase(DBType.ORACLE.name())))
            return DBType.ORACLE;

        if ((dbType != null) && (dbType.equalsIgnoreCase(DBType.POSTGRES.name())))
            return DBType.POSTGRES;

        return DBType.SQLITE;
    }

    private static String getDBName(String resourceName) {
        String db = resourceTodb.get(resourceName);
        if (db == null) {
            db = "ResourceDB";
        }
        return db;
    }

    /**
     * Environment-specific secrets are tried first, then the general planaDB ones. The user and
     * password finally default to "guest", while the URL has no default.
     */
    public static Connection getEnvironmentConnection(PropertyUtils util) throws SQLException {
        String url = util.getStringSecret("planaEnvironmentDBUrl", null);
        String user = util.getStringSecret("planaEnvironmentDBUser", null);
        String password = util.getStringSecret("planaEnvironmentDBPassword", null);
        if (url == null) {
            url = util.getStringSecret("planaDBUrl", null);
        }
        if (user == null) {
            user = util.getStringSecret("planaDBUser", "guest");
        }
        if (password == null) {
            password = util.getStringSecret("planaDBPassword", "guest");
        }
        return DriverManager.getConnection(url, user, password);
    }
}
