package dk.jalrolix.sensing.measurement;

/**
 * Provide a measure of the accuracy of a given measurement.
 * For example, to assess the quality of the measurement.
 */
public interface AccuracyMeasurement {
    /**
     * Get the accuracy of the measurement.
     * The definition of accuracy depends on the type of measurement.
     *
     * @return The accuracy expressed as a double
     */
    double getAccuracy();
}
