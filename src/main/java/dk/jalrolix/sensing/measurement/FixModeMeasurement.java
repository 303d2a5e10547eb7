package dk.jalrolix.sensing.measurement;

import dk.jalrolix.sensing.measurement.iot.RTKFixMode;

/**
 * Measurement must provide that it is possible to assess its location mode,
 * whether the GNSS is in a Fix mode or not
 */
public interface FixModeMeasurement {

    /**
     * Gets the current type of fix (related to GPS)
     * @return The RTK Fix mode
     */
    RTKFixMode getFixMode();

}
