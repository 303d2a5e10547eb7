/*
 * Adapts the generic SQL layer to Oracle. The constructors fill in the connection URL, user and
 * password that the base class uses to obtain connections. replaceStatement rewrites the
 * dollar-delimited placeholder tokens in schema statements into Oracle types and syntax. Both
 * version-map methods put one entry with an empty key and version 0 into the given map and return
 * that same map.
 */
package dk.jalrolix.dispatch.database.sql;

import dk.jalrolix.core.database.DBType;
import dk.jalrolix.dispatch.util.PropertyUtils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OracleDatabaseConnection extends SQLDatabase {
	private static final Logger log = LoggerFactory.getLogger(OracleDatabaseConnection.class);

	public OracleDatabaseConnection(String databaseFilename, PropertyUtils propertyUtils) {
		// Delegates with a fixed thin-driver URL and fixed credentials; only the given name
		// varies, and it becomes the database name held by the base class.
		this("jdbc:oracle:thin:@oracle-xe.example:1521:xe", databaseFilename, "system", "oracle", propertyUtils);
	}

	public OracleDatabaseConnection(String dbUrl, String dbName, String dbUser, String dbPassword, PropertyUtils propertyUtils) {
		super(dbName, propertyUtils);

		databaseUrl = dbUrl;
		user = dbUser;
		password = dbPassword;

		log.info("Connecting to databaseUrl={}",databaseUrl);
	}
	@Override
	public DBType getDBType() {
		return DBType.ORACLE;
	}

	@Override
	protected Map<String, Integer> addDefaultVersion(Map<String, Integer> versions) {
		versions.put("", 0);
		return versions;
	}

	protected Map<String, Integer> getLatestVersion(Map<String, Integer> versions, PreparedStatement pstm, ResultSet res) {
		versions.put("", 0);
		return versions;
	}

	@Override
	protected String replaceStatement(String s) {
		// The patterns go through String.replaceAll, so each dollar sign is escaped as a regex
		// literal; for example "id $VARCHAR128$ NOT NULL" becomes "id VARCHAR(128) NOT NULL", and
		// both date placeholders map to TIMESTAMP.
		String statement = s.replaceAll("\\$DATETIME\\$", "TIMESTAMP");
		statement = statement.replaceAll("\\$DATE\\$", "TIMESTAMP");
		statement = statement.replaceAll("\\$TIMESTAMP\\$", "TIMESTAMP");
		statement = statement.replaceAll("\\$VARCHAR16\\$", "VARCHAR(16)");
		statement = statement.replaceAll("\\$VARCHAR32\\$", "VARCHAR(32)");
		statement = statement.replaceAll("\\$VARCHAR64\\$", "VARCHAR(64)");
		statement = statement.replaceAll("\\$VARCHAR128\\$", "VARCHAR(128)");
		statement = statement.replaceAll("\\$VARCHAR256\\$", "VARCHAR(256)");
		statement = statement.replaceAll("\\$VARCHAR1024\\$", "VARCHAR(1024)");
		statement = statement.replaceAll("\\$CLOB\\$", "CLOB");
		statement = statement.replaceAll("\\$ADD COLUMN\\$", "ADD");
		statement = statement.replaceAll("\\$VACUUM\\$", "");
		if (statement.toLowerCase().contains("pragma")) statement = "";
		return statement;
	}
}
