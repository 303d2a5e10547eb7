/*
 * Read-only contract for every measurement: its time, sensor, device, payload, type and
 * properties.
 */
package dk.jalrolix.sensing.measurement;

import java.util.Map;

public interface Measurement {
    long getTimeOfMeasurement();
    String getSensorId();
    String getDeviceId();
    Object getData();
    String getType();
    Map<String, String> getProperties();
}
