package dk.jalrolix.track.position;

import org.geotools.referencing.crs.DefaultGeographicCRS;

/**
 * Represents a position in the WGS84 spheroid-system.
 */
public class WGS84Position extends PositionBase {

    private final double longitude;

    private final double latitude;

    private final double altitude_over_WGS84Ellipsoid;

    private final double geoid_height;
    boolean has_measured_geoid_height;

    /**
     * Hard-coded height of GEOID (over WGS84 ellipsoid) around Aarhus, used to
     * transform altitude-over-geoid to altitude-over-ellipsoid when no measured
     * geoid height is known.
     */
    public static final double GEOID_HEIGHT_AROUND_AARHUS = 42.7;

    public enum AltitudeReference {
        /**
         * Altitude is measured over the geoid.
         */
        ENCODES_ALTITUDE_OVER_GEOID,

        /**
         * Altitude is measured over the ellipsoid model of the earth.
         */
        ENCODES_ALTITUDE_OVER_WGS84ELLIPSOID,

        /**
         * Altitude is measured over local ground; the altitude over the
         * ellipsoid is therefore unknown.
         */
        ENCODES_ALTITUDE_OVER_LOCAL_GROUND
    };

    /**
     * Altitude reference used for altitudes encoded in KML.
     */
    public static final AltitudeReference ALTITUDE_REFERENCE_AS_IN_KML = AltitudeReference.ENCODES_ALTITUDE_OVER_GEOID;

    /**
     * Constructs WGS84 position with the altitude measured over the geoid,
     * using the hard-coded geoid height (see GEOID_HEIGHT_AROUND_AARHUS).
     * 
     * @param latitude
     * @param longitude
     * @param altitude
     */
    public WGS84Position(double latitude, double longitude, double altitude) {
        // The altitude is read as over the geoid and raised by GEOID_HEIGHT_AROUND_AARHUS.
        this(latitude, longitude, altitude, ALTITUDE_REFERENCE_AS_IN_KML);
    }

    /**
     * Constructs WGS84 position with known geoid height
     * 
     * @param latitude
     * @param longitude
     * @param altitude
     * @param altitude_reference
     *            If ENCODES_ALTITUDE_OVER_GEOID then altitude_over_WGS84_ellipsoid
     *            is calculated by adding specified geoid height (if NaN add a
     *            hardcoded geoid height specific for the Aarhus area, see
     *            GEOID_HEIGHT_AROUND_AARHUS). If
     *            ENCODES_ALTITUDE_OVER_WGS84_ELLIPSOID is specified then
     *            altitude_over_WGS84_ellipsoid is the given altitude. If
     *            ENCODES_ALTITUDE_OVER_LOCAL_GROUND is specified then
     *            altitude_over_WGS84_ellipsoid is set to NaN (I.e. unknown) as
     *            there is no base elevation reference.
     * @param geoid_height
     *            known geoid height at this position or Double.NaN
     */
    public WGS84Position(double latitude, double longitude, double altitude,
            AltitudeReference altitude_reference, double geoid_height) {
        this.longitude = longitude;
        this.latitude = latitude;

        // NaN means no measured geoid height. The Aarhus constant is stored instead, and the flag
        // records that it was not measured.
        if (Double.isNaN(geoid_height)) {
            has_measured_geoid_height = false;
            this.geoid_height = GEOID_HEIGHT_AROUND_AARHUS;
        } else {
            this.geoid_height = geoid_height;
            has_measured_geoid_height = true;
        }

        // A null reference throws NullPointerException here. Example: 10 m over the geoid with no
        // measured height stores 52.7 m over the ellipsoid.
        switch (altitude_reference) {
        case ENCODES_ALTITUDE_OVER_GEOID:
            // Use the measured geoid height if known, else the hard-coded
            // approximate reference
            this.altitude_over_WGS84Ellipsoid = altitude + this.geoid_height;
            break;
        case ENCODES_ALTITUDE_OVER_WGS84ELLIPSOID:
            this.altitude_over_WGS84Ellipsoid = altitude;
            break;
        // This NaN carries into distance3D, distance2DPerECEF and the ECEF coordinates.
        case ENCODES_ALTITUDE_OVER_LOCAL_GROUND:
            // valid elevation is unknown without a local elevation reference
            this.altitude_over_WGS84Ellipsoid = Double.NaN;
            break;
        default:
            this.altitude_over_WGS84Ellipsoid = Double.NaN;
            break;
        }

    }
    /**
     * Delegates with a NaN geoid height, so the Aarhus constant applies to geoid-referenced
     * altitudes.
     */
    public WGS84Position(double latitude, double longitude, double altitude,
    		AltitudeReference references) {
    	this(latitude, longitude, altitude, references, Double.NaN); 
    }

    public double getLongitude() {
        return longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    /**
     * @return the altitude measured above geoid.
     */
    public double getAltitudeOverGeoid() {
        // Both branches subtract the same value, because geoid_height already holds the Aarhus
        // constant when none was measured. This undoes the addition made in the constructor.
        if (has_measured_geoid_height) {
            return altitude_over_WGS84Ellipsoid - this.geoid_height;
        } else {
            return altitude_over_WGS84Ellipsoid - GEOID_HEIGHT_AROUND_AARHUS;
        }

    }

    public double getAltitudeOverWGS84Ellipsoid() {
        return altitude_over_WGS84Ellipsoid;
    }
    
    /**
	 * @return true if geoid_height is a known value (else it is a
	 *         constant-valued based on location in Aarhus)
	 */
    public boolean isGeoidHeightKnown() {
	    return has_measured_geoid_height;
    }

    /**
     * @return the constant-valued based on location in Aarhus or the known
     *         measured geoid height
     */
    public double getHeightOfGeoid() {
        return geoid_height;
    }

    public double distance2D(final WGS84Position toPosition) {
        double[] from = new double[] { this.getLongitude(), this.getLatitude() };
        double[] to = new double[] { toPosition.getLongitude(),
                toPosition.getLatitude() };

        // GeoTools' DefaultGeographicCRS.WGS84 takes longitude first, then latitude, unlike
        // getPosition and the constructors.
        return DefaultGeographicCRS.WGS84.distance(from, to).doubleValue();
    }

    /**
     * Split 2D distance into latitude and longitude components
     */
    public double[] distance2DSplit(final WGS84Position toPosition) {
        // calculate distance for longitude
        double midLatitude = (this.getLatitude() + toPosition.getLatitude()) / 2;
        double[] from = new double[] { this.getLongitude(), midLatitude };
        // Longitude spacing is measured along the parallel at the points' mean latitude.
        double[] to = new double[] { toPosition.getLongitude(), midLatitude };
        double longitudeDistance = DefaultGeographicCRS.WGS84.distance(from, to)
                .doubleValue();

        // calculate distance for latitude
        from = new double[] { 0, this.getLatitude() };
        to = new double[] { 0, toPosition.getLatitude() };
        double latitudeDistance = DefaultGeographicCRS.WGS84.distance(from, to)
                .doubleValue();

        // Order is latitude then longitude, the reverse of distance3DSplit.
        return new double[] { latitudeDistance, longitudeDistance };
    }

    public double distance3D(final WGS84Position toPosition) {
        double[] our_xyz = this.getECEFxyz();
        double[] to_xyz = toPosition.getECEFxyz();

        // Straight-line chord through ECEF space, including the altitude difference; NaN if either
        // altitude is unknown.
        return Math.sqrt((our_xyz[0] - to_xyz[0]) * (our_xyz[0] - to_xyz[0])
                + (our_xyz[1] - to_xyz[1]) * (our_xyz[1] - to_xyz[1])
                + (our_xyz[2] - to_xyz[2]) * (our_xyz[2] - to_xyz[2]));
    }

    /**
     * Both points use this position's ellipsoid height, so the other point's altitude is ignored
     * and the result is the chord at our height.
     */
    public double distance2DPerECEF(final WGS84Position toPosition) {
        // Get the position of ourself within a three-dimensional cartesian
        // space.
        double[] our_xyz = this.getECEFxyz();

        // Get another position at our current height, but at the horizontal
        // position of the other point, and get the position of that point
        // within a three-dimensional cartesian space.
        WGS84Position to2DPosition = new WGS84Position(
                toPosition.getLatitude(), toPosition.getLongitude(),
                this.getAltitudeOverWGS84Ellipsoid(),
                AltitudeReference.ENCODES_ALTITUDE_OVER_WGS84ELLIPSOID);
        double[] to_xyz = to2DPosition.getECEFxyz();

        // calculate Euclidean distance
        return Math.sqrt((our_xyz[0] - to_xyz[0]) * (our_xyz[0] - to_xyz[0])
                + (our_xyz[1] - to_xyz[1]) * (our_xyz[1] - to_xyz[1])
                + (our_xyz[2] - to_xyz[2]) * (our_xyz[2] - to_xyz[2]));
    }

    /**
     * Split 3D distance into longitude, latitude and altitude components
     */
    public double[] distance3DSplit(final WGS84Position toPosition) {
        // calculate distance for longitude
        double midLatitude = (this.getLatitude() + toPosition.getLatitude()) / 2;
        double[] from = new double[] { this.getLongitude(), midLatitude };
        double[] to = new double[] { toPosition.getLongitude(), midLatitude };
        double longitudeDistance = DefaultGeographicCRS.WGS84.distance(from, to)
                .doubleValue();

        // calculate distance for latitude
        from = new double[] { 0, this.getLatitude() };
        to = new double[] { 0, toPosition.getLatitude() };
        double latitudeDistance = DefaultGeographicCRS.WGS84.distance(from, to)
                .doubleValue();

        // calculate distance for altitude
        double altitudeDistance = Math.abs(this.getAltitudeOverWGS84Ellipsoid()
                - toPosition.getAltitudeOverWGS84Ellipsoid());

        // Order is longitude, latitude, altitude, unlike distance2DSplit.
        return new double[] { longitudeDistance, latitudeDistance,
                altitudeDistance };
    }

    /*
     * (non-Javadoc)
     * 
     * @see dk.jalrolix.track.position.Position#getCRS()
     */
    @Override
    public String getCRS() {
        return CRSConstants.WGS84;
    }

	/**
	 * Convert coordinate system
	 * 
	 * @return Earth Centered Earth Fixed coordinate system
	 */
    private double[] getECEFxyz() {
		// convert to radians
		double latitude_radians = (this.latitude / 180) * Math.PI;
		double longitude_radians = (this.longitude / 180) * Math.PI;

		// Datum Parameters for WGS84, defined here in meters
		double semi_major_a_km_wgs84 = 6.378137E6;
		double semi_minor_b_wgs84 = 6.356752314E6;

		// Flattening f = (a - b) / a, about 0.0033528 or 1/298.257.
		double flattening = (semi_major_a_km_wgs84 - semi_minor_b_wgs84)
				/ semi_major_a_km_wgs84;
		// First eccentricity squared, e² = 2f - f², about 0.00669438.
		double eccentricity2 = 2 * flattening - flattening * flattening;

		// Geodetic to ECEF, with N from radius_curvature and h over the ellipsoid. Example:
		// latitude 0, longitude 0, h 0 gives (6378137, 0, 0).
		double x = (radius_curvature(latitude_radians, semi_major_a_km_wgs84,
				eccentricity2) + getAltitudeOverWGS84Ellipsoid())
				* Math.cos(latitude_radians) * Math.cos(longitude_radians);

		double y = (radius_curvature(latitude_radians, semi_major_a_km_wgs84,
				eccentricity2) + getAltitudeOverWGS84Ellipsoid())
				* Math.cos(latitude_radians) * Math.sin(longitude_radians);

		// z uses N(1 - e²) instead of N because the ellipsoid is flattened at the poles. At
		// latitude 90 and h 0 this gives the semi-minor axis, 6356752.3 m.
		double z = (radius_curvature(latitude_radians, semi_major_a_km_wgs84,
				eccentricity2) * (1 - eccentricity2) + getAltitudeOverWGS84Ellipsoid())
				* Math.sin(latitude_radians);
		
		return new double[]{x,y,z};
	}

    @Override
    public double[] getPosition() {
        // Order is latitude, longitude, altitude over the ellipsoid; equals and toString see these
        // values.
        return new double[] { latitude, longitude, altitude_over_WGS84Ellipsoid };
    }

	/**
	 * Radius of curvature of the ellipsoid at latitude phi.
	 */
	private static double radius_curvature(double phi, double a, double ecc2) {
        // N = a / sqrt(1 - e² sin²φ). It equals a at the equator and is about 6399593.6 m at the
        // poles.
        double den = 1.0 - ecc2 * Math.sin(phi) * Math.sin(phi);
		return a / Math.sqrt(den);
	}
}
