/*
 * SQL storage for resource groups. Each group row holds an id, an encoded properties column and
 * version columns. Past versions go to a history table keyed by id and version. Migrations are
 * listed by step number, with one step added only on SQLite.
 */
package dk.jalrolix.dispatch.resourcegroup.impl;

import dk.jalrolix.core.database.Database;
import dk.jalrolix.dispatch.database.sql.SQLResourceDatabase;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.resource.ResourceGroup;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.version.ResourceBuilder;
import dk.jalrolix.dispatch.version.Version;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class ResourceGroupDatabase extends SQLResourceDatabase<ResourceGroup> {

    private static final String TABLE_NAME = "resourcegroups";

    /**
     * Read once in the constructor from the "ResourceGroup.exceptionOnFailedGetResourceIds"
     * setting, defaulting to true when the setting is absent.
     */
    private boolean exceptionOnFailedGetResourceIds;

    public ResourceGroupDatabase(Database connection, PropertyService propertyService) {
        super(connection, TABLE_NAME, false);
        exceptionOnFailedGetResourceIds = propertyUtils.getBoolean("ResourceGroup.exceptionOnFailedGetResourceIds", true);
    }

    @Override
    public Class<? extends AbstractResource> getResourceType() {
        return ResourceGroup.class;
    }

    @Override
    protected boolean throwRuntimeSQLExceptionOnFailedGetResourceIds() {
        return exceptionOnFailedGetResourceIds;
    }

    @Override
    protected Map<String, Object> getResourceSpecificValues(ResourceGroup rg) {
        Map<String, Object> values = new TreeMap<>();
        return values;
    }

    @Override
    protected ResourceBuilder<ResourceGroup> getResourceBuilder(ResultSet res) throws SQLException {
        String id = res.getString("id");
        Version version = getVersion(res);
        final String properties = res.getString("properties");


        Map<String,String> props = getDatabase().decodeProperties(properties);
        ResourceGroup result = new ResourceGroup(id, props, version);

        return () -> result;
    }

    @Override
    public String[] getTableCreationStatements() {
        // The main table allows one row per id. The history table's key (id, version) lets it keep
        // every version of a group. The sequence statement goes through getDBSpecificStatement,
        // while both tables use dollar-delimited type tokens instead of concrete SQL types.
        String[] tables = new String[] {
                "CREATE TABLE "+tableName+
                        "(id $VARCHAR128$ NOT NULL, "+
                        "properties $CLOB$, " +
                        "version INTEGER , versiondate $TIMESTAMP$ , editor $VARCHAR1024$ , versionstate $VARCHAR32$ " +
                        ", PRIMARY KEY (id))",

                getDBSpecificStatement("CREATE SEQUENCE "+tableName+"_vs START WITH 1 INCREMENT BY 1"),

                "CREATE TABLE "+this.tableNameHistory+
                        "(id $VARCHAR128$ NOT NULL, "+
                        "properties $CLOB$, " +
                        "version INTEGER , versiondate $TIMESTAMP$ , editor $VARCHAR1024$ , versionstate $VARCHAR32$ " +
                        ", PRIMARY KEY (id, version))"
        };

        return tables;
    }

    @Override
    public SortedMap<Integer, String[]> getMigrationStatements() {
        // A TreeMap keeps the steps ordered by number. Step 4 is added only on SQLite, so other
        // databases get steps 1 to 3.
        final TreeMap<Integer, String[]> map = new TreeMap<>();
        map.put(1, getAddProcessingColumn());
        map.put(2, getAddTimestampIndex());
        map.put(3, getAddProcessingIndex());
        if (getDatabase().isSQLite()) {
            map.put(4, getAddCombinedVersionProcessingIndex());
        }
        return map;
    }
}
