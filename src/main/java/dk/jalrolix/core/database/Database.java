/*
 * Describes a database connection: its dialect, connection details, connection event, property
 * encoding and midnight-date helpers. The dialect checks all derive from getDBType, and
 * loadProcessorIds reads the cluster node ids from a system property without needing an instance.
 */
package dk.jalrolix.core.database;

import dk.jalrolix.dispatch.resource.ResourceFilter;
import dk.jalrolix.dispatch.version.Version;
import dk.jalrolix.dispatch.util.PropertyUtils;
import dk.au.perpos.core.events.Event;
import dk.au.perpos.core.events.EventArgs;
import dk.au.perpos.core.events.EventHandler;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public interface Database {
	
	public enum CompressionMode {
		NONE, DRYRUN, ZIP
	}

	/**
	 * Calling equals on the constant means a null getDBType answers false instead of throwing;
	 * isPostgreSQL and isSQLite work the same way.
	 */
	public default boolean isOracle() {
		return DBType.ORACLE.equals(this.getDBType());
	}
	
	public default boolean isPostgreSQL() {
		return DBType.POSTGRES.equals(this.getDBType());
	}

	public default boolean isSQLite() {
		return DBType.SQLITE.equals(this.getDBType());
	}

	public DBType getDBType();
	
	public String getDBConnectionString(String dbName);
	public String getUser();
	public String getPassword();

	public Event<EventHandler<EventArgs>> onConnected();
	public boolean isConnected();

	public boolean useSingleTestTenant();

	public Connection getConnection() throws SQLException;

	@Deprecated
	public Connection getPersistentConnection() throws SQLException;

	public void deactivate();

	/**
	 * Create a prepared statement that connects to the database without flavor.
	 * 
	 * @param sql
	 *            The SQL string that is used
	 * @return PreparedStatement
	 * @throws SQLException
	 * @deprecated
	 */
	@Deprecated
	PreparedStatement prepareStatement(String sql) throws SQLException;

	public String encodeProperties(Map<String, String> props, CompressionMode compressionMode);

	public Map<String, String> decodeProperties(String propJSON);

	public Version lookUpVersion(String id);
	
	public ResourceFilter.PropertyResourceFilter registerPropertyResourceFilter(String columnName);
	
	/**
	 * Splits the nodename system property on commas, parses each part and sorts ascending, with
	 * [1] when the property is unset. Example: 3,1,2 gives [1, 2, 3]. Spaces around a part, an
	 * empty value or a non-number make parseInt throw NumberFormatException, and duplicates are
	 * kept.
	 */
	public static List<Integer> loadProcessorIds() {
		var idsAsString = System.getProperty("dk.jalrolix.dispatch.clustering.nodename", "1");
		List<Integer> ids = Arrays.asList(idsAsString.split(",")).stream()
				.map(Integer::parseInt)
				.collect(Collectors.toList());
		ids.sort(Integer::compare);
		return ids;
	}


    public String getTenantId();

    public PropertyUtils getPropertyUtils();

    public Date midnightDate(java.util.Date date, int when);

    public Date midnightDate(LocalDate date, int when);
}
