/*
 * Persists service agreements in an SQL table and rebuilds them from rows. Writing goes through
 * getResourceSpecificValues, which flattens an agreement into column values and encodes visit
 * frequency, visit hours and relations as text. Reading goes through getResourceBuilder, which
 * copies every column out of the current row at once and returns a deferred builder. That builder
 * resolves the customer and geo locations only when invoked, using the two services held from
 * construction. Table creation and the numbered migration batches define the schema, and
 * encodeRelations and decodeRelations keep the relations column as a JSON object keyed by the
 * related agreement's id.
 */
package dk.jalrolix.dispatch.admin.storage;

import dk.jalrolix.core.database.Database;
import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.admin.ServiceRelation;
import dk.jalrolix.dispatch.admin.ServiceRelationType;
import dk.jalrolix.dispatch.admin.impl.ServiceAgreementImpl;
import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.customer.CustomerService;
import dk.jalrolix.dispatch.customer.impl.CustomerDatabase;
import dk.jalrolix.dispatch.database.ResourcesStorageInterface;
import dk.jalrolix.dispatch.database.sql.SQLResourceDatabase;
import dk.jalrolix.dispatch.location.GeoLocation;
import dk.jalrolix.dispatch.location.GeoLocationService;
import dk.jalrolix.dispatch.time.Hours;
import dk.jalrolix.dispatch.time.HoursJSONConverter;
import dk.jalrolix.dispatch.time.TimeUtility;
import dk.jalrolix.dispatch.time.VisitFrequency;
import dk.jalrolix.dispatch.time.VisitFrequencyUtil;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.version.ExternalResource;
import dk.jalrolix.dispatch.version.ResourceBuilder;
import dk.jalrolix.dispatch.version.Version;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.logging.Level;

import org.json.JSONException;
import org.json.JSONObject;

public class ServiceAgreementDatabase extends SQLResourceDatabase<ServiceAgreement> implements ResourcesStorageInterface<ServiceAgreement> {

    private static final String TABLE_NAME = "serviceagreements";
    /**
     * Held only for the deferred builder returned by getResourceBuilder, which looks up the
     * customer by the stored customer id.
     */
    private CustomerService customerService;
    private GeoLocationService geoService;

    public ServiceAgreementDatabase(Database connection, CustomerService customerService, GeoLocationService geoService) {
        super(connection, TABLE_NAME, true);
        this.customerService = customerService;
        this.geoService = geoService;
    }

    @Override
    public Class<? extends AbstractResource> getResourceType() {
        return ServiceAgreement.class;
    }

    @Override
    public String getSourceColumnName(Class<? extends AbstractResource> sourceType) {
        // Any source type other than ExternalResource, including Customer, resolves to the
        // customerid column; a null type also falls through to customerid because equals on the
        // class object returns false.
        if (ExternalResource.class.equals(sourceType)) {
            return "externalid";
        } else {
            return "customerid";
        }
    }

    @Override
    protected Map<String, Object> getResourceSpecificValues(ServiceAgreement sa) {
        // A TreeMap keeps the column names in alphabetical order, so the values come out in the
        // same order on every call.
        Map<String, Object> values = new TreeMap<>();
        LocalDate end = sa.getEndDate();
        values.put("customerid", sa.getCustomerId());
        values.put("startdate", getDatabase().midnightDate(sa.getStartDate(), 0));
        // An open-ended agreement keeps a NULL end date instead of a converted date, matching the
        // nullable enddate column.
        values.put("enddate", end != null ? getDatabase().midnightDate(sa.getEndDate(), 0) : null);
        values.put("description", sa.getDescription());
        values.put("visitfreq", VisitFrequencyUtil.encodeFrequency(sa.getVisitFrequency()));
        values.put("visithours", HoursJSONConverter.toJSONObject(sa.getVisitHours()).toString());
        values.put("duration", sa.getDuration());
        values.put("requiredemployees", sa.getRequiredEmployees());
        // A null relation list is stored as the empty JSON object {}.
        values.put("relations", encodeRelations(sa.getRelations()));
        values.put("externalid", ExternalResource.getExternalReference(sa));
        return values;
    }

    @Override
    protected ResourceBuilder<ServiceAgreement> getResourceBuilder(ResultSet res) throws SQLException {
        // Every column is read here, while the ResultSet is still on this row, because the
        // returned builder may run after the cursor has moved on.
        String id = res.getString("id");
        LocalDate startdate = TimeUtility.asLocalDate(res.getDate("startdate"));
        LocalDate enddate = TimeUtility.asLocalDate(res.getDate("enddate"));
        String customerId = res.getString("customerid");
        // A NULL description is replaced by a marker built from the id; for example, id sa7 gives
        // "? (sa7)".
        String description = Optional.ofNullable(res.getString("description")).orElse("? (" + id + ")");
        String frequencyEncoded = res.getString("visitfreq");
        // A NULL frequency column is decoded as the empty string rather than passed on as null.
        VisitFrequency freq = VisitFrequencyUtil.decodeFrequency(frequencyEncoded != null ? frequencyEncoded : "");
        // A NULL visithours column yields an empty Hours. Malformed JSON prints the stack trace
        // and also falls back to an empty Hours, so the read never fails on this column.
        Hours hours = Optional.ofNullable(res.getString("visithours")).map(hoursEncoded -> {
            try {
                return HoursJSONConverter.hoursFromJSONObject(new JSONObject(hoursEncoded != null ? hoursEncoded : ""));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return new Hours();
        }).orElseGet(Hours::new);
        // JDBC getInt returns 0 for SQL NULL, so a missing duration or employee count reads as 0.
        int duration = res.getInt("duration");
        int requiredEmployees = res.getInt("requiredemployees");
        Map<String, String> properties = getDatabase().decodeProperties(res.getString("properties"));
        String encodedRelations = res.getString("relations");
        // A NULL relations column becomes the empty string, which org.json rejects as JSON;
        // decodeRelations catches that, logs a warning and yields an empty list.
        List<ServiceRelation> relations = decodeRelations(encodedRelations != null ? encodedRelations : "");
        Version version = getVersion(res);

        // Customer and location lookups are deferred into the lambda, so they reach the customer
        // and geo services only when the builder is invoked, not while the result set is being
        // read.
        return () -> {
            Customer customer = customerService.getResource(customerId);
            // The geoLocations property is passed to CustomerDatabase.getLocations together with
            // the full property map; a missing property arrives there as null.
            String geoLocationId = properties.get("geoLocations");
            List<GeoLocation> locations = CustomerDatabase.getLocations(geoLocationId, properties, geoService);
            ServiceAgreement result = new ServiceAgreementImpl(id, startdate, enddate, customer, description, freq, hours, duration, requiredEmployees, locations, properties, relations, version);
            return result;
        };
    }

    @Override
    public String[] getTableCreationStatements() {
        // The primary key (id, version) lets one id hold several version rows in this initial
        // layout. Tokens between dollar signs, such as $CLOB$, are not SQL types and are left
        // unresolved in this text.
        String[] tables = {
            // services table
            "CREATE TABLE " + TABLE_NAME + "("
            + "id $VARCHAR128$ NOT NULL, "
            + "customerid $VARCHAR128$ NOT NULL" + " , " // customer ID the service is for
            + "startdate DATE NOT NULL, "
            + "enddate DATE" + " , "
            + "description $CLOB$" + " , "
            + "visitfreq $VARCHAR64$" + " , " // encoded visit frequency
            + "visithours $VARCHAR1024$" + " , " // JSON representation of a Hours object
            + "duration INTEGER" + " , " // expected duration of a visit
            + "requiredemployees INTEGER" + " , " // required number of employees for a visit (when visit takes place)
            + "daygroups $VARCHAR32$" + ", "
            + "properties $CLOB$" + " , "
            + "relations $CLOB$" + " , "
            + "version INTEGER , "
            + "versiondate $TIMESTAMP$ , "
            + "editor $VARCHAR1024$ , "
            + "versionstate $VARCHAR32$ , "
            + "tentative INTEGER default 0 "
            + ", PRIMARY KEY (id, version) "
            + ")",
            // table version
            "PRAGMA user_version = 0 ;",
            getDBSpecificStatement("CREATE SEQUENCE " + tableName + "_vs START WITH 1 INCREMENT BY 1")
        };
        return tables;
    }

    /**
     * Splits versions out in stages. Every row is first copied into the history table, then all
     * but the highest version of each id are deleted, and the current table is rebuilt with id
     * alone as primary key. The copy must run before the delete, or older versions would be lost.
     * Rows are matched on version || '@' || id, so for id a with versions 1, 2 and 3, the strings
     * 1@a and 2@a are deleted and 3@a stays.
     */
    private final String[] migrate_0To1 = new String[]{
        // history table
        "CREATE TABLE " + tableNameHistory + "("
        + "id $VARCHAR128$ NOT NULL, "
        + "customerid $VARCHAR128$ NOT NULL" + " , " // customer ID the service is for
        + "startdate DATE NOT NULL, "
        + "enddate DATE" + " , "
        + "description $CLOB$" + " , "
        + "visitfreq $VARCHAR64$" + " , " // encoded visit frequency
        + "visithours $VARCHAR1024$" + " , " // JSON representation of a Hours object
        + "duration INTEGER" + " , " // expected duration of a visit
        + "requiredemployees INTEGER" + " , " // required number of employees for a visit (when visit takes place)
        + "daygroups $VARCHAR32$" + ", "
        + "properties $CLOB$" + " , "
        + "relations $CLOB$" + " , "
        + "version INTEGER , "
        + "versiondate $TIMESTAMP$ , "
        + "editor $VARCHAR1024$ , "
        + "versionstate $VARCHAR32$"
        + ", PRIMARY KEY (id, version) " + ")",

        // copy history data
        "INSERT INTO  " + tableNameHistory + "(id, customerid, startdate, "
            + "enddate, description, visitfreq, visithours, duration, "
            + "requiredemployees, daygroups, properties, relations, "
        + "version, "
        + "versiondate, "
        + "editor, "
        + "versionstate)"
        + " SELECT id, customerid, startdate, enddate, description, visitfreq, visithours, duration, requiredemployees, daygroups, properties, relations, "
        + "version, "
        + "versiondate, "
        + "editor, "
        + "versionstate"
        + " FROM " + TABLE_NAME,

        // delete non-current data
        "DELETE FROM " + TABLE_NAME + " WHERE (version || '@' || id) IN"
        + " (select (s1.version || '@' || s1.id) from " + TABLE_NAME + " s1 inner join "
        + "(select id,max(version) as version from "
        + TABLE_NAME + " group by id) s2 "
        + "on s1.id = s2.id AND s1.version < s2.version)",

        // add primary key column to current table
        "CREATE TABLE " + TABLE_NAME + "_temp (id $VARCHAR128$ NOT NULL, customerid $VARCHAR128$ NOT NULL" + " , " // customer ID the service is for
        + "startdate DATE NOT NULL, "
        + "enddate DATE" + " , "
        + "description $CLOB$" + " , "
        + "visitfreq $VARCHAR64$" + " , " // encoded visit frequency
        + "visithours $VARCHAR1024$" + " , " // JSON representation of a Hours object
        + "duration INTEGER" + " , " // expected duration of a visit
        + "requiredemployees INTEGER" + " , " // required number of employees for a visit (when visit takes place)
        + "daygroups $VARCHAR32$" + ", "
        + "properties $CLOB$" + " , "
        + "relations $CLOB$" + " , "
        + "version INTEGER , "
        + "versiondate $TIMESTAMP$ , "
        + "editor $VARCHAR1024$ , "
        + "versionstate $VARCHAR32$"
        + ", PRIMARY KEY (id) "
        + ")",

        // copy data
        "INSERT INTO  " + TABLE_NAME + "_temp (id, customerid, "
            + "startdate, enddate, description, visitfreq, visithours, duration, requiredemployees, daygroups, properties, relations, "
            + "version, "
            + "versiondate, "
            + "editor, "
            + "versionstate"
            + ") SELECT id, customerid, "
            + "startdate, enddate, description, visitfreq, visithours, duration, requiredemployees, daygroups, properties, relations, "
            + "version, "
            + "versiondate, "
            + "editor, "
            + "versionstate"
            + " FROM " + TABLE_NAME,

        // delete old table and rename new
        "DROP TABLE " + TABLE_NAME,
        "ALTER TABLE " + TABLE_NAME + "_temp RENAME TO " + TABLE_NAME,

        // vacuum
        "$VACUUM$"};

    /**
     * Adds the nullable externalid column to both the current and history tables, but indexes it
     * only on the current table; it is the column getSourceColumnName returns for ExternalResource
     * sources.
     */
    private final String[] migrate_1To2 = new String[]{

            // add column
            "ALTER TABLE " + tableName + " $ADD COLUMN$ externalid $VARCHAR1024$",
            "ALTER TABLE " + tableNameHistory + " $ADD COLUMN$ externalid $VARCHAR1024$",

            // index
            "CREATE INDEX sa_externalid_index ON " + tableName + " (externalid)"
    };

    /**
     * Indexes customerid, the column returned for every non-external source type.
     */
    private final String[] migrate_CustomerIndex = new String[]{

            // index
            "CREATE INDEX sa_customer_index ON " + tableName + " (customerid)"
    };

    @Override
    public SortedMap<Integer, String[]> getMigrationStatements() {
        // The TreeMap yields batches in ascending key order: 3 through 8 on every database and 9
        // only on SQLite. Reusing a key in put would silently replace the earlier batch.
        TreeMap<Integer, String[]> map = new TreeMap<>();
        map.put(3, migrate_0To1);
        map.put(4, migrate_1To2);
        map.put(5, getAddProcessingColumn());
        map.put(6, migrate_CustomerIndex);
        map.put(7, getAddTimestampIndex());
        map.put(8, getAddProcessingIndex());
        if (getDatabase().isSQLite()) {
            map.put(9, getAddCombinedVersionProcessingIndex());
        }
        return map;
    }

    private String encodeRelations(List<ServiceRelation> relations) {
        // Produces one JSON object keyed by the other agreement's id, with each value being the
        // relation's properties as a nested JSON string. For example, a relation to sa2 with
        // property P set to 1 gives {"sa2":"{\"P\":\"1\"}"}, and a null or empty list gives {}.
        JSONObject json = new JSONObject();
        if (relations != null) {
            for (ServiceRelation r : relations) {
                Map<String, String> map = new HashMap<>();
                // Property types are stored by enum name so that decodeRelations can map them back
                // with valueOf.
                for (ServiceRelationType k : r.getProperties()) {
                    map.put(k.name(), r.getProperty(k));
                }
                try {
                    // Two relations to the same other agreement share one key, so the later one
                    // replaces the earlier.
                    json.put(r.getOtherServiceAgreementId(), (new JSONObject(map)).toString());
                } catch (JSONException e) {
                    // the entry is dropped
                }
            }
        }
        return json.toString();
    }

    private List<ServiceRelation> decodeRelations(String encoding) {
        // Relations are rebuilt from the keys of the outer object; org.json does not keep key
        // order, so the list order need not match the order in which they were encoded.
        List<ServiceRelation> result = new LinkedList<>();
        try {
            JSONObject json = new JSONObject(encoding);
            Iterator it = json.keys();
            while (it.hasNext()) {
                Object next = it.next();
                if (next instanceof String key) {
                    // Each value is parsed as nested JSON, as encodeRelations writes it; a parse
                    // failure throws JSONException and ends the whole decode, leaving only the
                    // relations added so far.
                    JSONObject prop = new JSONObject(json.getString(key));
                    Map<ServiceRelationType, String> properties = new HashMap<>();
                    Iterator it2 = prop.keys();
                    while (it2.hasNext()) {
                        Object n = it2.next();
                        if (n instanceof String k) {
                            ServiceRelationType srt;
                            try {
                                // A name that matches no ServiceRelationType is logged and
                                // skipped, but the relation is still added with its remaining
                                // properties.
                                srt = ServiceRelationType.valueOf(k);
                            } catch (Exception e) {
                                log.severe("Could not load the service relation type " + k);
                                continue;
                            }
                            properties.put(srt, prop.getString(k));
                        }
                    }
                    result.add(new ServiceRelation(key, properties));
                }
            }
        } catch (JSONException e) {
            log.log(Level.WARNING, "Could not decode relations.", e);
        }
        return result;
    }
}
