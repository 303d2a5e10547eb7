/*
 * Stand-in for GeoTools (org.geotools), which Maven Central does not serve. Not the real GeoTools:
 * only the members this project calls, handing the work on to proj4j (EPSG transforms),
 * GeographicLib (ellipsoid distances) and JTS (GeoJSON geometries).
 */
package org.geotools.api.referencing.operation;

/** A coordinate could not be transformed. */
public class TransformException extends Exception {
    private static final long serialVersionUID = 1L;

    public TransformException(String message, Throwable cause) {
        super(message, cause);
    }
}
