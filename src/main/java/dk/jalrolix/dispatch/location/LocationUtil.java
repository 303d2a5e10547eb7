/*
 * Walks the parent chain of Location resources to test ancestry and to find the nearest usable
 * geolocation.
 */
package dk.jalrolix.dispatch.location;

import dk.jalrolix.dispatch.resource.ResourceProvider;

import java.util.Objects;

public class LocationUtil {
    /**
     * True when child is parent itself or any ancestor reached through parent ids matches by id.
     * For example, with C→B→A, isParent(A, C) is true. A parent id that resolves to nothing ends
     * the walk with false.
     */
    public static boolean isParent(ResourceProvider<Location> locationService, Location parent, Location child) {
        if (child == null)
            return false;
        if (Objects.equals(parent.getId(), child.getId())) {
            return true;
        }
        if (child.getParentId() == null)
            return false;
        else return isParent(locationService, parent, locationService.getResource(child.getParentId()));
    }
    
    /**
     * Returns the first geolocated GeoLocation found going up from l. It returns null when the
     * chain ends or a parent cannot be resolved.
     */
    public static GeoLocation getGeoLocation(Location l, ResourceProvider<Location> locationService) {
        GeoLocation gl = l.getGeoLocation();
        if (gl != null && gl.isGeoLocated()) {
            return gl;
        } else if (l.getParentId() != null) {
            Location parent = locationService.getResource(l.getParentId());
            if (parent != null)
                return getGeoLocation(parent, locationService);
            else 
                return null;
        } else {
            return null;
        }
    }
}
