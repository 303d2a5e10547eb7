/*
 * Stores customers in a versioned SQL table named customers, with a history table, and maps each
 * Customer to columns and back. Writing flattens the full name, the external reference and the
 * comma-joined geo location ids into columns. Reading captures a row's columns and returns a
 * builder that later resolves those ids into GeoLocation objects through the GeoLocationService.
 * getLocations also converts rows that still carry an older address property. Table creation and
 * numbered migrations are returned as arrays of SQL strings keyed by schema version.
 */
package dk.jalrolix.dispatch.customer.impl;

import dk.jalrolix.core.database.Database;
import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.database.sql.SQLResourceDatabase;
import dk.jalrolix.dispatch.location.GeoLocation;
import dk.jalrolix.dispatch.location.GeoLocationService;
import dk.jalrolix.dispatch.location.UnknownGeoLocation;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.version.ExternalResource;
import dk.jalrolix.dispatch.version.ResourceBuilder;
import dk.jalrolix.dispatch.version.Version;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class CustomerDatabase extends SQLResourceDatabase<Customer> {

    /**
     * Base name for the main table; tableName and tableNameHistory in the SQL below are inherited
     * from the base class.
     */
    private static final String CUSTOMERS_TABLE_NAME = "customers";
    private GeoLocationService geoService;

    public CustomerDatabase(Database connection, GeoLocationService geoService) {
        super(connection, CUSTOMERS_TABLE_NAME, true);
        this.geoService = geoService;

    }

    @Override
    public Class<? extends AbstractResource> getResourceType() {
        return Customer.class;
    }

    /**
     * Only ExternalResource maps to a column, externalid, which getResourceSpecificValues fills
     * and migration 2 adds; any other source type gets null.
     */
    @Override
    public String getSourceColumnName(Class<? extends AbstractResource> sourceType) {
        //note this combination is hardcoded in the migrate 1 to 2.
        if (ExternalResource.class.equals(sourceType)) {
            return "externalid";
        }
        return null;
    }

    @Override
    protected Map<String, Object> getResourceSpecificValues(Customer c) {
        // A TreeMap keeps column names sorted, so the column order is the same for every customer.
        Map<String, Object> values = new TreeMap<>();
        //all fields except id will be created default.
        values.put("fullname", c.getFullName());
        //Save pointer to external resource id.
        values.put("externalid", ExternalResource.getExternalReference(c));
        // Location ids are joined with commas, so locations g1 and g2 give "g1,g2" and no
        // locations give an empty string; getLocations splits this value back into ids.
        values.put("geoid",
                String.join(",", c.getGeoLocations().stream().map(GeoLocation::getId).collect(Collectors.toList())));
        return values;
    }

    @Override
    protected ResourceBuilder<Customer> getResourceBuilder(ResultSet res) throws SQLException {
        // All columns are read here while the ResultSet row is current; only the location lookup
        // is deferred into the builder.
        String id = res.getString("id");
        // A null full name becomes an empty string.
        String fullName = Optional.ofNullable(res.getString("fullname")).orElse("");
        Version version = getVersion(res);
        // This decoded map is passed to getLocations before the customer is built, so an address
        // entry is removed from it and never reaches the customer's properties.
        Map<String, String> properties = getDatabase().decodeProperties(res.getString("properties"));
        String geoLocationId = res.getString("geoid");

        return () -> {
            // Geo location lookups happen each time the builder runs, not while the rows are
            // scanned.
            List<GeoLocation> locations = getLocations(geoLocationId, properties, geoService);
            return new DefaultCustomer(id, fullName, locations, properties, version);
        };
    }

    /**
     * Splits a comma-separated id list into locations. Blank entries are skipped, and null ids
     * give an empty list. An address property is removed from the caller's map; when one was
     * present, it names unresolved locations and fills a missing writtenAddress on found ones.
     * Example: ids "g1,,g2" with address Main St, where only g1 exists, give g1 (with its
     * writtenAddress set if it had none) and an UnknownGeoLocation for Main St.
     */
    public static List<GeoLocation> getLocations(final String geoLocationIds, Map<String, String> properties,
            GeoLocationService geoService) {
        //FIXME - is backward compatability needed
        String address = properties.remove("address");//The have a written address, should not have more than one property
        // True only when the row still carries the address property, which marks it as older than
        // the location id format.
        final boolean pre2locationFormat = address != null;
        //List parsing
        List<GeoLocation> locations = geoLocationIds == null ? new LinkedList<>()
                : Stream.of(geoLocationIds.split(",")).filter(id -> !id.trim().isEmpty()).map(id -> {

                    GeoLocation location = geoService.getResource(id);
                    if (location == null) {
                        // Ids the geo service cannot resolve are kept as unknown locations,
                        // labelled with the address when there is one and with a question mark
                        // otherwise.
                        location = new UnknownGeoLocation(pre2locationFormat ? address : "?");
                    } else {
                        //Location is not duplicated for each customer, so we should only set this it not already set. //FIXME - Shouldn't we check values are the same, like code in ChainedResourceDatabase??
                        if (location.getProperty("writtenAddress") == null && pre2locationFormat) {
                            // Locations are shared between customers, so a written address already
                            // present is left unchanged; the version modifier for this edit is
                            // created for Version.Users.console.
                            geoService.setResourceProperty(id, "writtenAddress", address,
                                    geoService.getVersionModifierFactory().getVersionModifier(location,
                                            Version.Users.console));
                        }
                    }
                    return location;
                }).collect(Collectors.toList());
        //If locations list is empty after parsing - then it was of little use, so better to just create a unknown location
        if (locations.isEmpty() && pre2locationFormat) {
            locations.add(new UnknownGeoLocation(address));
        }
        return locations;
    }

    @Override
    public String[] getTableCreationStatements() {
        // The main table keys on id and version together, and a sequence named after the table
        // with an _vs suffix is created through getDBSpecificStatement.
        String[] tables = {"CREATE TABLE " + tableName + "(" +
                "id $VARCHAR128$ NOT NULL, " +
                "fullname $VARCHAR1024$ , " +
                "geoid $CLOB$, " +
                "properties $CLOB$, " +
                "version INTEGER , " +
                "versiondate $TIMESTAMP$ , " +
                "editor $VARCHAR1024$ , " +
                "versionstate $VARCHAR32$ , " +
                "PRIMARY KEY (id, version) " +
                ")",
                getDBSpecificStatement("CREATE SEQUENCE " + tableName + "_vs START WITH 1 INCREMENT BY 1"), };
        return tables;
    }

    /**
     * Moves old versions into a new history table. First every row is copied there, then each row
     * below its id's highest version is deleted, then the main table is rebuilt through a temp
     * table keyed on id alone. The copy must come before the delete, or the older versions are
     * lost, and the delete must come before the temp insert, or duplicate ids break the id key.
     * The delete matches version and id as one string, so for id c1 with versions 1, 2 and 3 the
     * rows 1@c1 and 2@c1 are removed.
     */
    private final String[] migrate_0To1 = {
            "CREATE TABLE " + tableNameHistory + "(" +
                    "id $VARCHAR128$ NOT NULL, " +
                    "fullname $VARCHAR1024$, " +
                    "geoid $CLOB$, " +
                    "properties $CLOB$, " +
                    "version INTEGER , " +
                    "versiondate $TIMESTAMP$ , " +
                    "editor $VARCHAR1024$ , " +
                    "versionstate $VARCHAR32$ , " +
                    "PRIMARY KEY (id, version) " +
                    ")",
            "INSERT INTO  " + tableNameHistory + "(id, fullname, geoid, properties, version, versiondate, editor, versionstate)"
                    + " SELECT id, fullname, geoid, properties, version, versiondate, editor, versionstate FROM " + tableName,

            "DELETE FROM " + tableName + " WHERE (version || '@' || id) IN (select (s1.version || '@' || s1.id) from "
                    + tableName + " s1 inner join (select id,max(version) as version from " + tableName
                    + " group by id) s2 on s1.id = s2.id AND s1.version < s2.version)",

            "CREATE TABLE " + tableName + "_temp (" +
                    "id $VARCHAR128$ NOT NULL, " +
                    "fullname $VARCHAR1024$ , " +
                    "geoid $CLOB$, " +
                    "properties $CLOB$, " +
                    "version INTEGER , " +
                    "versiondate $TIMESTAMP$ , " +
                    "editor $VARCHAR1024$ , " +
                    "versionstate $VARCHAR32$ , " +
                    "PRIMARY KEY (id) " +
                    ")",
            "INSERT INTO  " + tableName + "_temp (id, fullname, geoid, properties, version, versiondate, editor, versionstate)" +
                    " SELECT id, fullname, geoid, properties, version, versiondate, editor, versionstate FROM " + tableName,
            "DROP TABLE " + tableName + "",
            "ALTER TABLE " + tableName + "_temp RENAME TO " + tableName,
            "$VACUUM$" };

    /**
     * Adds the externalid column to both tables, matching getSourceColumnName, and indexes it on
     * the main table.
     */
    private final String[] migrate_1To2 = {
            "ALTER TABLE " + tableName + " $ADD COLUMN$ externalid $VARCHAR1024$",
            "ALTER TABLE " + tableNameHistory + " $ADD COLUMN$ externalid $VARCHAR1024$",
            "CREATE INDEX customer_externalid_index ON " + tableName + " (externalid)" };

    @Override
    public SortedMap<Integer, String[]> getMigrationStatements() {
        // Keys are target schema versions in ascending order.
        TreeMap<Integer, String[]> map = new TreeMap<>();

        map.put(1, migrate_0To1);
        map.put(2, migrate_1To2);
        map.put(3, getAddProcessingColumn());// DataProcessingEvent field
        map.put(4, getAddTimestampIndex());// DataProcessingEvent field
        map.put(5, getAddProcessingIndex());// DataProcessingEvent field
        // Step 6 is added only for SQLite, so other databases end at step 5.
        if (getDatabase().isSQLite()) {
            map.put(6, getAddCombinedVersionProcessingIndex());// DataProcessingEvent field
        }
        return map;
    }

}
