/*
 * Adds a WGS84 position to the generic measurement. The short constructor tags it with the default
 * position type, while subclasses such as GPSMeasurement pass their own type.
 */
package dk.jalrolix.sensing.measurement;

import dk.jalrolix.track.position.WGS84Position;

public class GenericPositionMeasurement extends GenericMeasurement implements PositionMeasurement {

    /**
     * The type used when no type is given.
     */
    public static final String TYPE_ID = "position#wgs84";
    private final WGS84Position position;

    public GenericPositionMeasurement(String id, long timeOfMeasurement, Object rawData, WGS84Position position) {
        this(id, TYPE_ID, timeOfMeasurement, rawData, position);
    }

    public GenericPositionMeasurement(String id, String type, long timeOfMeasurement, Object rawData, WGS84Position position) {
        super(id, type, timeOfMeasurement, rawData);
        this.position = position;
    }

    @Override
    public WGS84Position getPosition() {
        return position;
    }

}
