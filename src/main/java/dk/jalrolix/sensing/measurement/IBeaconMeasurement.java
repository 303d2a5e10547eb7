/*
 * Proximity measurement fixed to the ibeacon type; everything else comes from
 * GenericProximityMeasurement.
 */
package dk.jalrolix.sensing.measurement;

public class IBeaconMeasurement extends GenericProximityMeasurement {

    public static final String TYPE_ID = "ibeacon";

    public IBeaconMeasurement(String id, String address, long timeOfMeasurement, int rssi, String rawData) {
        super(id, TYPE_ID, address, timeOfMeasurement, rssi, rawData);
    }

}
