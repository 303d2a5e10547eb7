/*
 * A measurement that reports a nearby transmitter as a Proximity.
 */
package dk.jalrolix.sensing.measurement;

import dk.jalrolix.sensing.proximity.Proximity;

public interface ProximityMeasurement extends Measurement {

    Proximity getProximity();

}
