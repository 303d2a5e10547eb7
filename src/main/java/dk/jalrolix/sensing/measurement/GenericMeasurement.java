/*
 * Stores a sensor id, type, time, raw payload and a string property map given at construction, and
 * hands them back unchanged. It is the base for the position and proximity measurements.
 */
package dk.jalrolix.sensing.measurement;

import java.util.Map;
import java.util.TreeMap;

public class GenericMeasurement implements Measurement {
	private final String id;
	private final long timeOfMeasurement;
	private final Object rawData;
    private String type;
    private Map<String,String> properties;

    public GenericMeasurement(String id, String type, long timeOfMeasurement, Object rawData) {
        // Starts with an empty TreeMap, so properties are not null on this path and iterate in key
        // order.
        this(id, type, timeOfMeasurement, rawData, new TreeMap<String,String>());
    }

	public GenericMeasurement(String id, String type, long timeOfMeasurement, Object rawData, Map<String,String> properties) {
		this.id = id;
		this.type = type;
		this.timeOfMeasurement = timeOfMeasurement;
		this.rawData = rawData;
        // The map is stored by reference, so later changes made by the caller show through
        // getProperties.
        this.properties = properties;
	}

	@Override
	public long getTimeOfMeasurement() {
		return timeOfMeasurement;
	}

	@Override
	public Object getData() {
		return rawData;
	}

	@Override
	public String getSensorId() {
		return id;
	}

    @Override
    public String getType() {
        return type;
    }

	@Override
	public String toString() {
		// Leaves out the type and properties, giving only the id, time and raw data separated by
		// tabs.
		return id+"\t"+timeOfMeasurement+"\t"+rawData;
	}

    @Override
    public Map<String, String> getProperties() {
        return properties;
    }

    @Override
    public String getDeviceId() {
        // No device id is kept here, so this is always null.
        return null;
    }
}
