/*
 * Stand-in for GeoTools (org.geotools), which Maven Central does not serve. Not the real GeoTools:
 * only the members this project calls, handing the work on to proj4j (EPSG transforms),
 * GeographicLib (ellipsoid distances) and JTS (GeoJSON geometries).
 */
package org.geotools.api.feature;

/** A feature: named properties and a default geometry. */
public interface Feature {

    /** The property with this name, or null when the feature has none. */
    Property getProperty(String name);

    GeometryAttribute getDefaultGeometryProperty();
}
