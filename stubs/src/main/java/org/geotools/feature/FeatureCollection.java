/*
 * Stand-in for GeoTools (org.geotools), which Maven Central does not serve. Not the real GeoTools:
 * only the members this project calls, handing the work on to proj4j (EPSG transforms),
 * GeographicLib (ellipsoid distances) and JTS (GeoJSON geometries).
 */
package org.geotools.feature;

import org.geotools.api.feature.Feature;
import org.geotools.api.feature.type.FeatureType;

/** A collection of features. */
public interface FeatureCollection<T extends FeatureType, F extends Feature> {

    FeatureIterator<F> features();
}
