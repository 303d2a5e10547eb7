/*
 * Stand-in for GeoTools (org.geotools), which Maven Central does not serve. Not the real GeoTools:
 * only the members this project calls, handing the work on to proj4j (EPSG transforms),
 * GeographicLib (ellipsoid distances) and JTS (GeoJSON geometries).
 */
package org.geotools.api.referencing.operation;

/** Transforms coordinate tuples from one coordinate reference system to another. */
public interface MathTransform {

    /** Transforms numPts points stored one after another (each of the source dimension). */
    void transform(double[] srcPts, int srcOff, double[] dstPts, int dstOff, int numPts) throws TransformException;
}
