/*
 * Stand-in for GeoTools (org.geotools), which Maven Central does not serve. Not the real GeoTools:
 * only the members this project calls, handing the work on to proj4j (EPSG transforms),
 * GeographicLib (ellipsoid distances) and JTS (GeoJSON geometries).
 */
package org.geotools.feature;

import java.io.Closeable;
import org.geotools.api.feature.Feature;

/** Iterates the features of a collection; close it when done. */
public interface FeatureIterator<F extends Feature> extends Closeable {

    boolean hasNext();

    F next();

    @Override
    void close();
}
