package dk.jalrolix.core.database;

import java.util.SortedMap;

/**
 * DatabaseConfiguration for ResourceDataSources (i.e. RootEntities) using the generic warehouse. 
 */
public interface SQLTableConfiguration {

	/**
	 * Create SQL statements for each dialect to create a given table.
	 * The table is created using the getTableName method of the DataSource.
	 * You only need to use {{TABLE}}  {{KEY}} as the macros which will be replaced here.
	 * ":BIGINTEGER" 
	 * {{KEY:int|none}}
	 */
	public String[] getTableCreationStatements();
	
	
	/**
	 * Migration SQL statements for each dialect, keyed by an integer in sorted order.
	 */
	public SortedMap<Integer, String[]> getMigrationStatements();

    /**
     * Resource type id that goes with these creation and migration statements.
     */
    public String getResourceTypeId();
}
