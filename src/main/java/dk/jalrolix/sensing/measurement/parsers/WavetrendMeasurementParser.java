/*
 * Accepts handler types that start with "wavetrend" and hands decoding entirely to
 * WavetrendMeasurement.decode, returning whatever that yields.
 */
package dk.jalrolix.sensing.measurement.parsers;

import dk.jalrolix.sensing.measurement.Measurement;
import dk.jalrolix.sensing.measurement.MeasurementHandler;
import dk.jalrolix.sensing.measurement.WavetrendMeasurement;

public class WavetrendMeasurementParser implements MeasurementHandler {

	public static final String TYPE_ID = "wavetrend";

	@Override
	public boolean matches(String type) {
		return type.startsWith("wavetrend");
	}

	@Override
	public Measurement decode(String sensorId, long timestamp, String data) {
		// Any null result or failure behaviour comes from WavetrendMeasurement.decode itself.
		WavetrendMeasurement m = WavetrendMeasurement.decode(sensorId, timestamp, data);
		return m;
	}
}
