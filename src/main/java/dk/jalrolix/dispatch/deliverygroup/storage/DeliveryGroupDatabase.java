/*
 * Maps delivery groups onto the deliveryGroups SQL table and its history table. Customer and
 * external ids are written as separate columns, so groups can be queried by either source. Groups
 * are rebuilt from id, version and encoded properties, and the schema migrations are listed keyed
 * by target version.
 */
package dk.jalrolix.dispatch.deliverygroup.storage;

import dk.jalrolix.core.database.Database;
import dk.jalrolix.dispatch.database.sql.SQLResourceDatabase;
import dk.jalrolix.dispatch.deliverygroup.DeliveryGroup;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.version.ExternalResource;
import dk.jalrolix.dispatch.version.ResourceBuilder;
import dk.jalrolix.dispatch.version.Version;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class DeliveryGroupDatabase extends SQLResourceDatabase<DeliveryGroup> {
	
	private static final String TABLE_NAME = "deliveryGroups"; 
	
	public DeliveryGroupDatabase(Database connection) {
		super(connection, TABLE_NAME, false);
	}

	@Override
	public Class<? extends AbstractResource> getResourceType() {
		return DeliveryGroup.class;
	}

	@Override
	public String getSourceColumnName(Class<? extends AbstractResource> sourceType) {
		// Any source type other than ExternalResource, Customer included, maps to customerid.
		if(ExternalResource.class.equals(sourceType)) {
			return "externalid";
		} else {
			return "customerid";
		}
	}
	
	@Override
	protected Map<String, Object> getResourceSpecificValues(DeliveryGroup deliveryGroup) {
		Map<String, Object> values = new TreeMap<>();
		// Both columns are written on every save, whatever the group's source.
		values.put("customerid", deliveryGroup.getCustomerId());
		values.put("externalid", ExternalResource.getExternalReference(deliveryGroup));
		return values;
	}

	@Override
	protected ResourceBuilder<DeliveryGroup> getResourceBuilder(ResultSet res) throws SQLException {
		String id = res.getString("id");
		Version version = getVersion(res);
		// The customerid and externalid columns are not read back, so the group is rebuilt from
		// its properties alone.
		Map<String, String> properties = getDatabase().decodeProperties(res.getString("properties"));

		DeliveryGroup result = new DeliveryGroup(id, properties, version);
		// The builder returns the same instance on every call.
		return () -> result;
	}

	/**
	 * Raises the schema from version 0 to 1 by adding externalid to both tables and indexing it on
	 * the main table; the dollar-delimited tokens are passed on unchanged.
	 */
	private final String[] migrate_0To1 = {
			"ALTER TABLE " + tableName + " $ADD COLUMN$ externalid $VARCHAR1024$",
			"ALTER TABLE " + tableNameHistory + " $ADD COLUMN$ externalid $VARCHAR1024$",
			"CREATE INDEX deliverygroup_externalid_index ON " + tableName + " (externalid)"};
	
	@Override
	public SortedMap<Integer, String[]> getMigrationStatements() {
		// A TreeMap keeps its keys in ascending order, so the migrations come out in sequence.
		TreeMap<Integer, String[]> map = new TreeMap<>();

		map.put(1, migrate_0To1);
		
		//migration from 1 -> 2 is to just add the processing status column
		map.put(2, getAddProcessingColumn());
		
		map.put(3, getAddTimestampIndex());

		map.put(4, getAddProcessingIndex());
		
        // on SQLite, add an index combining the version and processing columns
        if (getDatabase().isSQLite()) {
            // Step 5 exists only on SQLite, so on other databases the list ends at step 4.
            map.put(5, getAddCombinedVersionProcessingIndex());
        }
        
		return map;
	}		

}
