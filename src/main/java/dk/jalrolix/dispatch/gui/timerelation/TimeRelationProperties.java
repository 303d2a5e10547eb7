package dk.jalrolix.dispatch.gui.timerelation;

import dk.jalrolix.dispatch.gui.utils.ServiceManager;

/**
 * Reads configurable time-relation thresholds from the GUI properties.
 */
public final class TimeRelationProperties {
    private TimeRelationProperties() {
    }

    /**
     * Property key for the co-start/co-end tolerance in minutes.
     */
    public static final String PROPERTY_COSTART_COEND_TOLERANCE_MINUTES =
            "TimeRelation_coStartCoEndToleranceMinutes";

    /**
     * Default co-start/co-end tolerance in minutes.
     */
    public static final String DEFAULT_COSTART_COEND_TOLERANCE_MINUTES = "3";

    /**
     * Returns the co-start/co-end tolerance in minutes, falling back to
     * {@link #DEFAULT_COSTART_COEND_TOLERANCE_MINUTES} when the property is absent or not a number.
     */
    public static int getCoStartCoEndToleranceMinutes(ServiceManager serviceManager) {
        // Passing the default means an absent property already yields "3".
        String value = serviceManager.getGuiProperty(
                PROPERTY_COSTART_COEND_TOLERANCE_MINUTES,
                DEFAULT_COSTART_COEND_TOLERANCE_MINUTES);
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException ignored) {
            // The default is a valid integer literal, so this parse cannot fail.
            return Integer.parseInt(DEFAULT_COSTART_COEND_TOLERANCE_MINUTES);
        }
    }
}
