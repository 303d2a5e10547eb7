package dk.jalrolix.dispatch.location;

/**
 * Interface for entities which can be geo-located, i.e. wastecollection-points,
 * -vehicles etc.
 * 
 */
public interface GeoLocated {

    /**
     * Location returns null here when it was built without a geolocation.
     */
    GeoLocation getGeoLocation();

}
