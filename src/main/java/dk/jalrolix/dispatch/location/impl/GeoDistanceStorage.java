/*
 * Maps GeoDistance resources to rows of the GeoDistances table, one row per pair of from and to
 * location ids, holding distance, duration and quality for car travel only. It supplies the
 * initial schema, a numbered chain of migrations, the column values for a write, and a builder
 * that rebuilds a GeoDistanceImpl from a query row.
 */
package dk.jalrolix.dispatch.location.impl;

import dk.jalrolix.core.database.Database;
import dk.jalrolix.dispatch.database.sql.SQLResourceDatabase;
import dk.jalrolix.dispatch.location.GeoDistance;
import dk.jalrolix.dispatch.location.GeoDistanceQuality;
import dk.jalrolix.dispatch.location.TransportMode;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.version.ResourceBuilder;
import dk.jalrolix.dispatch.version.Version;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class GeoDistanceStorage extends SQLResourceDatabase<GeoDistance> {
	
	private static final String TABLE_NAME = "GeoDistances";
	
	public GeoDistanceStorage(Database connection) {
		super(connection, TABLE_NAME, false);
	}

	@Override
	public Class<? extends AbstractResource> getResourceType() {
		return GeoDistance.class;
	}

	@Override
	public String[] getTableCreationStatements() {
		return tables;
	}
	
	/**
	 * Instance initializers run after super(...) returns, so tableName and getDBSpecificStatement
	 * can be used here; the sequence is named after the table with an _vs suffix.
	 */
	private final String[] tables = { 
			"CREATE TABLE GeoDistances (id_from $VARCHAR128$, id_to $VARCHAR128$, distance REAL, duration REAL, quality $VARCHAR64$, PRIMARY KEY (id_from, id_to), FOREIGN KEY(id_from) REFERENCES GeoLocations(id), FOREIGN KEY(id_to) REFERENCES GeoLocations(id))",  
			getDBSpecificStatement("CREATE SEQUENCE " + tableName + "_vs START WITH 1 INCREMENT BY 1")
			};

	private final String[] migrate_0To1 = {
			"ALTER TABLE GeoDistances $ADD COLUMN$ version INTEGER",
			"UPDATE GeoDistances SET version = 1",
			"CREATE INDEX distanceversion_index ON GeoDistances  (version)",
			};

	private final String[] migrate_1To2 = {
			"ALTER TABLE GeoDistances $ADD COLUMN$ versiondate $TIMESTAMP$" , //- timestamp 
			"ALTER TABLE GeoDistances $ADD COLUMN$ editor $VARCHAR1024$", //- the name of the user making this update
			"ALTER TABLE GeoDistances $ADD COLUMN$ versionstate $VARCHAR32$",
	};


	/**
	 * Replaces the composite key with a single id column: a row with id_from A and id_to B gets id
	 * A@B, and the table is rebuilt under a temp name, copied, dropped and renamed. The copy does
	 * not fill the new properties column, so migrated rows start with it null.
	 */
	private final String[] migrate_2To3 = {
			/* Create a temp table with id*/
			"CREATE TABLE " + tableName+"_temp (id $VARCHAR128$ PRIMARY KEY, id_from $VARCHAR128$, id_to $VARCHAR128$, distance REAL, duration REAL, quality $VARCHAR64$, properties $CLOB$, version INTEGER , versiondate $TIMESTAMP$ , editor $VARCHAR1024$, versionstate $VARCHAR32$)",
			"INSERT INTO  " + tableName+"_temp (id, id_from, id_to, distance, duration, quality, version , versiondate, editor , versionstate) SELECT id_from || '@' || id_to, id_from, id_to, distance, duration, quality, version , versiondate, editor, versionstate FROM "+tableName,
			"DROP TABLE " + tableName,
			"ALTER TABLE " + tableName+"_temp" +" RENAME TO " + tableName
	};
	
	@Override
	public SortedMap<Integer, String[]> getMigrationStatements() {
		// Keys are the schema version each step reaches; the TreeMap keeps them ascending, so
		// steps 1 to 5 come out in order. Steps 4 and 5 come from inherited helpers.
		TreeMap<Integer, String[]> map = new TreeMap<>();
		map.put(1, migrate_0To1);
		map.put(2, migrate_1To2);
		map.put(3, migrate_2To3);
		map.put(4, getAddProcessingColumn());
		map.put(5, getAddTimestampIndex()); 
		return map;
	}

	@Override
	protected Map<String, Object> getResourceSpecificValues(GeoDistance r) {
		// Only the car values are written; values the resource holds for other transport modes are
		// not stored in this table.
		Map<String, Object> values = new TreeMap<>();
		values.put("id_from", r.getFrom());
		values.put("id_to", r.getTo());
		values.put("distance", r.getDistance(TransportMode.Car));
		values.put("duration", r.getDuration(TransportMode.Car));
		values.put("quality", r.getQuality(TransportMode.Car).name());
		return values;
	}

	@Override
	protected ResourceBuilder<GeoDistance> getResourceBuilder(ResultSet res) throws SQLException {
		String from = res.getString("id_from");
		String to = res.getString("id_to");
		// getDouble yields 0 for an SQL NULL, so a missing distance or duration reads back as 0.0,
		// never as null.
		Double distance = res.getDouble("distance");
		Double duration = res.getDouble("duration");
		String quality = res.getString("quality");
		Map<String,String> properties = getDatabase().decodeProperties(res.getString("properties"));
		Version version = getVersion(res);
		// valueOf throws if the stored quality is null or is not the name of a GeoDistanceQuality
		// constant.
		GeoDistanceImpl r = new GeoDistanceImpl(from, to, distance, duration, GeoDistanceQuality.valueOf(quality),properties,version);
		// The builder returns the same prepared instance on every call.
		return () -> r;
	}

}
