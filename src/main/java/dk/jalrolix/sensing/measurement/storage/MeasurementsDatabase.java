/*
 * Persists measurements in one SQL table keyed by sensor id and timestamp, and reads rows back as
 * Measurement objects. Each operation opens a connection from the Database, runs one prepared
 * statement inside synchronized(this), and logs SQLExceptions instead of throwing, so callers see
 * null, empty or zero results on failure. Stored rows are rebuilt by trying the registered
 * factories in registration order, falling back to GenericMeasurement. Through
 * SQLTableConfiguration it also supplies the creation and migration statements for the table, and
 * the positional insert expects the column layout those statements produce.
 */
package dk.jalrolix.sensing.measurement.storage;

import dk.jalrolix.core.database.Database;
import dk.jalrolix.core.database.SQLTableConfiguration;
import dk.jalrolix.sensing.measurement.DefaultMeasurementFactory;
import dk.jalrolix.sensing.measurement.GenericMeasurement;
import dk.jalrolix.sensing.measurement.Measurement;
import dk.jalrolix.sensing.measurement.MeasurementFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MeasurementsDatabase implements MeasurementsStorageInterface, SQLTableConfiguration {
	protected final Logger log = Logger.getLogger(getClass().getName());

	private Database connection;

	/**
	 * The default factory is added in the constructor, so it is always tried first, and factories
	 * added later only see rows it cannot decode.
	 */
	private List<MeasurementFactory> measurementFactories = new LinkedList<>();

	public MeasurementsDatabase(Database connection) {
		this.connection = connection;

		// Add the default measurement factory.
		MeasurementFactory defaultMeasurementFactory = new DefaultMeasurementFactory();
		addMeasurementFactory(defaultMeasurementFactory);
	}

	private Database getDatabase() {
		return this.connection;
	}

	@Override
	public void addMeasurementFactory(MeasurementFactory measurementFactory) {
		this.measurementFactories.add(measurementFactory);
	}

	@Override
	public void storeMeasurement(Measurement m) {
		// The measurement's data is stored as the text returned by its toString.
		storeMeasurement(m.getSensorId(), m.getTimeOfMeasurement(), m.getDeviceId(), m.getType(), m.getData().toString(),
				m.getProperties());
	}

	@Override
	public void storeMeasurement(String sensorId, long timestamp, String deviceId, String sensortype,
			String measurement, Map<String, String> properties) {
		log.finer("storeMeasurement: " + sensorId + "@" + timestamp);

		// Locking on this serializes every database call made through this instance.
		synchronized (this) {
			int i = 1;
			try (Connection conn = getDatabase().getConnection();
					PreparedStatement pstm = conn.prepareStatement("insert into measurements values (?,?,?,?,?,?)");) {
				pstm.setString(i++, sensorId);
				pstm.setTimestamp(i++, new Timestamp(timestamp));
				pstm.setString(i++, measurement);
				pstm.setString(i++, sensortype);
				// Properties are stored as uncompressed encoded text, and getMeasurement turns
				// them back into a map with decodeProperties.
				pstm.setString(i++, this.connection.encodeProperties(properties, Database.CompressionMode.NONE));
				pstm.setString(i++, deviceId);
				pstm.executeUpdate();
			} catch (SQLException e) {
				// A second reading with the same sensor id and timestamp breaks the primary key,
				// and SQLite reports it with this message prefix, so a duplicate only logs a
				// warning. Any other error is logged as severe with its stack trace.
				if (e.getMessage().startsWith("[SQLITE_CONSTRAINT]")) {
					log.warning("Unable to insert measurement: " + sensorId + "@" + timestamp + "\t::" + e.getMessage());
				} else {
					log.log(Level.SEVERE,
							"Unable to insert measurement: " + sensorId + "@" + timestamp + "\t::" + e.getMessage(),
							e);
				}
			}
		}
	}

	/**
	 * This method extracts a Measurement from a ResultSet. The row that the
	 * ResultSet cursor points to will be extracted.
	 * 
	 * @param res
	 *            a JDBC database result set.
	 * @return A measurement object. If no registered factory could parse the
	 *         row, a {@link GenericMeasurement} is returned.
	 * @throws SQLException
	 *             If the ResultSet contained invalid columns.
	 */
	private Measurement getMeasurement(ResultSet res) throws SQLException {
		Measurement result = null;

		String sensorId = res.getString("sensorid");
		String type = res.getString("type");
		String value = res.getString("value");
		long timestamp = res.getTimestamp("timestamp").getTime();
		Map<String, String> properties = this.connection.decodeProperties(res.getString("properties"));

		// Run through all registered factories and stop at the first one
		// that is able to parse the measurement.
		for (MeasurementFactory factory : this.measurementFactories) {
			try {
				// A factory signals that it cannot parse the row by returning null. An exception
				// is logged and the next factory is tried.
				result = factory.decodeMeasurement(sensorId, timestamp, type, value, properties);
			} catch (Exception ex) {
				log.log(Level.WARNING, "Could not parse measurement", ex);
			}

			if (result != null) {
				break;
			}
		}

		// Because of this fallback, the method returns a non-null measurement for every row it can
		// read.
		if (result == null) {
			result = new GenericMeasurement(sensorId, type, timestamp, value, properties);
		}

		return result;
	}

	@Override
	public Measurement getMeasurement(String sensorId, long timestamp) {
		log.finer("getMeasurement: " + sensorId + " at " + timestamp);

		Measurement m = null;

		synchronized (this) {
			try (Connection conn = getDatabase().getConnection();
					PreparedStatement pstm = conn.prepareStatement("SELECT * FROM measurements WHERE sensorid = ? and timestamp = ?");) {
				pstm.setString(1, sensorId);
				pstm.setTimestamp(2, new Timestamp(timestamp));
				try (ResultSet res = pstm.executeQuery();) {
					if (res.next()) {
						m = getMeasurement(res);
					}
				}
			} catch (SQLException e) {
				log.log(Level.SEVERE, "Unable to get measurement. ", e);
			}
		}
		return m;
	}

	@Override
	public List<Measurement> getMeasurements(String sensorId, Date from, Date to) {
		log.finer("getMeasurement: " + sensorId + " between " + from + " and " + to);

		List<Measurement> list = new LinkedList<>();

		synchronized (this) {
			try (Connection conn = getDatabase().getConnection();
					PreparedStatement pstm = conn.prepareStatement(
							"SELECT * FROM measurements WHERE sensorid = ? AND ? <= timestamp" + (to != null ? " AND timestamp <= ?" : "") + " ORDER BY timestamp");) {
				pstm.setString(1, sensorId);
				pstm.setTimestamp(2, new Timestamp(from.getTime()));
				if (to != null) {
					pstm.setTimestamp(3, new Timestamp(to.getTime()));
				}
				try (ResultSet res = pstm.executeQuery();) {
					while (res.next()) {
						Measurement m = getMeasurement(res);
						if (m != null) {
							list.add(m);
						}
					}
				}
			} catch (SQLException e) {
				e.printStackTrace();
				log.severe("Unable to get measurements: " + e.getMessage());
			}
		}

		return list;
	}

	@Override
	public Measurement getFirstMeasurementAfter(String sensorId, Date from) {
		return null;
	}

	@Override
	public Measurement getLastMeasurementBefore(String sensorId, Date to) {
		return null;
	}

	@Override
	public long getTimestampForNewestMeasurement() {
		log.finer("getTimestampForNewestMeasurement");

		// The method returns 0 when the table is empty or the query fails.
		long timestamp = 0;

		synchronized (this) {
			try (Connection conn = getDatabase().getConnection();
					PreparedStatement pstm = conn.prepareStatement("SELECT max(timestamp) AS timestamp FROM measurements");) {
				try (ResultSet res = pstm.executeQuery();) {
					if (res.next()) {
						// max() yields NULL when the table is empty
						Timestamp newest = res.getTimestamp("timestamp");
						if (newest != null) {
							timestamp = newest.getTime();
						}
					}
				}
			} catch (SQLException e) {
				log.log(Level.SEVERE, "Unable to get measurement. ", e);
			}
		}
		return timestamp;
	}

	@Override
	public Map<String, Long> getNewestMeasurementTimestampsForDevices() {
		log.finer("getObservationNumberForDevices");

		Map<String, Long> devices = new HashMap<>();

		synchronized (this) {
			// Newest measurement row per device
			String query = "SELECT m.* FROM measurements m INNER JOIN (SELECT deviceid, MAX(timestamp) AS MaxTimestamp FROM measurements GROUP BY deviceid) groupedm ON m.deviceid = groupedm.deviceid AND m.timestamp = groupedm.MaxTimestamp";
			try (Connection conn = getDatabase().getConnection();
					PreparedStatement pstm = conn.prepareStatement(query);
					ResultSet res = pstm.executeQuery();) {
				while (res.next()) {
					String deviceId = res.getString("deviceid");
					long timestamp = res.getTimestamp("timestamp").getTime();
					devices.put(deviceId, timestamp);
				}
			} catch (SQLException e) {
				log.log(Level.SEVERE, "Unable to get measurement. ", e);
			}
		}
		return devices;
	}

	/**
	 * This is the version 1 layout, without deviceid. The timestamp column type is written as the
	 * $TIMESTAMP$ token, not as a concrete SQL type.
	 */
	private final String[] tables = {
			"CREATE TABLE measurements(sensorid TEXT NOT NULL, timestamp $TIMESTAMP$ NOT NULL, value TEXT, type TEXT, properties TEXT, PRIMARY KEY (sensorid, timestamp) )" };

	@Override
	public String[] getTableCreationStatements() {
		return tables;
	}

	private static final String[] migrate_1To2 = {
			"ALTER TABLE measurements ADD COLUMN deviceid TEXT;",
			"create index deviceid_index ON measurements (deviceid);"
	};

	@Override
	public SortedMap<Integer, String[]> getMigrationStatements() {
		// Keys are schema versions in ascending order. Version 1 has no statements because table
		// creation produces it, and version 2 adds deviceid and its index.
		TreeMap<Integer, String[]> map = new TreeMap<>();
		map.put(1, new String[] {});
		map.put(2, migrate_1To2);
		return map;
	}

	@Override
	public String getResourceTypeId() {
		return "measurements";
	}

	@Override
	public Map<LocalDate, Long> getMeasurementCountByDate(String sensorId) {
		log.finer("getMeasurementCountByDate: " + sensorId);

		// A TreeMap keeps the dates in ascending order.
		Map<LocalDate, Long> map = new TreeMap<>();

		synchronized (this) {
			// SQLite groups the rows by local calendar day, reading timestamp/1000 as seconds
			// since the epoch, and returns the timestamp of one row from each group. Java then
			// derives the LocalDate again from that timestamp in the JVM's default zone. For
			// example, three rows on one day give that date with n = 3.
			try (Connection conn = getDatabase().getConnection();
					PreparedStatement pstm = conn.prepareStatement(
							"SELECT strftime('%Y-%m-%d', datetime(timestamp/1000, 'unixepoch', 'localtime')) as dato, timestamp, count(*) as n, sensorId FROM measurements WHERE sensorId = ? GROUP BY dato, sensorId");) {
				pstm.setString(1, sensorId);
				try (ResultSet res = pstm.executeQuery();) {
					while (res.next()) {
						long timestamp = res.getTimestamp("timestamp").getTime();
						long n = res.getLong("n");
						map.put(Instant.ofEpochMilli(timestamp).atZone(ZoneId.systemDefault()).toLocalDate(), n);
					}
				}
			} catch (SQLException e) {
				e.printStackTrace();
				log.severe("Unable to get measurements: " + e.getMessage());
			}
		}

		return map;
	}

}
