package dk.jalrolix.dispatch.database.sql;

import dk.jalrolix.core.database.DBType;
import dk.jalrolix.dispatch.util.PropertyUtils;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SQLiteDatabaseConnection extends SQLDatabase {

    public static final String JDBC_SQLITE = "jdbc:sqlite:";
    protected final Logger log = Logger.getLogger(getClass().getName());
    /**
     * The JDBC prefix placed before the file path; the factory passes "jdbc:sqlite:".
     */
    private String urlPrefix;

    /**
     * The path is home, then the "database.subdirectory" property or ".dispatch", then the file
     * name, for example /home/u/.dispatch/AdminDatabasev6.db when the separator is "/".
     */
    public SQLiteDatabaseConnection(String databaseFilename, PropertyUtils propertyUtils) {
        super(databaseFilename, propertyUtils);
        urlPrefix = JDBC_SQLITE;
        String databaseSubdirectory = System.getProperty("database.subdirectory") != null ? System.getProperty("database.subdirectory") : ".dispatch";
        databaseUrl = System.getProperty("user.home") + File.separator + databaseSubdirectory + File.separator
                + databaseFilename;
    }

    /**
     * The tenant id is placed before the subdirectory, so each tenant gets its own files, for
     * example /home/u/<tenant>/.dispatch/CalendarDatabase5.db.
     */
    public SQLiteDatabaseConnection(String dbUrl, String dbName, PropertyUtils propertyUtils) {
        super(dbName, propertyUtils);
        urlPrefix = dbUrl;
        String databaseSubdirectory = System.getProperty("database.subdirectory") != null ? System.getProperty("database.subdirectory") : ".dispatch";
        databaseSubdirectory = propertyUtils.getTenantId() + File.separator + databaseSubdirectory;
        databaseUrl = System.getProperty("user.home") + File.separator + databaseSubdirectory + File.separator
                + dbName;
    }

    @Override
    public DBType getDBType() {
        return DBType.SQLITE;
    }

    /**
     * The suffix is not used; the result is always the prefix plus the file path.
     */
    @Override
    public String getDBConnectionString(String suffix) {
        return urlPrefix + databaseUrl;
    }

    @Override
    protected Map<String, Integer> addDefaultVersion(Map<String, Integer> versions) {

        try (PreparedStatement pstm = prepareStatement("PRAGMA user_version");) {
            versions.put("", -1);
            try (ResultSet res = pstm.executeQuery();) {
                if (res.next()) {
                    int v = res.getInt("user_version");
                    versions.put("", v);
                }
            }
        } catch (SQLException e) {
            log.log(Level.SEVERE, "Unable to get PRAGMA for " + getDatabaseName(), e);
        }
        return versions;
    }

    /**
     * The closing $ in each pattern keeps sizes from matching each other's prefixes, so
     * $VARCHAR1024$ is not caught by $VARCHAR16$. All sizes become TEXT, for example "db_ID
     * $VARCHAR128$" becomes "db_ID TEXT". Placeholders not listed stay unchanged.
     */
    @Override
    protected String replaceStatement(String s) {
        String statement = s.replaceAll("\\$DATETIME\\$","DATETIME");
        statement = statement.replaceAll("\\$DATE\\$","DATETIME");
        statement = statement.replaceAll("\\$TIMESTAMP\\$","DATETIME");
        statement = statement.replaceAll("\\$VARCHAR16\\$","TEXT");
        statement = statement.replaceAll("\\$VARCHAR32\\$","TEXT");
        statement = statement.replaceAll("\\$VARCHAR64\\$","TEXT");
        statement = statement.replaceAll("\\$VARCHAR128\\$","TEXT");
        statement = statement.replaceAll("\\$VARCHAR256\\$","TEXT");
        statement = statement.replaceAll("\\$VARCHAR1024\\$","TEXT");
        statement = statement.replaceAll("\\$CLOB\\$","TEXT");
        statement = statement.replaceAll("\\$ADD COLUMN\\$","ADD COLUMN");
        statement = statement.replaceAll("\\$VACUUM\\$","VACUUM");
        return statement;
    }
}
