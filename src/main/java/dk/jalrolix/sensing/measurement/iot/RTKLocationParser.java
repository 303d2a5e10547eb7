/*
 * Parses RTK JSON with timestamp, lat, lng, alt and fixMode fields into RTKLocationMeasurement
 * objects for types starting with "rtk". All five fields are required, and a missing or malformed
 * one makes parse print the error and return null.
 */
package dk.jalrolix.sensing.measurement.iot;

import dk.jalrolix.sensing.measurement.Measurement;
import dk.jalrolix.sensing.measurement.MeasurementHandler;
import dk.jalrolix.track.position.WGS84Position;

import org.json.JSONException;
import org.json.JSONObject;

public class RTKLocationParser 
	implements MeasurementHandler {

	public static RTKLocationMeasurement parse(String sensorId, String value) {
		try {
			JSONObject valueObject = new JSONObject(value);
			// The time comes from the JSON, so the timestamp given to decode is ignored.
			long timestamp = valueObject.getLong("timestamp");
			WGS84Position wgs84Position = new WGS84Position(valueObject.getDouble("lat"),
					valueObject.getDouble("lng"), valueObject.getDouble("alt"));
			int fixMode = valueObject.getInt("fixMode");

			RTKLocationMeasurement m = new RTKLocationMeasurement(sensorId, timestamp, value, wgs84Position, fixMode);
			return m;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public boolean matches(String type) {
		return type.startsWith(RTKLocationMeasurement.TYPE_ID);
	}

	@Override
	public Measurement decode(String sensorId, long timestamp, String data) {
		return parse(sensorId, data);
	}
}
