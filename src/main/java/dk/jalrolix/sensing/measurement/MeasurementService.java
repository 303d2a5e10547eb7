package dk.jalrolix.sensing.measurement;

import dk.au.perpos.core.events.Event;
import dk.au.perpos.core.events.EventHandler;
import dk.au.perpos.core.events.ValueEventArgs;

import java.time.LocalDate;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

/**
 * Stores measurements per sensor and answers time-range queries over them.
 */
public interface MeasurementService {

    public static final String MEASUREMENT_MODULE_ID = "dk.jalrolix.dispatch.measurement";

    public Event<EventHandler<ValueEventArgs<Measurement>>> measurementUpdated();

    public void addMeasurement(Measurement measurement);

    /**
     * Takes a measurement in its encoded string form, with its type, device id and properties.
     */
    public void addMeasurement(String sensorId, long timestamp, String deviceId, String type, String measurement, Map<String,String> properties);
    public Collection<Measurement> getMeasurements(String sensor, Date from, Date to);

    /**
     * Returns the nearest measurement for the sensor on the given side of the timestamp.
     */
    public Measurement getFirstMeasurementAfter(String sensor, Date timestamp);
    public Measurement getLastMeasurementBefore(String sensor, Date timestamp);

    public String getType(String sensor);

    /**
     * Factories added here supply the decoders for encoded measurements.
     */
    public void addMeasurementFactory(MeasurementFactory factory);

    /**
     * @param sensorId the sensor to count measurements for
     * @return A map that maps date to number of measurements for a given date
     */
    public Map<LocalDate, Long> getMeasurementCountByDate(String sensorId);

    /**
     * Get the timestamp for the newest measurement across all devices
     */
    long getTimestampForNewestMeasurement();

    /**
     * Get the time of the newest measurement for each device in the database
     * @return map with device id as key and timestamp as value
     */
    Map<String, Long> getNewestMeasurementTimestampsForDevices();

}
