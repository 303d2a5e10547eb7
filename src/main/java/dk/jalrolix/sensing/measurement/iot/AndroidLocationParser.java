/*
 * Turns JSON location reports into AndroidLocationMeasurement objects for any type starting with
 * "position". Latitude, longitude, optional accuracy and the detectedActivities list are read from
 * the JSON. Any error is printed and yields null.
 */
package dk.jalrolix.sensing.measurement.iot;

import dk.jalrolix.sensing.measurement.Measurement;
import dk.jalrolix.sensing.measurement.MeasurementHandler;
import dk.jalrolix.sensing.measurement.TransportationMode;
import dk.jalrolix.sensing.measurement.TransportationModeMeasurement;
import dk.jalrolix.track.position.WGS84Position;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AndroidLocationParser 
	implements MeasurementHandler {

	public static AndroidLocationMeasurement parse(String sensorId, String value) {
		try {
			JSONObject valueObject = new JSONObject(value);
			// The time comes from the JSON field observedTimestamp; the timestamp passed to decode
			// is ignored.
			long timestamp = valueObject.getLong("observedTimestamp");
			// Altitude is fixed at 0.0 because none is read.
			WGS84Position wgs84Position = new WGS84Position(valueObject.getDouble("latitude"),
					valueObject.getDouble("longitude"), 0.0);
			// A missing accuracy becomes 0.
			double accuracy = valueObject.has("accuracy") ? valueObject.getDouble("accuracy") : 0;

			List<TransportationModeMeasurement.TransportationModeDetection> detections = parseTransportationModeDetection(valueObject);

			AndroidLocationMeasurement m = new AndroidLocationMeasurement(sensorId, timestamp, value, wgs84Position,
					accuracy, detections);
			return m;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	private static List<TransportationModeMeasurement.TransportationModeDetection> parseTransportationModeDetection(JSONObject valueObject) {
		List<TransportationModeMeasurement.TransportationModeDetection> detections = new LinkedList<>();
		// A missing field gives an empty list, never null.
		if(valueObject.has("detectedActivities")) {
			try {
				// The field must hold the array as JSON text, since it is read with getString and
				// then parsed again.
				JSONArray array = new JSONArray(valueObject.getString("detectedActivities"));
				for (int i = 0; i < array.length(); i++) {
				    JSONObject json = array.getJSONObject(i);
				    TransportationMode mode = TransportationMode.getMode(json.getString("activity"));
				    // Activities for which TransportationMode.getMode returns null are skipped; a
				    // JSON error part way through keeps the detections already added.
				    if(mode != null) {
				    	detections.add(new TransportationModeMeasurement.TransportationModeDetection(mode, json.getInt("confidence")));
				    }
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return detections;
	}

	@Override
	public boolean matches(String type) {
		return type.startsWith("position");
	}

	@Override
	public Measurement decode(String sensorId, long timestamp, String data) {
		return parse(sensorId, data);
	}
	
}
