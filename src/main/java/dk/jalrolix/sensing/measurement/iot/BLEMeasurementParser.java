/*
 * Decodes JSON with macAddress and rssi fields into BLEMeasurement objects for types starting with
 * "ble", returning null on any JSON error.
 */
package dk.jalrolix.sensing.measurement.iot;

import dk.jalrolix.sensing.measurement.Measurement;
import dk.jalrolix.sensing.measurement.MeasurementHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class BLEMeasurementParser 
	implements MeasurementHandler{

	@Override
	public boolean matches(String type) {
		return type.startsWith(BLEMeasurement.TYPE_ID);
	}

	@Override
	public Measurement decode(String sensorId, long timestamp, String data) {
		BLEMeasurement m = null;
		try {
			JSONObject rawData = new JSONObject(data);
            String address = rawData.getString("macAddress");
            int rssi = rawData.getInt("rssi");
            // The timestamp comes from the caller, not the JSON, and the raw text is kept as data.
            m = new BLEMeasurement(sensorId, address, timestamp, rssi, data);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return m;
	}


}
