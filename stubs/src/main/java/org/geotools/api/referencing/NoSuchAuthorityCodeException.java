/*
 * Stand-in for GeoTools (org.geotools), which Maven Central does not serve. Not the real GeoTools:
 * only the members this project calls, handing the work on to proj4j (EPSG transforms),
 * GeographicLib (ellipsoid distances) and JTS (GeoJSON geometries).
 */
package org.geotools.api.referencing;

/** The authority (e.g. EPSG) knows no such code. */
public class NoSuchAuthorityCodeException extends FactoryException {
    private static final long serialVersionUID = 1L;

    public NoSuchAuthorityCodeException(String message, Throwable cause) {
        super(message, cause);
    }
}
