/*
 * Stores debtors in an SQL table through the generic resource database. Writing maps a debtor to
 * named column values. Reading rebuilds a DebtorImpl from one result row, decoding the rates and
 * the properties. A migration table, keyed by schema version, creates the table, moves older
 * versions into a history table and adds columns and indexes from the superclass.
 */
package dk.jalrolix.dispatch.debtor.impl;

import dk.jalrolix.core.database.Database;
import dk.jalrolix.dispatch.database.sql.SQLResourceDatabase;
import dk.jalrolix.dispatch.debtor.Debtor;
import dk.jalrolix.dispatch.debtor.DebtorRate;
import dk.jalrolix.dispatch.debtor.DebtorUtil;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.version.ResourceBuilder;
import dk.jalrolix.dispatch.version.Version;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class DebtorDatabase extends SQLResourceDatabase<Debtor> {

	private static final String DEBTOR_TABLE_NAME = "debtors";
	
	public DebtorDatabase(Database connection) {
		super(connection,DEBTOR_TABLE_NAME,true);
	}
	
	@Override
	public Class<? extends AbstractResource> getResourceType() {
		return Debtor.class;
	}

	@Override
	protected Map<String, Object> getResourceSpecificValues(Debtor d) {
		// Keys are the column names that getResourceBuilder reads back. Rates go into the services
		// column as one encoded string, and the default rate is stored only by its id.
		Map<String, Object> values = new TreeMap<String, Object>();
		values.put("name", d.getName());
		values.put("externalDebtorId", d.getExternalDebtorId());
		values.put("defaultServiceId", d.getDefaultRate().getId());
		values.put("services", DebtorUtil.encodeRates(d.getRates()));
		return values;
	}

	@Override
	protected ResourceBuilder<Debtor> getResourceBuilder(ResultSet res)
			throws SQLException {
		// Every column is read and the DebtorImpl built right away, so the returned builder only
		// hands back that object and never reads the ResultSet again.
		String id = res.getString("id");
		Version version = getVersion(res);
		Map<String,String> properties = getDatabase().decodeProperties(res.getString("properties"));
		String name = res.getString("name");
		String externalId = res.getString("externalDebtorId");
		String defaultRateId = res.getString("defaultServiceId");
		List<DebtorRate> rates = DebtorUtil.decodeRates(res.getString("services"));
		DebtorImpl r = new DebtorImpl(id, name, externalId, defaultRateId,rates, properties,version);
		return () -> r;
	}

	@Override
	public String[] getTableCreationStatements() {
		// No statements here; migration step 1 creates the table and its sequence instead.
		return new String[]{};
	}
	
	/**
	 * Instance field initializers run after the super constructor returns, so tableName and
	 * tableNameHistory are already set when these statements are built.
	 */
	private final String[] migrate_0To1 = new String[]{
			"CREATE TABLE "+ DEBTOR_TABLE_NAME+"(id $VARCHAR128$ NOT NULL, name $CLOB$, externalDebtorId "
			+ "$CLOB$, defaultServiceId $CLOB$, services $CLOB$, properties $CLOB$, version INTEGER "
			+ ", versiondate $TIMESTAMP$ , editor $CLOB$ , versionstate $CLOB$ , PRIMARY KEY (id, version) )",
			getDBSpecificStatement("CREATE SEQUENCE "+ tableName +"_vs START WITH 1 INCREMENT BY 1")
	};
	
	// Moves older versions into the history table and keeps only the latest version per id
	private final String[] migrate_4To5 = new String[]{
    	"CREATE TABLE "+ tableNameHistory+"(id $VARCHAR128$ NOT NULL, name $CLOB$, externalDebtorId "
    			+ "$CLOB$, defaultServiceId $CLOB$, services $CLOB$, properties $CLOB$, version INTEGER "
    			+ ", versiondate $TIMESTAMP$ , editor $CLOB$ , versionstate $CLOB$ , PRIMARY KEY (id, version) )",
		"INSERT INTO  "+ tableNameHistory +"(id, name, externalDebtorId, defaultServiceId, "
		+ "services, properties, version, versiondate, editor, versionstate) SELECT id, name, externalDebtorId,"
		+ " defaultServiceId, services, properties, version, versiondate, editor, "
		+ "versionstate FROM "+ tableName,
		"DELETE FROM " + tableName + " WHERE (version || '@' || id) IN (select (s1.version || '@' || "
		+ "s1.id) from " + tableName + " s1 inner join (select id,max(version) as version from "
		+ tableName + " group by id) as s2 on s1.id = s2.id AND s1.version < s2.version);",
		"CREATE TABLE "+ tableName+"_temp (id $VARCHAR128$ NOT NULL, name $CLOB$, externalDebtorId "
				+ "$CLOB$, defaultServiceId $CLOB$, services $CLOB$, properties $CLOB$, version INTEGER "
				+ ", versiondate $TIMESTAMP$ , editor $CLOB$ , versionstate $CLOB$ , PRIMARY KEY (id) );",
		"INSERT INTO  "+ tableName +"_temp (id, name, externalDebtorId, defaultServiceId, "
		+ "services, properties, version, versiondate, editor, versionstate) SELECT id, name, externalDebtorId,"
		+ " defaultServiceId, services, properties, version, versiondate, editor, "
		+ "versionstate FROM "+ tableName,
		"DROP TABLE " + tableName + ";",
		"ALTER TABLE " + tableName + "_temp RENAME TO " + tableName + ";",
		"VACUUM"
	};
		
	@Override
	public SortedMap<Integer, String[]> getMigrationStatements() {
		// Keys are the schema versions each batch reaches, and the TreeMap keeps them in ascending
		// order; versions 2 to 4 have empty batches.
		TreeMap<Integer, String[]> map = new TreeMap<>();
		map.put(1,migrate_0To1);
		map.put(2,new String[0]);
		map.put(3,new String[0]);
		map.put(4,new String[0]);
		// migrate_4To5 runs in order. It copies every row to history, then deletes rows below each
		// id's highest version (matched as a "version@id" string). Only then can a temp table
		// keyed by id alone take the remaining rows without duplicate keys and replace the
		// original. For id "a" with versions 1, 2 and 3, history keeps all three and the main
		// table keeps only version 3.
		map.put(5,migrate_4To5);
		map.put(6,getAddProcessingColumn());
		map.put(7,getAddTimestampIndex());
		map.put(8,getAddProcessingIndex());
		// Version 9 exists only on SQLite, so the highest schema version depends on the database
		// kind.
		if(getDatabase().isSQLite())
			map.put(9,getAddCombinedVersionProcessingIndex());
		return map;
	}


}
