/*
 * Decodes iBeacon sensor readings from JSON text into IBeaconMeasurement objects for handler types
 * whose name starts with "ibeacon".
 */
package dk.jalrolix.sensing.measurement.parsers;

import dk.jalrolix.sensing.measurement.IBeaconMeasurement;
import dk.jalrolix.sensing.measurement.Measurement;
import dk.jalrolix.sensing.measurement.MeasurementHandler;
import dk.au.perpos.core.json.JSONTypeWrapper;

import org.json.JSONException;
import org.json.JSONObject;

public class IBeaconMeasurementParser implements MeasurementHandler {
	@Override
	public boolean matches(String type) {
		return type.startsWith("ibeacon");
	}

	@Override
	public Measurement decode(String sensorId, long timestamp, String data) {
		IBeaconMeasurement m = null;
		try {
			// The parsed object is passed through JSONTypeWrapper.unfold with the "sensor#ibeacon"
			// tag, and the fields are read from the object it returns.
			JSONObject rawData = JSONTypeWrapper.unfold(new JSONObject(data), "sensor#ibeacon");
			String address = rawData.getString("address");
			// getInt throws JSONException if "rssi" is missing or not numeric, so the measurement
			// is never built and decode returns null after printing the stack trace.
			int rssi = rawData.getInt("rssi");
			// The original JSON text is kept alongside the extracted fields.
			m = new IBeaconMeasurement(sensorId, address, timestamp, rssi, data);
		} catch (JSONException e) {
			// TODO Make a proper logger
			e.printStackTrace();
		}
		return m;
	}
}
