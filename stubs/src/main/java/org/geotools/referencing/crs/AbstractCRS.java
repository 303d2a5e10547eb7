/*
 * Stand-in for GeoTools (org.geotools), which Maven Central does not serve. Not the real GeoTools:
 * only the members this project calls, handing the work on to proj4j (EPSG transforms),
 * GeographicLib (ellipsoid distances) and JTS (GeoJSON geometries).
 */
package org.geotools.referencing.crs;

import org.geotools.api.referencing.crs.CoordinateReferenceSystem;

/**
 * A coordinate reference system backed by a proj4j one. proj4j always works in (x, y) = (easting,
 * northing) or (longitude, latitude); latitudeFirst marks a system whose axis order, as GeoTools
 * gives it, is (latitude, longitude), e.g. EPSG:4326 decoded from the EPSG authority.
 */
public class AbstractCRS implements CoordinateReferenceSystem {

    private final org.locationtech.proj4j.CoordinateReferenceSystem proj4j;
    private final boolean latitudeFirst;

    public AbstractCRS(org.locationtech.proj4j.CoordinateReferenceSystem proj4j, boolean latitudeFirst) {
        this.proj4j = proj4j;
        this.latitudeFirst = latitudeFirst;
    }

    public org.locationtech.proj4j.CoordinateReferenceSystem getProj4jCRS() {
        return proj4j;
    }

    public boolean isLatitudeFirst() {
        return latitudeFirst;
    }

    @Override
    public String toString() {
        // Gives proj4j's name for the system, whereas GeoTools' toString gives its Well-Known
        // Text.
        return proj4j.getName();
    }
}
