/*
 * Stand-in for GeoTools (org.geotools), which Maven Central does not serve. Not the real GeoTools:
 * only the members this project calls, handing the work on to proj4j (EPSG transforms),
 * GeographicLib (ellipsoid distances) and JTS (GeoJSON geometries).
 */
package org.geotools.api.feature;

/** The property of a feature that holds its geometry (a JTS geometry, or null). */
public interface GeometryAttribute extends Property {
}
