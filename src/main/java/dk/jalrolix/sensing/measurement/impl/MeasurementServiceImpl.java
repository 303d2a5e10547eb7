/*
 * Implements the measurement service as a thin layer over a storage object given to activate,
 * which must run before any other call because every storage-backed method uses it. Most methods
 * pass their arguments straight to storage. The object form of addMeasurement stores
 * unconditionally and then tells the tracking listener, while the field form stores only when
 * nothing exists yet for that sensor id and timestamp.
 */
package dk.jalrolix.sensing.measurement.impl;

import dk.jalrolix.sensing.measurement.Measurement;
import dk.jalrolix.sensing.measurement.MeasurementFactory;
import dk.jalrolix.sensing.measurement.MeasurementService;
import dk.jalrolix.sensing.measurement.TrackingListener;
import dk.jalrolix.sensing.measurement.storage.MeasurementsStorageInterface;
import dk.au.perpos.core.events.Event;
import dk.au.perpos.core.events.EventHandler;
import dk.au.perpos.core.events.EventHandlerCollection;
import dk.au.perpos.core.events.ValueEventArgs;

import java.time.LocalDate;
import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Logger;

public class MeasurementServiceImpl implements MeasurementService{
    private final Logger log = Logger.getLogger(this.getClass().getName());
    private TrackingListener listener;

    private MeasurementsStorageInterface storage;

    /**
     * Handler collection that measurementUpdated() exposes as an event so callers can register
     * handlers.
     */
    protected final EventHandlerCollection<ValueEventArgs<Measurement>> measurementUpdated = new EventHandlerCollection<ValueEventArgs<Measurement>>();

    public MeasurementServiceImpl(){
	
    }
    
    public void activate(MeasurementsStorageInterface storage){
    	this.storage = storage;
    }
    
    @Override
    public Event<EventHandler<ValueEventArgs<Measurement>>> measurementUpdated() {
        return measurementUpdated;
    }
    
    @Override
	public void addMeasurement(Measurement measurement) {
        // Stores first, so a listener that queries storage sees the new measurement; the listener
        // is told only when one is set.
        storage.storeMeasurement(measurement);
    	if (listener != null) {
            listener.trackingUpdated(measurement.getSensorId(), measurement);
        }
    }

    @Override
	public Collection<Measurement> getMeasurements(final String sensorId, final Date from, final Date to) {
    	return storage.getMeasurements(sensorId, from, to);
    }
    
    @Override
	public Measurement getFirstMeasurementAfter(final String sensorId, final Date from) {
    	return storage.getFirstMeasurementAfter(sensorId, from);
    }
    
    @Override
	public Measurement getLastMeasurementBefore(String sensorId, final Date to) {
    	return storage.getLastMeasurementBefore(sensorId, to);
    }

    
    @Override
	public long getTimestampForNewestMeasurement() {
    	return storage.getTimestampForNewestMeasurement();
    }
    
    
    @Override
	public String getType(final String sensorId) {
        // Returns the text between the first and second '#', or "?" when the id has no '#'; for
        // example "s1#ble" gives "ble" and "a#b#c" gives "b".
        String type = "?";
        if (sensorId.contains("#")){
        	type = sensorId.split("#")[1];
        }
        return type;
    }

    @Override
    public void addMeasurementFactory(final MeasurementFactory factory) {
    	storage.addMeasurementFactory(factory);
    }

	@Override
	public void addMeasurement(String sensorId, long timestamp, String deviceId, String sensortype, String measurement, Map<String, String> properties) {
		// Deduplicates on sensor id plus timestamp: an existing entry is never overwritten, so a
		// repeat is dropped.
		Measurement m = storage.getMeasurement(sensorId, timestamp);
		if(m == null){
			storage.storeMeasurement(sensorId, timestamp, deviceId, sensortype, measurement, properties);
		}else{
			// A repeat is logged only when type, data or properties differ, with Objects.equals
			// treating two nulls as equal; deviceId is not compared.
			if(!Objects.equals(sensortype, m.getType()) || !Objects.equals(measurement, m.getData())|| !Objects.equals(properties, m.getProperties())){
		    	log.warning("Measurements with same sensorid=" + sensorId + " and timestamp=" + timestamp + " observed.");
		    }
		}
	}

	@Override
	public Map<LocalDate, Long> getMeasurementCountByDate(String sensorId) {
		return storage.getMeasurementCountByDate(sensorId);
	}
	
	@Override
	public Map<String, Long> getNewestMeasurementTimestampsForDevices() {
		return storage.getNewestMeasurementTimestampsForDevices();
	}
}
