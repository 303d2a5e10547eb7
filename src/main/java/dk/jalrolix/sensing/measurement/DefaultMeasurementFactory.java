/*
 * Preloads a MeasurementFactory with six parsers covering beacon, tag, simple position, BLE,
 * Android location and RTK location data, so callers can decode those types without registering
 * any handlers themselves.
 */
package dk.jalrolix.sensing.measurement;

import dk.jalrolix.sensing.measurement.impl.SimplePositionMeasurementParser;
import dk.jalrolix.sensing.measurement.iot.AndroidLocationParser;
import dk.jalrolix.sensing.measurement.iot.BLEMeasurementParser;
import dk.jalrolix.sensing.measurement.iot.RTKLocationParser;
import dk.jalrolix.sensing.measurement.parsers.IBeaconMeasurementParser;
import dk.jalrolix.sensing.measurement.parsers.WavetrendMeasurementParser;

public class DefaultMeasurementFactory extends MeasurementFactory {

    public DefaultMeasurementFactory() {
        // Registration order matters, because decodeMeasurement tries handlers in this order and
        // keeps the first non-null result.
        addMeasurementHandler(new IBeaconMeasurementParser());
        addMeasurementHandler(new WavetrendMeasurementParser());
        addMeasurementHandler(new SimplePositionMeasurementParser());
        addMeasurementHandler(new BLEMeasurementParser());
        addMeasurementHandler(new AndroidLocationParser());
        addMeasurementHandler(new RTKLocationParser());
    }

}
