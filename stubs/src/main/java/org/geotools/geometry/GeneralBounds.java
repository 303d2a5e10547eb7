/*
 * Stand-in for GeoTools (org.geotools), which Maven Central does not serve. Not the real GeoTools:
 * only the members this project calls, handing the work on to proj4j (EPSG transforms),
 * GeographicLib (ellipsoid distances) and JTS (GeoJSON geometries).
 */
package org.geotools.geometry;

import org.geotools.api.geometry.Position;

/** An envelope given by its lower and upper corners. */
public class GeneralBounds {

    private final double[] lower;
    private final double[] upper;

    public GeneralBounds(double[] minDP, double[] maxDP) {
        if (minDP.length != maxDP.length) {
            throw new IllegalArgumentException("Mismatched dimension: " + minDP.length + " and " + maxDP.length);
        }
        this.lower = minDP.clone();
        this.upper = maxDP.clone();
    }

    /**
     * Returns a copy of the array, whereas GeoTools returns the corner as a position object.
     */
    public double[] getLowerCorner() {
        return lower.clone();
    }

    public double[] getUpperCorner() {
        return upper.clone();
    }

    /** The centre of the envelope. */
    public Position getMedian() {
        double[] median = new double[lower.length];
        for (int i = 0; i < median.length; i++) {
            median[i] = 0.5 * (lower[i] + upper[i]);
        }
        return () -> median.clone();
    }
}
