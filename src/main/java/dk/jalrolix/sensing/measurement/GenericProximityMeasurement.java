/*
 * Measurement of a nearby transmitter, made of an address and a received signal strength.
 * getProximity exposes these as an id and a distance indicator.
 */
package dk.jalrolix.sensing.measurement;

import dk.jalrolix.sensing.proximity.Proximity;

public class GenericProximityMeasurement extends GenericMeasurement implements ProximityMeasurement {

    private final int rssi;
    private final String address;

    public GenericProximityMeasurement(String id, String type, String address, long timeOfMeasurement, int rssi, String rawData) {
        super(id, type, timeOfMeasurement, rawData);
        this.address = address;
        this.rssi = rssi;
    }

    public int getRssi() {
        return rssi;
    }

    public String getAddress() {
        return address;
    }

    @Override
    public String toString() {
        // Unlike the base toString, this shows only the address and RSSI.
        return address+"\t"+rssi;
    }

    @Override
    public Proximity getProximity() {
        // Builds a new view on each call. The id is the address and the indicator is the raw RSSI
        // value, not a distance.
        return new Proximity() {

            @Override
            public String getProximityId() {
                return address;
            }

            @Override
            public double getDistanceIndicator() {
                return rssi;
            }
        };
    }

}
