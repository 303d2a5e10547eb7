/*
 * A measurement that also carries a WGS84 position.
 */
package dk.jalrolix.sensing.measurement;

import dk.jalrolix.track.position.WGS84Position;

public interface PositionMeasurement extends Measurement {

    WGS84Position getPosition();

}
