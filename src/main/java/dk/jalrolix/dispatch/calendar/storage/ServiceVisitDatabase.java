/*
 * Maps service visits to rows of the servicevisits table and back, and supplies that table's
 * schema and migration steps. Reading a row captures its columns and returns a builder that later
 * resolves the service agreement and customer through the two services, falling back to a
 * placeholder customer, and rewrites a legacy property. Writing turns a visit into a column map
 * and rejects visits whose current owner is not the calendar. The tentative column marks tentative
 * rows, and both the branch filter and version reading rely on it.
 */
package dk.jalrolix.dispatch.calendar.storage;

import dk.jalrolix.core.database.Database;
import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.admin.ServiceAgreementService;
import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.calendar.ServiceVisitUtil;
import dk.jalrolix.dispatch.calendar.impl.DefaultServiceVisit;
import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.customer.CustomerService;
import dk.jalrolix.dispatch.customer.UnknownCustomer;
import dk.jalrolix.dispatch.database.sql.SQLResourceDatabase;
import dk.jalrolix.dispatch.location.UnknownGeoLocation;
import dk.jalrolix.dispatch.resource.InvalidUpdateException;
import dk.jalrolix.dispatch.resource.ResourceBranchFilter;
import dk.jalrolix.dispatch.route.Route;
import dk.jalrolix.dispatch.time.ObsoleteEncodings;
import dk.jalrolix.dispatch.time.TimeUtility;
import dk.jalrolix.dispatch.time.When;
import dk.jalrolix.dispatch.time.WhenDate;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.version.ResourceBuilder;
import dk.jalrolix.dispatch.version.TentativeFilter;
import dk.jalrolix.dispatch.version.Version;
import dk.jalrolix.dispatch.version.VersionController;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Database for service visits
 */
public class ServiceVisitDatabase extends SQLResourceDatabase<ServiceVisit> {    
    /**
     * A service agreement id with this prefix carries a customer id after it, which is used when
     * no agreement can be resolved.
     */
    protected static final String ADHOC_PREFIX = "ADHOC:";

    protected ServiceAgreementService serviceAgreementService;
    protected CustomerService customerService;

    protected VersionController versionController;

    public ServiceVisitDatabase(Database conn,
                                ServiceAgreementService serviceAgreementService,
                                CustomerService customerService) {
        super(conn, "servicevisits", true);
        this.serviceAgreementService = serviceAgreementService;
        this.customerService = customerService;
    }
    
    @Override
    public Class<? extends AbstractResource> getResourceType() {
        return ServiceVisit.class;
    }
    
    @Override
    public String getDateColumnName() {
        return "begin";
    }
    
    /**
     * Maps a source type to the column that links a visit to it. Route and any unlisted type both
     * fall back to routeid.
     */
    @Override
    public String getSourceColumnName(Class<? extends AbstractResource> sourceType) {
        if (sourceType.equals(ServiceAgreement.class)) {
            return "serviceagreement";
        }

        if (sourceType.equals(Route.class)) {
            return "routeid";
        }

        if (sourceType.equals(Customer.class)) {
            return "customerId";
        }

        return "routeid";
    }

    /**
     * All columns are read now, while the ResultSet is on this row, because the cursor moves on
     * afterwards. Only the service lookups in getServiceVisit are deferred into the returned
     * builder.
     */
    @Override
    protected ResourceBuilder<ServiceVisit> getResourceBuilder(ResultSet res) throws SQLException {
        String id = res.getString("id");
        String route = res.getString("routeid");
        int duration = res.getInt("duration");
        LocalDate begin = TimeUtility.asLocalDate(res.getDate("begin"));
        int time = res.getInt("time");
        Version version = getVersion(res);
        Map<String,String> properties = getDatabase().decodeProperties(res.getString("properties"));
        String saId = res.getString("serviceagreement");
        String customerId = res.getString("customerId");
        
        // Build visit lazily
        return () -> getServiceVisit(id, saId, customerId, route, begin, time, duration, version, properties);
    }
    
    @Override
    protected Version getVersion(ResultSet res) throws SQLException {
        // A visit is tentative only when the column holds 1. Any other value counts as
        // non-tentative, including a SQL NULL, which getInt returns as 0.
        boolean tentative = res.getInt("tentative") == 1;
        return getVersion(res, tentative);
    }

    /**
     * Resolves the customer in a fixed order: the agreement's own customer first, then the stored
     * customer id, then a customer id taken from an ADHOC: agreement id. For example, saId
     * "ADHOC:C42" with no matching agreement and no customer id looks up customer "C42".
     */
    private ServiceVisit getServiceVisit(String id, String saId, String customerId, String route,
                                         LocalDate date, int time, int duration,
                                         Version version, Map<String, String> properties) {
        ServiceAgreement sa = saId != null ? 
            serviceAgreementService.getResource(saId) :
            null;

        Customer c = null;
        if (sa != null) {
            c = sa.getCustomer();
        } else if (customerId != null) {
            c = customerService.getResource(customerId);
        } else if (saId != null && saId.startsWith(ADHOC_PREFIX)) {
            customerId = saId.substring(ADHOC_PREFIX.length());
            c = customerService.getResource(customerId);
        } else {
            // The placeholder branch below still runs after this message, so a visit is built
            // anyway.
            log.severe("Could not look up service agreement ("+saId+"). No visit created.");
        }
        
        // Any failed lookup ends here with a placeholder customer. Its id is the known customer
        // id, or else the agreement id plus "#customer". For example, saId "SA7" gives
        // "SA7#customer", and a null saId gives "null#customer".
        if (c == null) {
            log.severe("Could not look up customer for service agreement ("+saId+"). Ad hoc visit created for dummy customer.");
            if (customerId == null) {
                customerId = saId + "#customer";
            }
            c = new UnknownCustomer(customerId, "missing", new UnknownGeoLocation(""));
        }
        
        // A negative stored duration means "use the default": the agreement's duration, or 0 when
        // there is no agreement.
        if (duration < 0) {
            duration = getDefaultDuration(sa);
        }

        WhenDate when = new WhenDate(date, time, duration);

        // Rewrites the properties map in place before the visit takes it.
        convertPre2Properties(properties);
        
        DefaultServiceVisit visit = new DefaultServiceVisit(ServiceVisit.Origin.Calendar,
                                                            id, c, sa, route, when,
                                                            properties, version);

        return visit;
    }

    /**
     * Removes the legacy actualVisitHour key and, if it decodes, stores the same time under the
     * current encoding. If decoding returns null, the old value is dropped without a replacement.
     */
    private void convertPre2Properties(Map<String, String> properties) {
        // Legacy tag
        String actualHours = properties.remove("actualVisitHour");
        if (actualHours != null) {
            When actual = ObsoleteEncodings.getWhenFromWhenDate(actualHours);
            if (actual != null) {
                ServiceVisitUtil.setVisitWhenActual(properties, new When(actual));
            }
        }
    }

    /*
     * Override if other default values are appropriate
     */
    protected int getDefaultDuration(ServiceAgreement sa) {
        if (sa != null) {
            return sa.getDuration();
        }

        return 0;
    }
    
    @Override
    protected String getBranchFilter(ResourceBranchFilter branch) {
        // Tentative branches see rows with tentative 0 or 1. All other branches see committed rows
        // only (tentative 0).
        return TentativeFilter.isTentative(branch) ? "tentative <= 1" : "tentative = 0";
    }
    
    @Override
    protected Map<String, Object> getResourceSpecificValues(ServiceVisit v) {
        // Only visits currently owned by the calendar may be written here. Any other owner aborts
        // the update before any values are built.
        if (v.getCurrentOwner() != ServiceVisit.Origin.Calendar) {
            throw new InvalidUpdateException("Bad current owner, visit="+v.getId() + " , owner");
        }

        // Keys are column names. The TreeMap keeps them in sorted order, so the column order is
        // the same on every write.
        Map<String, Object> values = new TreeMap<>();
        
        values.put("routeid", v.getRouteId());
        // Stores the visit's date as a timestamp at the start of that day, derived through a
        // java.util.Date.
        values.put("begin", new Timestamp(TimeUtility.asDate(v.when().getLocalDate()).getTime()));
        values.put("time", v.when().getFrom());
        values.put("duration", v.when().getDuration());
        values.put("customerid", v.getCustomerId());
        values.put("serviceagreement", v.getServiceAgreementId());
        // Written as 1 or 0, matching the check in getVersion and the branch filter.
        values.put("tentative", v.getVersion().isTentative() ? 1 : 0);
        
        return values;
    }

    @Override
    protected boolean cleanupByDateColumn() {
        // Cleanup is keyed on the begin column, as named by getDateColumnName.
        return true;
    }
    
    @Override
    protected int getMinVersionId() {
        // Matches the START WITH value of the table's version sequence in the create statements.
        return 10000000; // ten million
    }

    /**
     * Create table statements
     */
    private final String[] createDatabaseStatements = {
        "CREATE TABLE servicevisits (id $VARCHAR128$ NOT NULL , routeid $VARCHAR128$ NOT NULL , "
            + "begin $DATE$, time INTEGER , duration INTEGER , serviceagreement $VARCHAR128$ , "
            + "properties $CLOB$ , tentative INTEGER , "
            + "version INTEGER , versiondate $TIMESTAMP$ , editor $VARCHAR1024$ , "
            + "versionstate $VARCHAR32$ , PRIMARY KEY (id, version))",
        "CREATE TABLE appointments (id $VARCHAR128$ NOT NULL , employee $VARCHAR128$, "
            + "begin $DATE$, time INTEGER , duration INTEGER , "
            + "description $CLOB$, version INTEGER , versiondate $TIMESTAMP$ , editor $VARCHAR1024$ , "
            + "versionstate $VARCHAR32$ , PRIMARY KEY (id, version))",
        "CREATE INDEX date_index ON servicevisits (begin)",
        "CREATE INDEX route_index ON servicevisits (routeid)",
        getDBSpecificStatement("CREATE SEQUENCE " + tableName + "_vs START WITH 10000000 INCREMENT BY 1")
    };
    
    /**
     * Schema version 1 needs no statements.
     */
    private final String[] migrate_0To1 = new String[] { };

    /**
     * Splits the single versioned table into a history table that keeps every version and a
     * current table keyed by id alone. History is filled before the delete, so older versions are
     * preserved. The delete keeps each id's highest version, and the current table is then rebuilt
     * under its new key through a temporary table and a rename. Field initializers like this one
     * run after super(...) returns, so tableName and tableNameHistory hold whatever the superclass
     * set.
     */
    private final String[] migrate_1To2 = {
         "DROP TABLE appointments",
         "CREATE TABLE " + tableNameHistory + "(id $VARCHAR128$ NOT NULL , "
             + "routeid $VARCHAR128$ NOT NULL , begin $DATE$, time INTEGER , duration INTEGER , "
             + "serviceagreement $VARCHAR128$ , properties $CLOB$ , tentative INTEGER , "
             + "version INTEGER , versiondate $TIMESTAMP$ , editor $VARCHAR1024$ , "
             + "versionstate $VARCHAR32$ , PRIMARY KEY (id, version))",

         // Copy existing data from current table
         "INSERT INTO  " + tableNameHistory
             + "(id, routeid, begin, time, duration, serviceagreement, properties, tentative, "
             + "version, versiondate, editor, versionstate) SELECT id, routeid, begin, time, "
             + "duration, serviceagreement, properties, tentative, "
             + "version, versiondate, editor, versionstate FROM "
             + tableName,
         
         "CREATE INDEX historyDate_index ON " + tableNameHistory + " (begin)",
         "CREATE INDEX historydateroute_index ON " + tableNameHistory + " (routeid, begin)",
         
         // Remove all but highest version from current table
         "DELETE FROM " + tableName + " WHERE (version || '@' || id) IN (select (s1.version || '@' || s1.id) from " + tableName + " s1 inner join (select id,max(version) as version from "+tableName+" group by id) s2 on s1.id = s2.id AND s1.version < s2.version)",
         
         // Change primary key by recreating the table
         "CREATE TABLE " + tableName
             + "_temp (id $VARCHAR128$ NOT NULL , routeid $VARCHAR128$ NOT NULL , "
             + "begin $DATE$, time INTEGER , duration INTEGER , "
             + "serviceagreement $VARCHAR128$ , properties $CLOB$ , tentative INTEGER , "
             + "version INTEGER , versiondate $TIMESTAMP$ , editor $VARCHAR1024$ , "
             + "versionstate $VARCHAR32$, PRIMARY KEY (id) )",

         // Copy existing data from current table
         "INSERT INTO  " + tableName
             + "_temp (id, routeid, begin, time, duration, serviceagreement, properties, tentative, "
             + "version, versiondate, editor, versionstate) SELECT id, routeid, begin, time, "
             + "duration, serviceagreement, properties, tentative, "
             + "version, versiondate, editor, versionstate FROM "
             + tableName,
         
         "DROP TABLE " + tableName,
         "ALTER TABLE " + tableName + "_temp RENAME TO " + tableName,
         "$VACUUM$"
    };
    
    /**
     * Adds the customerId column to both the current and history tables, with an index on each.
     */
    private final String[] addCustomerColumn = {
        "ALTER TABLE " + tableName + " $ADD COLUMN$ customerId $VARCHAR128$",
        "ALTER TABLE " + tableNameHistory + " $ADD COLUMN$ customerId $VARCHAR128$",
        "CREATE INDEX " + tableName + "cid_idx ON " + tableName + " (customerId)",
        "CREATE INDEX historydatecustomer_index ON " + tableNameHistory + " (customerid, begin)",
    };
    
    
    /**
     * Indexes the service agreement column, which getSourceColumnName uses for ServiceAgreement
     * lookups.
     */
    private final String[] migrate_ServiceAgreementIndex = {
        "CREATE INDEX " + tableName + "_sa_index ON " + tableName + " (serviceagreement)"
    };

    @Override
    public String[] getTableCreationStatements() {
        return createDatabaseStatements;
    }
    
    @Override
    public SortedMap<Integer, String[]> getMigrationStatements() {
        // Keys are schema versions in ascending order. No steps are registered under 3, and
        // version 9 is added only on SQLite.
        TreeMap<Integer, String[]> map = new TreeMap<>();
        map.put(1, migrate_0To1);
        map.put(2, migrate_1To2);
        map.put(4, getAddProcessingColumn());
        map.put(5, addCustomerColumn);
        map.put(6, getAddTimestampIndex());
        map.put(7, migrate_ServiceAgreementIndex);
        map.put(8, getAddProcessingIndex());
        if (getDatabase().isSQLite()) {
            map.put(9, getAddCombinedVersionProcessingIndex());
        }
        return map;
    }
}
