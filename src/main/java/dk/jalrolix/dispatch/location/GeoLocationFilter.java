/*
 * Restricts geolocations to named areas; the constants name the feature and the WFS settings it
 * reads.
 */
package dk.jalrolix.dispatch.location;

import java.util.Set;

public interface GeoLocationFilter {
    public static final String FEATURE_ID = "geoLocationFilter";
    public static final String WFS_FEATURE_NAME_PROPERTY_ID = "wfsFeatureNamePropertyId";
    public static final String WFS_URL = "wfsURL";
    
    boolean isEnabled();
    
    Set<String> getAreas();
    
    Set<String> getAreas(GeoLocatedResource resource);

}
