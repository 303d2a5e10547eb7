/*
 * Maps route groups to the routeGroups SQL table. It reports the resource type and chooses the
 * source column by source type. On write it fills customerid and externalid, and on read it
 * rebuilds a group from the row's id, version and encoded properties. It also supplies schema
 * migrations keyed by schema version number.
 */
package dk.jalrolix.dispatch.routegroup.impl;

import dk.jalrolix.core.database.Database;
import dk.jalrolix.dispatch.database.sql.SQLResourceDatabase;
import dk.jalrolix.dispatch.routegroup.RouteGroup;
import dk.jalrolix.dispatch.routegroup.RouteGroupFactory;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.version.ExternalResource;
import dk.jalrolix.dispatch.version.ResourceBuilder;
import dk.jalrolix.dispatch.version.Version;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Database for storing routegroups.
 *
 */
public class RouteGroupDatabase extends SQLResourceDatabase<RouteGroup> {

	private static final String TABLE_NAME = "routeGroups";

	public RouteGroupDatabase(Database connection) {
		super(connection, TABLE_NAME, false);
	}

	@Override
	public Class<? extends AbstractResource> getResourceType() {
		return RouteGroup.class;
	}

	@Override
	public String getSourceColumnName(Class<? extends AbstractResource> sourceType) {
		// External sources are looked up through externalid. Every other source type falls back to
		// customerid.
		if (ExternalResource.class.equals(sourceType)) {
			return "externalid";
		}
		return "customerid";
	}

	@Override
	protected Map<String, Object> getResourceSpecificValues(RouteGroup rg) {

		Map<String, Object> values = new TreeMap<>();

		values.put("customerid", "null");
		values.put("externalid", ExternalResource.getExternalReference(rg));

		return values;
	}

	@Override
	protected ResourceBuilder<RouteGroup> getResourceBuilder(ResultSet res) throws SQLException {
		String id = res.getString("id");
		Version version = getVersion(res);
		Map<String, String> properties = getDatabase().decodeProperties(res.getString("properties"));
		// The id, version and properties are read from the row immediately, so the returned
		// builder no longer touches the ResultSet. It defers only the object construction.
		return () -> RouteGroupFactory.createRouteGroup(id, properties, version);
	}

	/**
	 * Adds the externalid column to both the live table and the history table, and indexes it on
	 * the live table only.
	 */
	private final String[] migrate_0To1 = new String[] {
			"ALTER TABLE " + tableName + " $ADD COLUMN$ externalid $VARCHAR1024$",
			"ALTER TABLE " + tableNameHistory + " $ADD COLUMN$ externalid $VARCHAR1024$",
			"CREATE INDEX routegroup_externalid_index ON " + tableName + " (externalid)" };

	@Override
	public SortedMap<Integer, String[]> getMigrationStatements() {
		TreeMap<Integer, String[]> map = new TreeMap<>();
		map.put(1, migrate_0To1);
		map.put(2, getAddProcessingColumn());
		map.put(3, getAddTimestampIndex());
		map.put(4, getAddProcessingIndex());
		// Step 5 is added only on SQLite, so the highest migration number differs between SQLite
		// and other databases.
		if (getDatabase().isSQLite()) {
			map.put(5, getAddCombinedVersionProcessingIndex());
		}
		return map;
	}

}
