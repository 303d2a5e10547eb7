/*
 * Declares one method that takes an index string and returns a string.
 */
package dk.jalrolix.sensing.measurement.iot;

public interface MeasurementSynchronizer {
	String load(String index);
}
