/*
 * Decodes raw measurement strings by trying registered handlers in order, until one matches the
 * type and returns a non-null measurement. Failures inside a handler are logged and skipped
 * instead of thrown, and the result is null if nothing decodes.
 */
package dk.jalrolix.sensing.measurement;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MeasurementFactory {

    protected final Logger log = Logger.getLogger(getClass().getName());

    /**
     * The LinkedList keeps insertion order, which decides handler precedence.
     */
    private List<MeasurementHandler> handlers = new LinkedList<MeasurementHandler>();

    public void addMeasurementHandler(MeasurementHandler handler) {
        handlers.add(handler);
    }

    public Measurement decodeMeasurement(String sensorId, long timestamp, String type, String value, Map<String,String> properties) {
        // This overload logs a warning when nothing decodes.
        return decodeMeasurement(sensorId, timestamp, type, value, properties, false);
    }

    public Measurement decodeMeasurement(String sensorId, long timestamp, String type, String value, Map<String,String> properties, boolean ignoreNoHandlersError) {
        Measurement m = null;

        for (MeasurementHandler handler : handlers) {
            // A matching handler that throws or returns null does not end the search; the next
            // matching handler is tried.
            if(handler.matches(type)) {
                try {
                    m = handler.decode(sensorId, timestamp, value);
                } catch (Exception ex) {
                    log.log(Level.WARNING, "Could not parse measurement", ex);
                }
                if(m != null) {
                    break;
                }
            }
        }

        // This warns both when no handler matches and when every matching handler failed or
        // returned null.
        if (null == m && !ignoreNoHandlersError) {
            Logger.getLogger(MeasurementFactory.class.getName())
                    .log(Level.WARNING, "No handler for measurement type: " + type + "\t raw data : " + value);
        }

        return m;
    }
}
