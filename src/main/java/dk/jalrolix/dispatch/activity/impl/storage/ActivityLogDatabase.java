/*
 * Maps activity logs to rows of the "activities" SQL table through the shared SQL resource
 * database base class. Each row holds the source id and the log date, along with the columns the
 * base class writes. Reading a row rebuilds an ActivityLogImpl from its id, version, decoded
 * properties, source id and date. Two schema migrations reshape the date index: step 5 adds a
 * (date, sourceid) index and drops the older index, and step 6 recreates it with sourceid first.
 */
package dk.jalrolix.dispatch.activity.impl.storage;

import dk.jalrolix.core.database.Database;
import dk.jalrolix.dispatch.activity.ActivityLog;
import dk.jalrolix.dispatch.activity.impl.ActivityLogImpl;
import dk.jalrolix.dispatch.database.sql.SQLResourceDatabase;
import dk.jalrolix.dispatch.time.TimeUtility;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.version.ResourceBuilder;
import dk.jalrolix.dispatch.version.Version;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.Date;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class ActivityLogDatabase extends SQLResourceDatabase<ActivityLog> {

	private static final String TABLE_NAME = "activities";
	
	
	public ActivityLogDatabase(Database connection) {
		super(connection, TABLE_NAME, false);
	}

	@Override
	protected Map<String, Object> getResourceSpecificValues(ActivityLog activityLog) {
		Map<String, Object> values = new TreeMap<>();
		values.put("sourceid", activityLog.getSourceId());
		// The LocalDate is passed through midnightDate with 0 so the date column holds a midnight
		// value that getResourceBuilder reads back as a LocalDate.
		values.put(getDateColumnName(), getDatabase().midnightDate(activityLog.getDate(), 0));
		return values;
	}

	@Override
	protected ResourceBuilder<ActivityLog> getResourceBuilder(ResultSet res) throws SQLException {
		String id = res.getString("id");
		
		Version version = getVersion(res);
		
		Map<String, String> properties = getDatabase().decodeProperties(res.getString("properties"));
		String sourceid = res.getString("sourceid");
		// The timestamp goes through java.util.Date because that is the form
		// TimeUtility.asLocalDate accepts here.
		LocalDate date = TimeUtility.asLocalDate(new Date(res.getTimestamp(getDateColumnName()).getTime()));
		final ActivityLog result = new ActivityLogImpl(id, sourceid, date, null, properties, version);
		// The row is read once, and the builder returns that same instance on every call.
		return () -> result;
	}

	@Override
	public Class<? extends AbstractResource> getResourceType() {
		return ActivityLogImpl.class;
	}
	
	/**
	 * Field initializers run after the superclass constructor, so tableName and getDateColumnName
	 * are already usable here.
	 */
	private final String[] migrate_4To5_createSourceDateIndex = new String[] { "CREATE INDEX " + tableName + "_date ON " + tableName + " (" + getDateColumnName() + ", sourceid)", "DROP INDEX " + tableName + "_index" };

	/**
	 * The index name is dropped and recreated so that it leads with sourceid instead of the date
	 * column.
	 */
	private final String[] migrate_5To6_createSourceDateIndex = new String[] { "DROP INDEX " + tableName + "_date", "CREATE INDEX " + tableName + "_date ON " + tableName + " (sourceid, " + getDateColumnName() + ")" };

	@Override
	public SortedMap<Integer, String[]> getMigrationStatements() {
		SortedMap<Integer, String[]> map = super.getMigrationStatements();
		// Keys match the target version in the field names (4To5 under 5, 5To6 under 6). Entries
		// already supplied by the base class stay in the map.
		map.put(5, migrate_4To5_createSourceDateIndex);
		map.put(6, migrate_5To6_createSourceDateIndex);
		return map;
	}
}
