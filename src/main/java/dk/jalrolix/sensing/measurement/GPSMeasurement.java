/*
 * Holds one GNSS fix: a WGS84 position plus satellite counts, speed, heading,
 * dilution-of-precision values and error estimates, all fixed at construction. Each optional value
 * has an isXSet check. Integer counts use -1 to mean "not supplied" and every double uses NaN for
 * the same purpose, so callers should test a value before reading it.
 */
package dk.jalrolix.sensing.measurement;

import dk.jalrolix.track.position.WGS84Position;

public class GPSMeasurement extends GenericPositionMeasurement implements Measurement, PositionMeasurement {

    /**
     * This is passed to the superclass as the type, so getType returns it instead of the generic
     * position type.
     */
    private static final String TYPE_ID = "fullgps";
    /**
     * A value of -1 means the count was not supplied; see isSatellitesSet.
     */
    private final int satellites;
    private final int usedsatellites;
    /**
     * This and every double field below use NaN to mean "not supplied".
     */
    private final double speed;
    private final double heading;
    private final double hdop;
    private final double vdop;
    private final double horizontalerror;
    private final double verticalerror;
    private final double tdop;
    private final double headingerror;
    private final double speederror;

    public GPSMeasurement(String id, long timeOfMeasurement, WGS84Position position, int satellites, int usedsatellites, double speed,
            double heading, double hdop, double vdop, double horizontalerror, double verticalerror, double tdop,
            double headingerror, double speederror, Object rawData) {
        // The raw payload is kept by the generic base and is returned unchanged by getData.
        super(id, TYPE_ID, timeOfMeasurement, rawData, position);
        this.satellites = satellites;
        this.usedsatellites = usedsatellites;
        this.speed = speed;
        this.heading = heading;
        this.hdop = hdop;
        this.vdop = vdop;
        this.horizontalerror = horizontalerror;
        this.verticalerror = verticalerror;
        this.tdop = tdop;
        this.headingerror = headingerror;
        this.speederror = speederror;
    }

    public int getSatellites() {
        return satellites;
    }

    public boolean isSatellitesSet() {
        // Only exactly -1 counts as absent; any other negative value is reported as set.
        return satellites != -1;
    }

    public int getUsedSatellites() {
        return usedsatellites;
    }

    public boolean isUsedSatellitesSet() {
        return usedsatellites != -1;
    }

    public double getSpeed() {
        return speed;
    }

    public boolean isSpeedSet() {
        // Double.isNaN is required here. The comparison speed == Double.NaN is false even when
        // speed is NaN, so an equality test would report every value as set.
        return !Double.isNaN(speed);
    }

    public double getHeading() {
        return heading;
    }

    public boolean isHeadingSet() {
        return !Double.isNaN(heading);
    }

    public double getHdop() {
        return hdop;
    }

    public boolean isHdopSet() {
        return !Double.isNaN(hdop);
    }

    public double getVdop() {
        return vdop;
    }

    public boolean isVdopSet() {
        return !Double.isNaN(vdop);
    }

    public double getHorizontalerror() {
        return horizontalerror;
    }

    public boolean isHorizontalerrorSet() {
        return !Double.isNaN(horizontalerror);
    }

    public double getVerticalerror() {
        return verticalerror;
    }

    public boolean isVerticalerrorSet() {
        return !Double.isNaN(verticalerror);
    }

    public double getTdop() {
        return tdop;
    }

    public boolean isTdopSet() {
        return !Double.isNaN(tdop);
    }

    public double getHeadingerror() {
        return headingerror;
    }

    public boolean isHeadingerrorSet() {
        return !Double.isNaN(headingerror);
    }

    public double getSpeederror() {
        return speederror;
    }

    public boolean isSpeederrorSet() {
        return !Double.isNaN(speederror);
    }

}
