/*
 * Strategy for one measurement format: matches says whether it handles a type, and decode builds
 * the measurement from the encoded text.
 */
package dk.jalrolix.sensing.measurement;

public interface MeasurementHandler {

    boolean matches(String type);

    Measurement decode(String sensorId, long timestamp, String encoding);
}
