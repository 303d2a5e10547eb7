/*
 * Keeps invoice candidates in one SQL table named "invoices" through the shared resource-database
 * base class, which this class extends with the invoice columns sourceid, type, status, date, cost
 * and debitor. getResourceBuilder turns a result row back into a candidate, with fallbacks for a
 * missing type or status. Before the candidate is built, it also rewrites properties stored in the
 * older layout that lacks "plannedWhen". Table creation and the numbered schema migrations are
 * supplied to the base class, and getInvoices runs a date-range query with an optional status
 * filter.
 */
package dk.jalrolix.dispatch.invoice.impl.storage;

import dk.jalrolix.core.database.Database;
import dk.jalrolix.dispatch.database.sql.SQLResourceDatabase;
import dk.jalrolix.dispatch.invoice.InvoiceCandidate;
import dk.jalrolix.dispatch.invoice.InvoiceCandidate.InvoiceStatus;
import dk.jalrolix.dispatch.invoice.InvoiceCandidate.ProductType;
import dk.jalrolix.dispatch.invoice.InvoiceUtil;
import dk.jalrolix.dispatch.invoice.impl.InvoiceCandidateImpl;
import dk.jalrolix.dispatch.time.ObsoleteEncodings;
import dk.jalrolix.dispatch.time.TimeUtility;
import dk.jalrolix.dispatch.time.When;
import dk.jalrolix.dispatch.time.WhenDate;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.version.ResourceBuilder;
import dk.jalrolix.dispatch.version.Version;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * SQL implementation of the InvoiceStorage interface.
 */
public class InvoiceDatabase extends SQLResourceDatabase<InvoiceCandidate> implements InvoiceStorageInterface {

	protected final Logger log = Logger.getLogger(getClass().getName());

	private static final String INVOICE_TABLE_NAME = "invoices";

	/**
	 * Create database connection.
	 *
	 * @param connection to SQL database
	 */
	public InvoiceDatabase ( Database connection ) {
		super(connection, INVOICE_TABLE_NAME, false);
	}

	@Override
	public Class<? extends AbstractResource> getResourceType () {
		return InvoiceCandidate.class;
	}

	@Override
	protected Map<String, Object> getResourceSpecificValues ( InvoiceCandidate r ) {
		// Keys must match the column names in the table statements, including the spelling
		// "debitor", because getResourceBuilder reads the same names back; type and status go in
		// as enum values and are read back by name.
		Map<String, Object> values = new TreeMap<>();
		values.put("sourceid", r.getSourceId());
		values.put("type", r.getProductType());
		values.put("status", r.getStatus());
		values.put("date", TimeUtility.asDate(r.getDate()));
		values.put("cost", r.getCost());
		values.put("debitor", r.getDebtorId());
		return values;
	}

	@Override
	protected ResourceBuilder<InvoiceCandidate> getResourceBuilder ( ResultSet res ) throws SQLException {
		String id = res.getString("id");
		String sourceId = res.getString("sourceid");
		// This one date serves both as the candidate's date and as the day on which old-layout
		// planned times are rebuilt in convertPre2Properties.
		Date date = new Date(res.getTimestamp("date").getTime());

		// if string is not set, then something must have failed. So setting to unknown instead of defaulting to service
		final String typeString = res.getString("type");
		// A null column gives Unknown, but a non-null string that names no constant makes valueOf
		// throw IllegalArgumentException, and the same holds for status below.
		ProductType type = typeString != null ? ProductType.valueOf(typeString) : ProductType.Unknown;

		// if string is not set, then something must have failed. Defaulting to pending
		final String statusString = res.getString("status");
		InvoiceStatus status = statusString != null ?
				InvoiceStatus.valueOf(statusString) : InvoiceStatus.Pending;

		double cost = res.getDouble("cost");

		String debitorId = res.getString("debitor");

		Version version = getVersion(res);
		Map<String, String> properties = getDatabase().decodeProperties(res.getString("properties"));

		// Must run before the properties map is handed to the candidate, so callers only ever see
		// the newer property layout.
		convertPre2Properties(properties, date);

		InvoiceCandidateImpl r = new InvoiceCandidateImpl(id, sourceId, TimeUtility.asLocalDate(date), type, status, cost,
				debitorId,
				properties,
				version);

		// The candidate is already built here, so every build call on this builder returns the
		// same instance.
		return () -> r;
	}

	/**
	 * Rows without "plannedWhen" are in the older layout: the planned time is rebuilt from the row
	 * date and the "duration" minutes, with a missing duration counted as 0 and a non-numeric one
	 * making parseInt throw NumberFormatException. The old keys are removed, and an actual time is
	 * set only when the stored time span decodes to a non-null When.
	 */
	private void convertPre2Properties ( Map<String, String> properties, Date date ) {
		if (!properties.containsKey("plannedWhen")) {
			String d = properties.remove("duration");
			int duration = d != null ? Integer.parseInt(d) : 0;
			When when = new When(WhenDate.minutesOnThisDay(date), duration);
			InvoiceUtil.setVisitWhenPlanned(properties, when);
			String actualHours = properties.remove("visitactualhours");
			properties.remove("visitactualduration");
			When actual = ObsoleteEncodings.getWhenFromTimeSpan(actualHours);
			if (actual != null) {
				InvoiceUtil.setVisitWhenActual(properties, new When(actual));
			}
		}
	}

	/**
	 * Unlike the static migration arrays, this is built per instance from the inherited tableName
	 * and getDBSpecificStatement; its key is (id, version), whereas migration 4 leaves id as the
	 * only key.
	 */
	private final String[] tables = new String[] {
			"CREATE TABLE " + INVOICE_TABLE_NAME + "(id $VARCHAR128$ NOT NULL, sourceid $CLOB$ NOT NULL, type $CLOB$, status $CLOB$, cost REAL, debitor $CLOB$, properties $CLOB$, version INTEGER , versiondate $TIMESTAMP$ , editor $CLOB$ , versionstate $CLOB$ , PRIMARY KEY (id, version) )",
			getDBSpecificStatement("CREATE SEQUENCE " + tableName + "_vs START WITH 1 INCREMENT BY 1") };

	@Override
	public String[] getTableCreationStatements () {
		return tables;
	}

	/**
	 * Upgrade database schema to version 2, which adds a date field
	 */
	private static final String[] migrate_1To2 = new String[] {
			"ALTER TABLE " + INVOICE_TABLE_NAME + " ADD COLUMN date $DATE$;",
			"UPDATE " + INVOICE_TABLE_NAME + " SET date = versiondate;", };

	/**
	 * Upgrade database schema to version 3, which adds a sourceid index for quick lookups of invoices from their source
	 */
	private static final String[] migrate_2To3 = new String[] {
			"create index sourceid_index ON " + INVOICE_TABLE_NAME + " (sourceid);", };

	/**
	 * Upgrade database schema to version 4, which keeps only the most recent version of each id
	 */
	private static final String[] migrate_3To4 = new String[] {

			// remove older versions of each id
			"DELETE FROM invoices WHERE (version || '@' || id) IN (select (s1.version || '@' || s1.id) from invoices s1 inner join (select id,max(version) as version from invoices group by id) as s2 on s1.id = s2.id AND s1.version < s2.version);",

			// recreate table with id as the only primary key
			"CREATE TABLE invoices_temp(id $VARCHAR128$ NOT NULL, sourceid $CLOB$ NOT NULL,  date $DATE$, type $CLOB$, status $CLOB$, cost REAL, debitor $CLOB$, properties $CLOB$, version INTEGER , versiondate $TIMESTAMP$ , editor $CLOB$ , versionstate $CLOB$ , PRIMARY KEY (id) );",
			"INSERT INTO invoices_temp (id, sourceid, date, type, status, cost, debitor, properties, version, versiondate, editor, versionstate) SELECT id, sourceid, date, type, status, cost, debitor, properties, version, versiondate, editor, versionstate FROM " + INVOICE_TABLE_NAME + ";",
			"DROP TABLE " + INVOICE_TABLE_NAME + ";",
			"ALTER TABLE invoices_temp RENAME TO " + INVOICE_TABLE_NAME + ";",

			// recreate original index
			"CREATE INDEX sourceid_index ON " + INVOICE_TABLE_NAME + " (sourceid);",

			// vacuum database
			"VACUUM" };

	@Override
	public SortedMap<Integer, String[]> getMigrationStatements () {
		// Keys are target schema versions in ascending order; version 1 needs no statements, and
		// step 8 is added only on SQLite, so other databases end at version 7.
		TreeMap<Integer, String[]> map = new TreeMap<>();
		map.put(1, new String[0]);
		map.put(2, migrate_1To2);
		map.put(3, migrate_2To3);
		map.put(4, migrate_3To4);
		map.put(5, getAddProcessingColumn());
		map.put(6, getAddTimestampIndex());
		map.put(7, getAddProcessingIndex());
		if (getDatabase().isSQLite()) {
			map.put(8, getAddCombinedVersionProcessingIndex());
		}
		return map;
	}

	@Override
	public List<InvoiceCandidate> getInvoices ( LocalDate from, LocalDate to, InvoiceStatus filter ) {
		log.finer("getInvoices: from =" + from + ", to =" + to);

		List<ResourceBuilder<InvoiceCandidate>> result = new LinkedList<>();
		// The range is half-open: the upper bound is taken with offset 1 from the to date, which
		// lets the whole of that day count, matching the inclusive to of the interface.
		final String sql = filter != null ?
				"SELECT * FROM " + INVOICE_TABLE_NAME + " WHERE ? <= date AND date < ? AND status = ?"
				:
				"SELECT * FROM " + INVOICE_TABLE_NAME + " WHERE ? <= date AND date < ?";

		try (Connection conn = getDatabase().getConnection(); PreparedStatement pstm = conn.prepareStatement(sql)) {

			if (filter != null) {
				// The parameter indices follow the order of the placeholders in the chosen query,
				// and the status is compared by enum name, the same form getResourceBuilder reads
				// back.
				pstm.setDate(1, getDatabase().midnightDate(from, 0));
				pstm.setDate(2, getDatabase().midnightDate(to, 1));
				pstm.setString(3, filter.name());
			}
			else {
				pstm.setDate(1, getDatabase().midnightDate(from, 0));
				pstm.setDate(2, getDatabase().midnightDate(to, 1));
			}

			try (ResultSet res = pstm.executeQuery()) {
				while (res.next()) {
					ResourceBuilder<InvoiceCandidate> ic = getResourceBuilder(res);
					result.add(ic);
				}
			}
		}
		catch (SQLException e) {
			// A failure is only logged, so the caller gets whatever rows were read before it,
			// possibly an empty list, instead of an exception.
			log.log(Level.SEVERE, "Failed to get invoices", e);
		}
		return result.stream().map(ResourceBuilder::build).collect(Collectors.toList());
	}

}
