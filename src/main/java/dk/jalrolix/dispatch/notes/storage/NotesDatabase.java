/*
 * Maps notes onto the notes SQL table and its history table for the generic resource database. It
 * supplies the create and migration scripts, and names expire and created as the date columns and
 * resourceid as the source column. It also reads notes from rows and gives their column values for
 * writing. Migrations are keyed by schema version number, and the last step applies only on
 * SQLite.
 */
package dk.jalrolix.dispatch.notes.storage;

import dk.jalrolix.core.database.Database;
import dk.jalrolix.dispatch.database.sql.SQLResourceDatabase;
import dk.jalrolix.dispatch.notes.Note;
import dk.jalrolix.dispatch.notes.impl.DefaultNote;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.version.ResourceBuilder;
import dk.jalrolix.dispatch.version.Version;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class NotesDatabase extends SQLResourceDatabase<Note> {

    private static final String TABLE_NAME = "notes";

    public NotesDatabase(Database connection) {
        super(connection, TABLE_NAME, true);
    }

    @Override
    public Class<? extends AbstractResource> getResourceType() { return Note.class; }

    /**
     * Expire is the date column, matching the expiry date that DefaultNote reports from getDate.
     */
    @Override
    public String getDateColumnName() { return "expire"; }

    @Override
    public String getFirstDateColumnName() { return "created"; }

    /**
     * Instance initializers run after the superclass constructor, so these arrays see the table
     * names and database the superclass has set by then.
     */
    private final String[] tables = new String[] {
            "CREATE TABLE notes (id $VARCHAR128$ NOT NULL, resourceid $VARCHAR128$ NOT NULL, note $CLOB$, properties $CLOB$, version INTEGER, versiondate $TIMESTAMP$, editor $VARCHAR1024$, versionstate $VARCHAR32$, PRIMARY KEY (id, version))",
            "CREATE INDEX note_index ON notes (resourceid)",
            getDBSpecificStatement("CREATE SEQUENCE " + tableName + "_vs START WITH 1 INCREMENT BY 1")
    };


    /**
     * Adds created and expire to old rows. Created becomes the earliest versiondate of any row
     * with the same id. Expire is created plus 14 days, written as 1,209,600 seconds on PostgreSQL
     * and as 1,209,600,000 milliseconds elsewhere.
     */
    private final String[] migrate_0To1 = {
            "ALTER TABLE notes $ADD COLUMN$ created $TIMESTAMP$",
            "ALTER TABLE notes $ADD COLUMN$ expire $TIMESTAMP$",
            "UPDATE notes SET created = (WITH x as (select min(versiondate) AS versiondate, id AS myid FROM notes GROUP BY id) SELECT versiondate FROM x WHERE id = myid)",
            "UPDATE notes SET expire = created +" + ((getDatabase().isPostgreSQL()) ? "(60*60*24*14) * INTERVAL '1 SECOND'" : "1000*60*60*24*14" ),
            "CREATE INDEX expire_index ON notes (resourceid, expire)"
    };

    /**
     * Moves to one row per note. Every row is copied to the history table, and all but the highest
     * version of each id is deleted. The rest goes into a table keyed by id alone that replaces
     * the old one, with its indexes recreated. The delete must come first, since the new key
     * rejects two rows with one id. Rows are matched by a version@id string, so for versions 1 and
     * 2 of n1 the row "1@n1" goes.
     */
    private final String[] migrate_1To6 = {
            "CREATE TABLE " + tableNameHistory + "(id $VARCHAR128$ NOT NULL, resourceid $VARCHAR128$ NOT NULL, note $CLOB$, created $TIMESTAMP$, expire $TIMESTAMP$, properties $CLOB$, version INTEGER , versiondate $TIMESTAMP$ , editor $VARCHAR1024$ , versionstate $VARCHAR32$ , PRIMARY KEY (id, version) )",
            "INSERT INTO  " + tableNameHistory +"(id, resourceid, note, created, expire, properties, version, versiondate, editor, versionstate) " +
                    "SELECT id, resourceid, note, created, expire, properties, version, versiondate, editor, versionstate FROM " + tableName,
            "DELETE FROM " + tableName + " WHERE (version || '@' || id) IN " +
                    "(select (s1.version || '@' || s1.id) from " + tableName + " s1 inner join (select id,max(version) as version from " + tableName +
                    " group by id) s2 on s1.id = s2.id AND s1.version < s2.version)",
            "CREATE TABLE " + tableName + "_temp (id $VARCHAR128$ NOT NULL, resourceid $VARCHAR128$  , note $CLOB$, created $TIMESTAMP$, expire $TIMESTAMP$, properties $CLOB$, version INTEGER , versiondate $TIMESTAMP$ , editor $VARCHAR1024$ , versionstate $VARCHAR32$ , PRIMARY KEY (id) )",
            "INSERT INTO  " + tableName + "_temp (id, resourceid, note, created, expire, properties, version, versiondate, editor, versionstate) " +
                    "SELECT id, resourceid, note, created, expire, properties, version, versiondate, editor, versionstate FROM " + tableName,
            "DROP TABLE " + tableName,
            "ALTER TABLE " + tableName + "_temp RENAME TO " + tableName,
            "CREATE INDEX note_index ON " + tableName + " (resourceid)",
            "CREATE INDEX expire_index ON " + tableName + " (resourceid, expire)",
            "$VACUUM$",
    };

    @Override
    public String[] getTableCreationStatements() {
        return tables;
    }


    @Override
    public SortedMap<Integer, String[]> getMigrationStatements() {
        // The TreeMap keeps steps in ascending version order; 7 to 9 reuse base-class statement
        // sets, and 10 is added only for SQLite.
        TreeMap<Integer, String[]> map = new TreeMap<>();
        map.put(1, migrate_0To1);
        map.put(6, migrate_1To6);
        map.put(7, getAddProcessingColumn());
        map.put(8, getAddTimestampIndex());
        map.put(9, getAddProcessingIndex());
        if (getDatabase().isSQLite())
            map.put(10, getAddCombinedVersionProcessingIndex());
        return map;
    }

    /**
     * Notes hang off one resource column, so every source type maps to resourceid.
     */
    @Override
    public String getSourceColumnName(Class<? extends AbstractResource> sourceType) {
        return "resourceid";
    }

    /**
     * A NULL note text is read as an empty string, and the timestamps are copied into plain Dates.
     * The built note is returned through a lambda that always yields that same instance.
     */
    @Override
    protected ResourceBuilder<Note> getResourceBuilder(ResultSet res) throws SQLException {
        String id = res.getString("id");
        Version version = getVersion(res);
        Map<String, String> properties = getDatabase().decodeProperties(res.getString("properties"));

        String resourceid = res.getString("resourceid");
        String note = res.getString("note");
        if (note == null)
            note = "";
        Date created = new Date(res.getTimestamp("created").getTime());
        Date expire = new Date(res.getTimestamp("expire").getTime());
        Note result = new DefaultNote(id, resourceid, created, expire, note, properties, version);
        return () -> result;
    }

    /**
     * Keys are the note-specific column names; dates are turned into SQL Timestamps by their
     * millisecond value.
     */
    @Override
    protected Map<String, Object> getResourceSpecificValues(Note n) {
        Map<String,Object> values = new TreeMap();
        values.put("resourceid", n.getResourceId());
        values.put("created", new Timestamp(n.getCreated().getTime()));
        values.put("expire", new Timestamp(n.getExpire().getTime()));
        values.put("note", n.getNote());
        return values;
    }
}
