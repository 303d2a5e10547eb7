/*
 * Stand-in for GeoTools (org.geotools), which Maven Central does not serve. Not the real GeoTools:
 * only the members this project calls, handing the work on to proj4j (EPSG transforms),
 * GeographicLib (ellipsoid distances) and JTS (GeoJSON geometries).
 */
package org.geotools.referencing.crs;

import net.sf.geographiclib.Geodesic;
import org.locationtech.proj4j.CRSFactory;

/** A geographic coordinate reference system; WGS84 has the axes (longitude, latitude) in degrees. */
public class DefaultGeographicCRS extends AbstractCRS {

    public static final DefaultGeographicCRS WGS84 = new DefaultGeographicCRS(
            new CRSFactory().createFromParameters("WGS84", "+proj=longlat +datum=WGS84 +no_defs"));

    private DefaultGeographicCRS(org.locationtech.proj4j.CoordinateReferenceSystem proj4j) {
        super(proj4j, false);
    }

    /**
     * Orthodromic distance in metres on the WGS84 ellipsoid between two (longitude, latitude)
     * points.
     */
    public Double distance(double[] coord1, double[] coord2) {
        if (coord1.length != 2 || coord2.length != 2) {
            throw new IllegalArgumentException("Mismatched dimension: expected 2, got " + coord1.length + " and " + coord2.length);
        }
        // Returns bare metres as a Double, whereas GeoTools returns a Measure carrying its unit.
        return Geodesic.WGS84.Inverse(coord1[1], coord1[0], coord2[1], coord2[0]).s12;
    }
}
