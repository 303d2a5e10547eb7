/*
 * Stores day route headers in the dayroutes SQL table, one row per route and date. The employee
 * column holds an employee id, the marker "@" for explicitly unassigned, or null when the route's
 * default employee applies. Writes go through getResourceSpecificValues and the id filter; reads
 * build headers lazily from captured row values and resolve the route and employee through the
 * injected services. Two plain queries return assigned dates, and the table, history table and
 * migrations are declared for the superclass.
 */
package dk.jalrolix.dispatch.dayroute.impl;

import dk.jalrolix.core.database.Database;
import dk.jalrolix.dispatch.database.sql.SQLResourceDatabase;
import dk.jalrolix.dispatch.dayroute.DayRouteHeader;
import dk.jalrolix.dispatch.dayroute.DayRouteHeaderFactory;
import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.employee.EmployeeService;
import dk.jalrolix.dispatch.route.Route;
import dk.jalrolix.dispatch.route.RouteService;
import dk.jalrolix.dispatch.time.TimeUtility;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.version.ResourceBuilder;
import dk.jalrolix.dispatch.version.Version;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class DayRouteHeaderDatabase extends SQLResourceDatabase<DayRouteHeader> implements DayRouteHeaderStorageInterface
{

	/** Indicator that no employee is assigned, for updates/inserts */
	private static final String NON_ASSIGNED_KEY_WORD = "@";
	private static final String TABLE_NAME = "dayroutes";
	protected EmployeeService employeeService;
	private RouteService routeService;

	public DayRouteHeaderDatabase(Database connection, EmployeeService employeeService, RouteService routeService)
	{
		super(connection, TABLE_NAME, true);
		this.employeeService = employeeService;
		this.routeService = routeService;
	}

	@Override
	public Class<? extends AbstractResource> getResourceType()
	{
		return DayRouteHeader.class;
	}

	@Override
	public String getIdColumnName()
	{
		return "routeid";
	}

	@Override
	public String getSourceColumnName(Class<? extends AbstractResource> sourceType) {
		// Any source type other than Route maps to the employee column.
		if (sourceType.equals(Route.class))
		{
			return "routeid";
		}
		else
		{
			return "employee";
		}
	}

	@Override
	public String getDateColumnName()
	{
		return "routedate";
	}

	@Override
	protected Map<String, Object> getResourceSpecificValues(DayRouteHeader d) {
		// Encodes the three employee states: an explicit id is stored as is, no employee becomes
		// "@", and a default taken from the route becomes null, overriding the other two.
		Map<String, Object> values = new TreeMap<>();

		String e = d.getAssignedEmployeeId();
		String employeeId = (e != null) ? e : NON_ASSIGNED_KEY_WORD;
		if (d.isAssignedEmployeeDefault())
			employeeId = null;

		values.put(getIdColumnName(), d.getRouteId());
		// Dates go through the database's midnightDate with 0, the same conversion used by
		// setIdFilter and the date queries, so written and queried values compare equal.
		values.put("routedate", getDatabase().midnightDate(d.getDate(), 0));
		values.put("employee", employeeId);

		return values;
	}

	@Override
	protected String getIdFilter() {
		return getIdColumnName() + "=? AND routedate=?";
	}

	@Override
	protected int setIdFilter(PreparedStatement pstm, int index, String id) throws SQLException {
		String routeId = DayRouteHeader.getComposedIdRouteId(id);
		LocalDate date = DayRouteHeader.getComposedIdDate(id);
		pstm.setObject(index++, routeId);
		pstm.setObject(index++, getDatabase().midnightDate(date, 0));
		return index;
	}

	@Override
	protected ResourceBuilder<DayRouteHeader> getResourceBuilder(ResultSet res) throws SQLException {
		// Every column is read here while the cursor is on this row; the returned builder works
		// only on these captured values, so it can run after the result set has moved on.
		String routeId = res.getString("routeid");
		LocalDate date = TimeUtility.asLocalDate(res.getDate("routedate"));
		String employee = res.getString("employee");
		Map<String, String> properties = getDatabase().decodeProperties(res.getString("properties"));

		Version v = getVersion(res);

		return () -> {
			String dayemployee = employee;
			// Decoding mirrors getResourceSpecificValues: "@" becomes "", meaning explicitly
			// unassigned, and only null means the route's default employee.
			if (NON_ASSIGNED_KEY_WORD.equals(dayemployee))
				dayemployee = "";

			// assignedDefaultEmployee=true: route is the source of the
			// employee
			boolean assignedDefaultEmployee = dayemployee == null;

			Route r = routeService.getResource(routeId);
			if (assignedDefaultEmployee) {
				// If the route is missing or not active on the date, leave
				// dayemployee null
				if (r != null && r.isActiveOn(date))
					dayemployee = r.getDefaultEmployee();
				else
					dayemployee = null;
			}

			// Only a non-empty id is looked up; "" and null both leave the header with no
			// Employee. Example: a null column and an active route whose default is e1 give
			// employee e1 with assignedDefaultEmployee true.
			Employee emp = (dayemployee != null && !dayemployee.equals("")) ? employeeService.getResource(dayemployee)
					: null;

			DayRouteHeader drh = DayRouteHeaderFactory.createDayRouteHeader(r, date, emp, assignedDefaultEmployee,
					properties, v);
			return drh;
		};

	}

	@Override
	protected String getIdSelect() {
		return "routeid, routedate";
	}

	@Override
	protected String getId(ResultSet res) throws SQLException {
		String routeId = res.getString("routeid");
		LocalDate date = TimeUtility.asLocalDate(res.getDate("routedate"));
		String id = DayRouteHeader.getComposedId(routeId, date);
		return id;
	}

	@Override
	public List<LocalDate> getAssignedDaysByEmployee(String employeeId, String excludedRoute, LocalDate after) {
		LinkedList<LocalDate> dates = new LinkedList<>();

		// A null or empty excludedRoute turns the route filter off; the extra condition and its
		// third parameter are added together, so the placeholder count always matches.
		boolean excludeRoute = excludedRoute != null && !excludedRoute.isEmpty();
		String sql = "SELECT routedate FROM " + TABLE_NAME + " WHERE employee = ? AND routedate >= ?";
		if (excludeRoute) {
			sql += " AND routeid <> ?";
		}

		try (Connection conn = getDatabase().getConnection();
				PreparedStatement pstm = conn.prepareStatement(sql)) {

			// employeeId must not be null, and "" maps to "@", so asking for "" finds explicitly
			// unassigned rows. A null employee column never satisfies =, so days that use the
			// route's default employee are not returned.
			pstm.setString(1, employeeId.isEmpty() ? NON_ASSIGNED_KEY_WORD : employeeId);
			pstm.setDate(2, getDatabase().midnightDate(after, 0));

			if (excludeRoute) {
				pstm.setString(3, excludedRoute);
			}

			try (ResultSet res = pstm.executeQuery()) {
				while (res.next()) {
					LocalDate date = TimeUtility.asLocalDate(res.getDate("routedate"));
					dates.add(date);
				}
			}
		} catch (SQLException e) {
			// On a database error the message is logged and the dates read so far, possibly none,
			// are returned instead of throwing.
			log.severe(e.getMessage());
		}
		return dates;
	}

	@Override
	public List<LocalDate> getAssignedDaysByRoute(String routeId, String excludedEmployee, LocalDate after) {
		LinkedList<LocalDate> dates = new LinkedList<>();

		try (Connection conn = getDatabase().getConnection();
				PreparedStatement pstm = conn.prepareStatement(
						"SELECT routedate FROM " + TABLE_NAME + " WHERE routedate >= ? AND routeid = ? AND employee <> ?")) {

			pstm.setDate(1, getDatabase().midnightDate(after, 0));
			pstm.setString(2, routeId);
			// excludedEmployee must not be null, and "" maps to "@". Because <> against a null
			// column is never true in SQL, days using the route default are left out along with
			// the excluded employee.
			pstm.setString(3, excludedEmployee.isEmpty() ? NON_ASSIGNED_KEY_WORD : excludedEmployee);

			try (ResultSet res = pstm.executeQuery()) {
				while (res.next()) {
					LocalDate date = TimeUtility.asLocalDate(res.getDate("routedate"));
					dates.add(date);
				}
			}
		} catch (SQLException e) {
			log.severe(e.getMessage());
		}
		return dates;
	}

	@Override
	public void deleteResourceHistory(String id) {
		// Intentionally does nothing
	}

	@Override
	public String[] getTableCreationStatements() {
		// The primary key on routeid and routedate allows one header per route per day, matching
		// the composed id.
		String[] tables = {
				"CREATE TABLE " + TABLE_NAME
						+ " (routeid $VARCHAR128$ NOT NULL, routedate $DATE$ NOT NULL, "
						+ "employee $VARCHAR128$, properties $CLOB$, version INTEGER, versiondate $TIMESTAMP$, "
						+ "editor $VARCHAR1024$, versionstate $VARCHAR32$, "
						+ "PRIMARY KEY (routeid,routedate))",
				getDBSpecificStatement("CREATE SEQUENCE " + TABLE_NAME + "_vs START WITH 1 INCREMENT BY 1") };
		return tables;

	}

	/**
	 * Field initializers run after the superclass constructor returns, so tableName and
	 * tableNameHistory hold whatever it set. The history key adds version, so one route-day can
	 * keep many versions; current rows are copied before the processing column and indexes are
	 * added.
	 */
	private final String[] migrate_4To5_createHistoryTable = new String[] {
			"CREATE TABLE " + tableNameHistory
					+ "(routeid $VARCHAR128$ NOT NULL, routedate $DATE$ NOT NULL, "
					+ "employee $VARCHAR128$, properties $CLOB$, version INTEGER, versiondate $TIMESTAMP$, "
					+ "editor $VARCHAR1024$, versionstate $VARCHAR32$, "
					+ "PRIMARY KEY (routeid,routedate, version))",
			"INSERT INTO  " + tableNameHistory
					+ "(routeid, routedate, employee, properties, version, versiondate, editor, versionstate) "
					+ "SELECT routeid, routedate, employee, properties, version, versiondate, editor, versionstate "
					+ "FROM " + tableName,
			"ALTER TABLE " + tableNameHistory + " $ADD COLUMN$ " + getProcessingColumnName() + " INTEGER DEFAULT 0",
			"CREATE INDEX " + tableNameHistory + "_vi ON " + tableNameHistory + " (version)",
			"CREATE INDEX " + tableNameHistory + "_ti ON " + tableNameHistory + " (versiondate)",
			"CREATE INDEX " + tableNameHistory + "_pr ON " + tableNameHistory + " (processing)" };

	/**
	 * The (employee, routedate) index fits the employee equality and date range in
	 * getAssignedDaysByEmployee.
	 */
	private final String[] migrate_6To7_createEmplpoyeeIndex = {
		"CREATE INDEX " + tableName + "_em ON " + tableName + " (employee, routedate)"};

	@Override
	public SortedMap<Integer, String[]> getMigrationStatements() {

		// Keyed by schema version: the TreeMap yields entries in ascending key order, key 4 is
		// never set, and key 6 exists only on SQLite.
		TreeMap<Integer, String[]> map = new TreeMap<>();
		map.put(1, getAddProcessingColumn(false));
		map.put(2, getAddTimestampIndex(false));
		map.put(3, getAddProcessingIndex(false));
		map.put(5, migrate_4To5_createHistoryTable);
		if (getDatabase().isSQLite()) {
			// Only added for SQLite
			map.put(6, getAddCombinedVersionProcessingIndex());
		}
		map.put(7, migrate_6To7_createEmplpoyeeIndex);
		return map;
	}

	/**
	 * Copies the date into a GregorianCalendar in the default time zone and clears the time of
	 * day, so 14:35:12.250 becomes 00:00:00.000 on the same day.
	 */
	protected GregorianCalendar midnightDate(Date date) {
		GregorianCalendar d = new GregorianCalendar();
		d.setTime(date);
		d.set(GregorianCalendar.HOUR_OF_DAY, 0);
		d.set(GregorianCalendar.MINUTE, 0);
		d.set(GregorianCalendar.SECOND, 0);
		d.set(GregorianCalendar.MILLISECOND, 0);
		return d;
	}

}
