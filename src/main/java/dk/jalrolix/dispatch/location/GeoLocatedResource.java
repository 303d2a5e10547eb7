/*
 * Resources that carry one or more GeoLocations, including a location per date and the periods
 * stored under the "geolocations" property.
 */
package dk.jalrolix.dispatch.location;

import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.version.ActiveResourceInactivePeriod;

import java.time.LocalDate;
import java.util.List;
import java.util.SortedSet;

public interface GeoLocatedResource extends AbstractResource, GeoLocated {
    public static final String PROPERTY_ID = "geolocations";
    
    GeoLocation getGeoLocationOn(LocalDate date);
    
    List<GeoLocation> getGeoLocations();
    
    SortedSet<ActiveResourceInactivePeriod> getGeoLocationPeriods();
    
    /**
     * True when any of the resource's geolocations has the same id as gl; the id of gl must be
     * non-null.
     */
    static boolean refersTo(GeoLocatedResource resource, GeoLocation gl) {
        return resource.getGeoLocations().stream().map(GeoLocation::getId).anyMatch(gl.getId()::equals);
    }

}
