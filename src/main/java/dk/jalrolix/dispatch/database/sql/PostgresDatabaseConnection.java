/*
 * Targets PostgreSQL. The constructor accepts a connection string either as a JDBC URL or as a
 * plain URI and reconciles any credentials embedded in it with the ones passed in. It then stores
 * a JDBC URL without credentials, plus the user and password, for the base class. replaceStatement
 * turns schema placeholders into PostgreSQL types, and getDBConnectionString returns the stored
 * URL whatever suffix is asked for.
 */
package dk.jalrolix.dispatch.database.sql;

import dk.jalrolix.core.database.DBType;
import dk.jalrolix.dispatch.util.PropertyUtils;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;

public class PostgresDatabaseConnection extends SQLDatabase {
	public PostgresDatabaseConnection(String databaseFilename, PropertyUtils propertyUtils) {
		// The file name becomes the database path on a fixed host, with a fixed connection name
		// and user and an empty password.
		this("jdbc:postgresql://postgres.example:5432/"+databaseFilename, "unknown", "postgres","",propertyUtils);
	}

	public PostgresDatabaseConnection(String dbUrl, String connectionName, String dbUser, String dbPassword, PropertyUtils propertyUtils) {
		super(connectionName,propertyUtils);

		URI uri = URI.create(dbUrl);

		// dbUrl can be either in jdbc-style format or as a URI,
		// so we start by recreating the URI, which normalizes jdbc connection string
		if (uri.getScheme().equalsIgnoreCase("jdbc")){
			uri = URI.create(uri.getSchemeSpecificPart());
		}

		// If userinfo includes credentials, these are used,
		// but they must match any explicitly given credentials
		if (uri.getUserInfo() != null) {
			String uriUser = uri.getUserInfo();

			// With userinfo "u:p" the user is u and the password p; without a colon the whole
			// userinfo is the user and the password argument is kept. A null argument takes the
			// URL's value, while a differing non-null one is rejected.
			String[] userPass = uriUser.split(":");
			if ( userPass.length > 1 ) {
				uriUser = userPass[0];
				String uriPass = userPass[1];
				if (dbPassword != null && !dbPassword.equals(uriPass)) throw new IllegalArgumentException("Database password specified does not match password from connection string");
				dbPassword = uriPass;
			}

			if (dbUser != null && !dbUser.equals(uriUser)) throw new IllegalArgumentException("Database username specified does not match username from connection string");
			dbUser = uriUser;
		}

		if (dbUser == null) throw new IllegalArgumentException("No database username specified");

		// Remove userinfo from URI, so that it is not used for connecting
		URI actualUrl;
		try {
			actualUrl = new URI(uri.getScheme(), null, uri.getHost(),uri.getPort(),uri.getPath(),uri.getQuery(),uri.getFragment());
		} catch (URISyntaxException e) {
			throw new IllegalArgumentException("Invalid database connection string", e);
		}

		databaseUrl = "jdbc:"+actualUrl.toString();
		user = dbUser;
		password = dbPassword;
	}
	@Override
	public DBType getDBType() {
		return DBType.POSTGRES;
	}
	@Override
	public String getDBConnectionString(String suffix) {
		return databaseUrl;
	}

	@Override
	protected Map<String, Integer> addDefaultVersion(Map<String, Integer> versions) {
		versions.put("", 0);
		return versions;
	}


	@Override
	protected String replaceStatement(String s) {
		String statement = s.replaceAll("\\$DATETIME\\$", "TIMESTAMP");
		statement = statement.replaceAll("\\$DATE\\$", "DATE");
		statement = statement.replaceAll("\\$TIMESTAMP\\$", "TIMESTAMP");
		statement = statement.replaceAll("\\$VARCHAR16\\$", "TEXT");
		statement = statement.replaceAll("\\$VARCHAR32\\$", "TEXT");
		statement = statement.replaceAll("\\$VARCHAR64\\$", "TEXT");
		statement = statement.replaceAll("\\$VARCHAR128\\$", "TEXT");
		statement = statement.replaceAll("\\$VARCHAR256\\$", "TEXT");
		statement = statement.replaceAll("\\$VARCHAR1024\\$", "TEXT");
		statement = statement.replaceAll("\\$CLOB\\$", "TEXT");
		statement = statement.replaceAll("\\$ADD COLUMN\\$", "ADD COLUMN");
		statement = statement.replaceAll("\\$VACUUM\\$", "VACUUM");
		// The word end is quoted as an identifier only when a space precedes it and a space or
		// comma follows; " end," becomes " \"end\",", while "end)" is left unchanged.
		statement = statement.replaceAll(" end ", " \"end\" ");
		statement = statement.replaceAll(" end,", " \"end\",");
		if (statement.toLowerCase().contains("pragma")) statement = "";
		return statement;
	}
}
