/*
 * Maps routes to rows of an SQL table and back, adding to the generic resource table one extra
 * column for the default employee. Writes go through getResourceSpecificValues and reads through
 * getResourceBuilder, while the base class handles id, properties and version. Every source lookup
 * uses that same column, so routes are found by their default employee. Table creation and
 * numbered migration steps supply the schema, including a history table keyed by id and version.
 */
package dk.jalrolix.dispatch.route.impl;

import dk.jalrolix.core.database.Database;
import dk.jalrolix.dispatch.database.sql.SQLResourceDatabase;
import dk.jalrolix.dispatch.route.DefaultRoute;
import dk.jalrolix.dispatch.route.Route;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.version.ResourceBuilder;
import dk.jalrolix.dispatch.version.Version;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class RouteDatabase extends SQLResourceDatabase<Route> {

	private static final String DEFAULTEMPLOYEE_COLUMN = "defaultemployee";
	private static final String TABLE_NAME  = "routes";

	public RouteDatabase(Database connection) {
		super(connection, TABLE_NAME, true);
	}

	@Override
	public Class<? extends AbstractResource> getResourceType() {
		return Route.class;
	}

	@Override
	public String getSourceColumnName(Class<? extends AbstractResource> sourceType) {
		// Every source type is looked up through the DEFAULTEMPLOYEE_COLUMN
		return DEFAULTEMPLOYEE_COLUMN;
	}

	@Override
	protected Map<String, Object> getResourceSpecificValues(Route r) {
		// Holds just the defaultemployee column; a route without a default employee puts a null
		// value in.
		Map<String, Object> values = new TreeMap<>();
		values.put(DEFAULTEMPLOYEE_COLUMN, r.getDefaultEmployee());

		return values;
	}

	@Override
	protected ResourceBuilder<Route> getResourceBuilder(ResultSet res) throws SQLException {
		// All columns are read now, while the cursor is on this row; the returned builder captures
		// only the values, so it can run after the ResultSet has moved on.
		String routeId = res.getString("id");
		String emp = res.getString(DEFAULTEMPLOYEE_COLUMN);
		Map<String, String> prop = getDatabase().decodeProperties(res.getString("properties"));
		Version version = getVersion(res);
		return () -> new DefaultRoute(routeId, emp, prop, version);
	}

	@Override
	public String[] getTableCreationStatements() {
		// The first statement creates the routes table; the second creates a sequence named
		// routes_vs and, unlike the table statement, is passed through getDBSpecificStatement.
		String[] tables = new String[]{
			"CREATE TABLE "+ TABLE_NAME +"(id $VARCHAR128$ PRIMARY KEY NOT NULL, " +
				DEFAULTEMPLOYEE_COLUMN + " $VARCHAR1024$, " +
				"properties $CLOB$, version INTEGER, versiondate $TIMESTAMP$, editor $VARCHAR1024$, versionstate $VARCHAR32$)",
			getDBSpecificStatement("CREATE SEQUENCE "+ tableName +"_vs START WITH 1 INCREMENT BY 1")
		};
		return tables;
	}

	/**
	 * Instance initializers run after the superclass constructor, so tableName and
	 * tableNameHistory hold whatever values are set once super(...) returns. Rows are copied
	 * before the processing column is added, and the processing index has to come after that
	 * column exists.
	 */
	private final String[] migrate_4To5_createHistoryTable = new String[]{
			"CREATE TABLE "+ tableNameHistory +
					"(id $VARCHAR128$ NOT NULL, " +
					DEFAULTEMPLOYEE_COLUMN + " $VARCHAR1024$, " +
					"properties $CLOB$, " +
					"version INTEGER, " +
					"versiondate $TIMESTAMP$, " +
					"editor $VARCHAR1024$, " +
					"versionstate $VARCHAR32$, " +
					"PRIMARY KEY (id, version))",
			"INSERT INTO  "+ tableNameHistory +"(id, "+DEFAULTEMPLOYEE_COLUMN+", "+
					"properties, version, versiondate, editor, versionstate) "+
					"SELECT id, "+DEFAULTEMPLOYEE_COLUMN+", properties, version, "+
					"versiondate, editor, versionstate FROM "+ tableName,
			"ALTER TABLE "+tableNameHistory+" $ADD COLUMN$ "+getProcessingColumnName()+" INTEGER DEFAULT 0",
			"CREATE INDEX "+tableNameHistory+"_vi ON "+tableNameHistory+" (version)",
			"CREATE INDEX "+tableNameHistory+"_ti ON "+tableNameHistory+" (versiondate)",
			"CREATE INDEX "+tableNameHistory+"_pr ON "+tableNameHistory+" (processing)"
	};

	@Override
	public SortedMap<Integer, String[]> getMigrationStatements(){
		// The TreeMap keeps the step numbers in ascending order; step 6, the combined version and
		// processing index, is added only on SQLite.
		TreeMap<Integer, String[]> map = new TreeMap<>();
		map.put(1, getAddProcessingColumn(false));
		map.put(2, getAddTimestampIndex(false));
		map.put(3, getAddProcessingIndex(false));
		map.put(5, migrate_4To5_createHistoryTable);
		if(getDatabase().isSQLite()) {
			map.put(6, getAddCombinedVersionProcessingIndex());
		}
		return map;
	}
}
