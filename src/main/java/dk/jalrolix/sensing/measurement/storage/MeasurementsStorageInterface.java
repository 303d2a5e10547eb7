/*
 * Defines how measurements are stored by sensor, timestamp, device and type with properties, and
 * read back by exact time or time range, as daily counts, or as newest timestamps. Registered
 * factories control how stored rows become Measurement objects.
 */
package dk.jalrolix.sensing.measurement.storage;

import dk.jalrolix.sensing.measurement.Measurement;
import dk.jalrolix.sensing.measurement.MeasurementFactory;

import java.time.LocalDate;
import java.util.Date;
import java.util.List;
import java.util.Map;

public interface MeasurementsStorageInterface {

	public abstract void storeMeasurement(Measurement m);

	public abstract void storeMeasurement(String sensorId, long timestamp, String deviceId, String sensortype,
			String measurement, Map<String, String> properties);

	/**
	 * The database implementation returns null when no row has exactly this sensor id and
	 * timestamp, or when the query fails.
	 */
	public abstract Measurement getMeasurement(String sensorId, long timestamp);

	/**
	 * The database implementation includes both bounds (a null to leaves the end open) and returns
	 * results in timestamp order.
	 */
	public abstract List<Measurement> getMeasurements(String sensorId, Date from, Date to);

	public abstract Measurement getFirstMeasurementAfter(String sensorId, Date from);

	public abstract Measurement getLastMeasurementBefore(String sensorId, Date to);

	public abstract void addMeasurementFactory(MeasurementFactory measurementFactory);

	public abstract Map<LocalDate, Long> getMeasurementCountByDate(String sensorId);
	
	public abstract long getTimestampForNewestMeasurement();

	/**
	 * Maps each device id to the time of its newest measurement, in milliseconds since the epoch.
	 */
	public abstract Map<String, Long> getNewestMeasurementTimestampsForDevices();
}
