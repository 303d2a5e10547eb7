/*
 * A proximity measurement of type "ble" carrying a device address and signal strength, with no
 * behaviour of its own.
 */
package dk.jalrolix.sensing.measurement.iot;

import dk.jalrolix.sensing.measurement.GenericProximityMeasurement;

public class BLEMeasurement extends GenericProximityMeasurement {
    
	public static final String TYPE_ID = "ble";

	public BLEMeasurement(String id, String address, long timeOfMeasurement, int rssi, String rawData) {
		super(id, TYPE_ID, address, timeOfMeasurement, rssi, rawData);
	}	
	
}
