/*
 * Maps employees to rows of the employees table and back. Outgoing values are the full name, a
 * comma-joined list of location ids and the external reference. Incoming rows are read eagerly
 * into a builder that resolves locations only when it is called. A row without a workSchedule
 * property gets its legacy workdays JSON converted into a one-week schedule as it is read. The
 * class also supplies the table's creation statements and a sorted set of migration steps, the
 * last of which applies only to SQLite.
 */
package dk.jalrolix.dispatch.employee.impl;

import dk.jalrolix.core.database.Database;
import dk.jalrolix.dispatch.customer.impl.CustomerDatabase;
import dk.jalrolix.dispatch.database.sql.SQLResourceDatabase;
import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.location.GeoLocation;
import dk.jalrolix.dispatch.location.GeoLocationService;
import dk.jalrolix.dispatch.time.Hours;
import dk.jalrolix.dispatch.time.HoursJSONConverter;
import dk.jalrolix.dispatch.time.HoursSchedule;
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
import java.util.logging.Level;
import java.util.stream.Collectors;

import org.json.JSONObject;

/**
 * Connects an employee model object to the database
 * 
 */
public class EmployeeDatabase extends SQLResourceDatabase<Employee> {

	/**
	 * The name of the employees table
	 */
	private static final String TABLE_NAME = "employees";

	/**
	 * Used only inside the builder returned by getResourceBuilder, to turn the stored location ids
	 * back into GeoLocation objects.
	 */
	private GeoLocationService geoService;

	public EmployeeDatabase(Database connection, GeoLocationService geoService) {
		super(connection, TABLE_NAME, true);
		this.geoService = geoService;
	}

	@Override
	public Class<? extends AbstractResource> getResourceType() {
		return Employee.class;
	}
	
	@Override
	public String getSourceColumnName(Class<? extends AbstractResource> sourceType) {
		// Only ExternalResource has a lookup column, and externalid is the column that
		// migrate_1To2 adds and indexes. Any other source type gets null.
		if (ExternalResource.class.equals(sourceType))
			return "externalid";
		return null;
	}

	@Override
	protected Map<String, Object> getResourceSpecificValues(Employee e) {
		final Map<String, Object> values = new TreeMap<String, Object>();
		values.put("fullname",  e.getFullName());
		// Locations are stored as their ids joined by commas: ids g1 and g2 become "g1,g2", and an
		// empty list becomes an empty string. The geoid column that getResourceBuilder reads back
		// holds this form.
		values.put("geoid",  String.join(",", e.getGeoLocations().stream().map(AbstractResource::getId).collect(Collectors.toList())));
		values.put("externalid", ExternalResource.getExternalReference(e));
		return values;
	}

	


	@Override
	protected ResourceBuilder<Employee> getResourceBuilder(ResultSet res) throws SQLException {
		final String id = res.getString("id");
		// A null full name is read as an empty string, so the built employee never has a null
		// name.
		final String fullName = Optional.ofNullable(res.getString("fullname")).orElse("");
		final Version version = getVersion(res);
		Map<String, String> properties = getDatabase().decodeProperties(res.getString("properties")); 
		final String geoLocationId = res.getString("geoid");
		
		//transform previous workday data into properties
		if (!properties.containsKey("workSchedule")) {
			// Reached only when the properties lack workSchedule; the legacy workdays column then
			// holds a single Hours JSON object.
			String w = res.getString("workdays");
			if (w != null && !w.isEmpty()) {
				try {
					// The single Hours value is wrapped as a one-element list of weeks, serialized
					// with weekHoursToJSON and stored under workSchedule, the key that
					// DefaultEmployee.getWorkSchedule parses later.
					Hours hours = HoursJSONConverter.hoursFromJSONObject(new JSONObject(w));
					List<Hours> weeks = new LinkedList<>();
					weeks.add(hours);
					properties.put("workSchedule", HoursJSONConverter.weekHoursToJSON(new HoursSchedule(weeks)).toString());	
				}
				catch(Exception ex) {
					// A parse failure is only logged, and the employee still loads without a
					// workSchedule property.
					log.log(Level.WARNING, "workdays could not be parsed for employee="+id, ex);
				}
			}
			else {
				log.warning("workdays not found or empty for employee="+id);
			}
		}
		
		// Every column value is read before this point and captured, so the builder never touches
		// the ResultSet. Only the location lookup through geoService waits until the builder is
		// called.
		return () -> {
			final List<GeoLocation> locations = CustomerDatabase.getLocations(geoLocationId, properties, geoService);
			Employee result = new DefaultEmployee(id, fullName, locations, properties, version);
			return result;
		};
	}

	
	@Override
	public String[] getTableCreationStatements() {
		// Creates the table with (id, version) as its key, plus a sequence named after the table
		// with the _vs suffix.
		String[] tables = {"CREATE TABLE employees("
				+ "id $VARCHAR128$ NOT NULL, "
				+ "fullname $VARCHAR1024$ , "
				// Comma separated list of geolocation ids
				+ "geoid $CLOB$, "
				+ "url $CLOB$ , "
				+ "workdays $CLOB$, "
				+ "properties $CLOB$, "
				+ "version INTEGER , "
				+ "versiondate $TIMESTAMP$ , "
				+ "editor $VARCHAR1024$ , "
				+ "versionstate $VARCHAR32$ ,"
				+ " PRIMARY KEY (id, version) )",
				
				getDBSpecificStatement("CREATE SEQUENCE " + tableName + "_vs START WITH 1 INCREMENT BY 1")				
			};
		return tables;	
	}

	/**
	 * Copies every row to the history table, deletes all rows except the highest version of each
	 * id, then rebuilds the table with id alone as primary key. For an id with versions 1, 2 and
	 * 3, history keeps all three and the main table keeps version 3. Rows are matched through the
	 * single string version@id so the delete can compare one value with IN.
	 */
	private final String[] migrate_0To1 = {
			"CREATE TABLE " + tableNameHistory + "(id $VARCHAR128$ NOT NULL, fullname $VARCHAR1024$, geoid $CLOB$, workdays $CLOB$, properties $CLOB$, version INTEGER , versiondate $TIMESTAMP$ , editor $VARCHAR1024$ , versionstate $VARCHAR32$ , PRIMARY KEY (id, version) )",
			"INSERT INTO  " + tableNameHistory + "(id, fullname, geoid, workdays, properties, version, versiondate, editor, versionstate) SELECT id, fullname, geoid, workdays, properties, version, versiondate, editor, versionstate FROM employees",
			"DELETE FROM employees WHERE (version || '@' || id) IN (select (s1.version || '@' || s1.id) from employees s1 inner join (select id,max(version) as version from employees group by id) s2 on s1.id = s2.id AND s1.version < s2.version)",	
			
			// SQLite does not allow to easily remove constraints from a table. So we need to copy the data to a new table, and rename it afterwards.
			"CREATE TABLE employees_temp (id $VARCHAR128$ NOT NULL, fullname $VARCHAR1024$ , geoid $CLOB$, workdays $CLOB$, properties $CLOB$, version INTEGER , versiondate $TIMESTAMP$ , editor $VARCHAR1024$ , versionstate $VARCHAR32$ , PRIMARY KEY (id) )",
			"INSERT INTO  employees_temp (id, fullname, geoid, workdays, properties, version, versiondate, editor, versionstate) SELECT id, fullname, geoid, workdays, properties, version, versiondate, editor, versionstate FROM employees",
			"DROP TABLE employees",
			"ALTER TABLE employees_temp RENAME TO employees",
			
			"$VACUUM$",
			
	};
	

	/**
	 * Adds the externalid column to both tables and indexes it on the main table, which serves the
	 * source lookups named by getSourceColumnName.
	 */
	private final String[] migrate_1To2 = {		
			"ALTER TABLE " + tableName + " $ADD COLUMN$ externalid $VARCHAR1024$",
			"ALTER TABLE " + tableNameHistory + " $ADD COLUMN$ externalid $VARCHAR1024$",
			"CREATE INDEX employee_externalid_index ON " + tableName + " (externalid)",	
	};


	@Override
	public SortedMap<Integer, String[]> getMigrationStatements() {
		// A TreeMap keeps its keys ascending, so the steps come out in order from 2 to 6, with 7
		// added only when the database is SQLite.
		TreeMap<Integer, String[]> map = new TreeMap<>();	
		map.put(2, migrate_0To1);
		map.put(3, migrate_1To2);
		map.put(4, getAddProcessingColumn());
		map.put(5, getAddTimestampIndex());
		map.put(6, getAddProcessingIndex());
		if (getDatabase().isSQLite())
			map.put(7, getAddCombinedVersionProcessingIndex());
		return map;
	}



}
