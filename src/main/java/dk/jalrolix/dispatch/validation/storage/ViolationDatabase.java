/*
 * Maps violations to and from the "violations" SQL table on top of SQLResourceDatabase.
 * getResourceSpecificValues turns a violation into column values for writing, and
 * getResourceBuilder reads one result row back into a ViolationImpl. getTableCreationStatements
 * builds a fresh schema and getMigrationStatements lists the upgrade steps, keyed by target schema
 * version. The creation statements set user_version to 0 and use a refId column with key (id,
 * version). Migration 1 rebuilds the table with a sourceid column and a key on id alone, and
 * sourceid is the column name the reader and writer use.
 */
package dk.jalrolix.dispatch.validation.storage;

import dk.jalrolix.core.database.Database;
import dk.jalrolix.dispatch.database.sql.SQLResourceDatabase;
import dk.jalrolix.dispatch.time.TimeUtility;
import dk.jalrolix.dispatch.validation.SubType;
import dk.jalrolix.dispatch.validation.Violation;
import dk.jalrolix.dispatch.validation.ViolationState;
import dk.jalrolix.dispatch.validation.impl.ViolationImpl;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.version.ResourceBuilder;
import dk.jalrolix.dispatch.version.Version;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class ViolationDatabase extends SQLResourceDatabase<Violation> implements ViolationStorageinterface {


    private final static String TABLE_NAME = "violations";

    public ViolationDatabase(Database connection) {
        super(connection, TABLE_NAME, false);
    }

    @Override
    public String getDateColumnName() {
        // The begin column holds the violation's start date taken from getFrom, so it is the
        // column the base class is told to date rows by.
        return "begin";
    }

    @Override
    public Class<? extends AbstractResource> getResourceType() {
        return Violation.class;
    }

    @Override
    protected Map<String, Object> getResourceSpecificValues(Violation v) {
        // TreeMap keeps the column names sorted, so the values are always iterated in the same
        // order.
        Map<String,Object> values = new TreeMap<>();


        values.put("sourceid", v.getOriginReferenceId());
        values.put("type", v.getType().toString());
        values.put("subtype", v.getSubType().toString());
        values.put("state", v.getState().toString());
        // getFrom is converted without a null check, unlike getTo on the next line, so every
        // stored violation is expected to have a start date.
        values.put("begin", new Timestamp(TimeUtility.asDate(v.getFrom()).getTime()));
        // An open-ended violation (getTo null) is written as SQL NULL rather than as a timestamp.
        values.put("end", v.getTo() != null ? new Timestamp(TimeUtility.asDate(v.getTo()).getTime()) : null);


        return values;
    }

    @Override
    protected ResourceBuilder<Violation> getResourceBuilder(ResultSet res) throws SQLException {

        String id = res.getString("id");
        Version version = getVersion(res);

        // The properties column holds an encoded map, which the database helper decodes back into
        // string pairs.
        Map<String, String> properties = getDatabase().decodeProperties(res.getString("properties"));
        String refId = res.getString("sourceid");
        SubType subtype = SubType.valueOf(res.getString("subtype"),SubType.CalculationError);
        ViolationState state = ViolationState.valueOf(res.getString("state"),ViolationState.Raised);
        LocalDate from = TimeUtility.asLocalDate(res.getDate("begin"));
        // A NULL end column makes getDate return null, which matches the null written for an open
        // end in getResourceSpecificValues.
        LocalDate to = TimeUtility.asLocalDate(res.getDate("end"));


        Violation result = new ViolationImpl(id, subtype, state, refId,
                                             from, to, properties, version);

        // Every field is read from the row before the lambda is built, so the builder never
        // touches the ResultSet again and hands out the same instance on each call.
        return () -> result;
    }

    @Override
    public String[] getTableCreationStatements() {

        // Tokens wrapped in dollar signs are placeholders rather than literal SQL types. The
        // sequence statement goes through getDBSpecificStatement, while the other statements are
        // passed as written.
        String[] tables = new String[] { "CREATE TABLE " + TABLE_NAME +
                                         " (id $VARCHAR128$ NOT NULL, " +
                                         "refId $VARCHAR128$ NOT NULL, " +
                                         "type $VARCHAR128$, " +
                                         "subtype $VARCHAR128$, " +
                                         "state $VARCHAR64$, " +
                                         "begin $DATE$, " +
                                         "end $DATE$, " +
                                         "properties $CLOB$, " +
                                         "version INTEGER, " +
                                         "versiondate $TIMESTAMP$, " +
                                         "editor $VARCHAR1024$, " +
                                         "versionstate $VARCHAR32$, PRIMARY KEY (id, version) )",
                                         "CREATE index sourceid_index_" +  TABLE_NAME + " ON " + TABLE_NAME + " (refId)",

                                         // Add user version
                                         "PRAGMA user_version = 0 ;",
                                         getDBSpecificStatement("CREATE SEQUENCE " + tableName + "_vs START WITH 1 INCREMENT BY 1")
                                         };
        return tables;
    }

    /**
     * Step 1 first deletes every row whose version is lower than the highest version of the same
     * id, so the new key on id alone cannot collide. For example, rows (a,1), (a,3) and (b,2) lose
     * only (a,1). Joining version, '@' and id builds one comparable key per row. The remaining
     * rows are copied into a temp table, with refId renamed to sourceid; the tables are then
     * swapped and the index is rebuilt on sourceid.
     */
    private final String[] migrate_0To1 = new String[] {
        // Remove duplicates (former deleted rows)
        "DELETE FROM " + TABLE_NAME + " WHERE " + "(version || '@' || id) IN " +
                "(select (s1.version || '@' || s1.id) from " + TABLE_NAME +" s1 " +
                        "inner join " + "(select id,max(version) as version from " + TABLE_NAME +
                        " group by id) s2 on s1.id = s2.id AND s1.version < s2.version)",

        // Create copy table
        "CREATE TABLE " + TABLE_NAME + "_temp" +
              " (id $VARCHAR128$ NOT NULL, sourceid $VARCHAR128$ NOT NULL, type $VARCHAR128$, subtype $VARCHAR128$, state $VARCHAR64$, " +
                "begin $DATE$, end $DATE$, properties $CLOB$, version INTEGER , versiondate $TIMESTAMP$ , editor $VARCHAR1024$ , " +
                "versionstate $VARCHAR32$ , PRIMARY KEY (id) )",
        // Copy rows into the new table
        "INSERT INTO " + TABLE_NAME + "_temp (id, sourceid, type, subtype, state, begin, end, properties, version, versiondate, " +
                "editor, versionstate) SELECT id, refId, type, subtype, state, begin, end, properties, version, " +
                "versiondate, editor, versionstate FROM " + TABLE_NAME,

        // Drop old table and rename copy
        "DROP TABLE " + TABLE_NAME,
        "ALTER TABLE " + TABLE_NAME + "_temp RENAME TO " + TABLE_NAME,

        // Add index
        "CREATE INDEX sourceid_index_" +  TABLE_NAME + " ON " + TABLE_NAME + "(sourceid)",

        // Clean up
        "$VACUUM$"};

    /**
     * Step 2 empties the whole table, so every stored violation is gone after this migration.
     */
    private final String[] migrate_1To2 = new String[] { "DELETE FROM " + TABLE_NAME};

    @Override
    public SortedMap<Integer, String[]> getMigrationStatements() {
        // Keys are target schema versions, kept in ascending order by TreeMap. Step 6 is added
        // only on SQLite, so other databases stop at version 5.
        TreeMap<Integer,String[]> map= new TreeMap<>();
        map.put(1, this.migrate_0To1);
        map.put(2, this.migrate_1To2);
        map.put(3, getAddProcessingColumn());
        map.put(4, getAddTimestampIndex());
        map.put(5, getAddProcessingIndex());
        if (getDatabase().isSQLite()) {
            map.put(6, getAddCombinedVersionProcessingIndex());
        }
        return map;
    }

}
