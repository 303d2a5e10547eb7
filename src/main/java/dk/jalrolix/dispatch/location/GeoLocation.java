/*
 * A located address resource. It holds the address as written and as geocoded, an optional WGS84
 * position, and property keys that track geocoding requests and warnings.
 */
package dk.jalrolix.dispatch.location;

import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.track.position.WGS84Position;

import java.util.Optional;

public interface GeoLocation extends AbstractResource {
    static final String PROPERTY_ID_WRITTEN_ADDRESS = "writtenAddress";
    static final String PROPERTY_ID_ENCODING_REQUESTED = "encodingRequested";
    static final String PROPERTY_ID_ENCODING_WARNING = "encodingWarning";
    static final String PROPERTY_ID_ENCODING_WARNING_MESSAGE = "encodingWarningMessage";

    /**
     * A null location counts as valid. Otherwise it is valid when it is geolocated or has a blank
     * written address, and its encoding warning is not "true" in any case. For example, "Main St
     * 1" that is not geolocated is invalid. getWrittenAddress must not return null here.
     */
    static boolean isValid(GeoLocation r) {
        return Optional.ofNullable(r).map(gl -> (gl.isGeoLocated() || gl.getWrittenAddress().isBlank()) && ! Boolean.valueOf(gl.getProperty(PROPERTY_ID_ENCODING_WARNING)) ).orElse(true);
    }
    
    /**
     * Only the presence of the key matters; any value, even an empty one, means requested.
     */
    static boolean isGeocodingRequested(GeoLocation r) {
        return r.getProperty(PROPERTY_ID_ENCODING_REQUESTED) != null;
    }
    
    String getWrittenAddress();
    
    String getGeoLocatedAddress();
    
    boolean isGeoLocated();
    
    boolean isAnywhere();
    
    WGS84Position getPosition();
    
    boolean sameLocation(GeoLocation other);
    
}
