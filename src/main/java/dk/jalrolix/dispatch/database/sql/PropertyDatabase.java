/*
 * Stores property sets as resources in a properties table and its history table. On write, a set's
 * non-null values are serialized into one JSON text column. On read, that column is decoded back
 * into a DefaultPropertySet with its id and version. Empty values are swapped for a marker on the
 * way in and restored on the way out, because the shared encoder drops empty values.
 */
package dk.jalrolix.dispatch.database.sql;

import dk.jalrolix.core.database.Database;
import dk.jalrolix.dispatch.property.DefaultPropertySet;
import dk.jalrolix.dispatch.property.PropertySet;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.version.ResourceBuilder;
import dk.jalrolix.dispatch.version.Version;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.stream.Collectors;

public class PropertyDatabase extends SQLResourceDatabase<PropertySet> {

	private static final String PROPERTIES_TABLE_NAME = "properties";

	public PropertyDatabase(Database connection) {
		super(connection,PROPERTIES_TABLE_NAME, false);
	}

	@Override
	public Class<? extends AbstractResource> getResourceType() {
		return PropertySet.class;
	}

	@Override
	protected Map<String, Object> getResourceSpecificValues(PropertySet ps) {
		Map<String, Object> values = new TreeMap<>();
		var props = ps.getProperties();
		// Null values are filtered out first because the map collector rejects them, and empty
		// values become the marker; compression mode NONE keeps the column as plain JSON.
		props = props.entrySet().stream().filter(e -> e.getValue() != null).collect(Collectors.toMap(e -> e.getKey(), e -> encodeEmptyString(e.getValue())));
		values.put("properties", getDatabase().encodeProperties(props, Database.CompressionMode.NONE));
		return values;
	}

	@Override
	protected ResourceBuilder<PropertySet> getResourceBuilder(ResultSet res) throws SQLException {
		String id = res.getString("id");
		Version version = getVersion(res);
		Map<String, String> properties = getDatabase().decodeProperties(res.getString("properties"));
		// Marker values turn back into empty strings while keys stay as decoded; the returned
		// builder hands back the same instance on every call.
		properties = properties.entrySet().stream().collect(Collectors.toMap(e -> e.getKey(), e -> decodeEmptyString(e.getValue())));
		DefaultPropertySet r = new DefaultPropertySet(id,version,properties);
		return () -> r;
	}

	// Empty values are stored as a marker, since empty properties are dropped when encoding
	private String encodeEmptyString(String property) {
		return property.isEmpty() ? "@@@@@" : property;
	}

	private String decodeEmptyString(String property) {
		return "@@@@@".equals(property) ? "" : property;
	}

	@Override
	public String[] getTableCreationStatements() {
		// The main table allows one row per id, while the history table keys on id and version so
		// that several versions of an id can be kept. The dollar tokens are the same placeholders
		// each backend's replaceStatement translates.
		String[] tables = new String[] {
				"CREATE TABLE "+tableName+"(id $VARCHAR128$ NOT NULL, " +
						"properties $CLOB$, " +
						"version INTEGER , versiondate $TIMESTAMP$ , editor $VARCHAR1024$ , " +
						"versionstate $VARCHAR32$ , " +
						"PRIMARY KEY (id))",
				getDBSpecificStatement("CREATE SEQUENCE "+tableName+"_vs START WITH 1 INCREMENT BY 1"),
				"CREATE TABLE "+tableNameHistory+"(id $VARCHAR128$ NOT NULL, " +
						"properties $CLOB$, " +
						"version INTEGER , versiondate $TIMESTAMP$ , editor $VARCHAR1024$ , " +
						"versionstate $VARCHAR32$ , " +
						"PRIMARY KEY (id, version))"
		};
		return tables;
	}

	@Override
	public SortedMap<Integer, String[]> getMigrationStatements() {
		// Keys are migration step numbers in ascending order; step 4, a combined index, is added
		// only on SQLite, so other backends have no step 4.
		TreeMap<Integer,String[]> map = new TreeMap<>();
		map.put(1,getAddProcessingColumn());
		map.put(2,getAddTimestampIndex());
		map.put(3,getAddProcessingIndex());
		if (getDatabase().isSQLite()) {
			map.put(4, getAddCombinedVersionProcessingIndex());
		}
		return map;
	}
}
