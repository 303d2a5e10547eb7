/*
 * Static constructors for GeoLocationImpl that cover written and geocoded addresses, positions,
 * properties and versions, plus a copy that swaps the written address.
 */
package dk.jalrolix.dispatch.location;

import dk.jalrolix.dispatch.location.impl.GeoLocationImpl;
import dk.jalrolix.dispatch.version.Version;
import dk.jalrolix.track.position.WGS84Position;

import java.util.HashMap;
import java.util.Map;

public class GeoLocationFactory {
    public static GeoLocation createGeoLocation(GeoLocation geoLocation,
            String writtenAddress) {
        // Copies the properties, then drops the stored writtenAddress entry so that only the new
        // argument supplies it. The id, geocoded address, position and version are kept.
        Map<String,String> prop = new HashMap<>(geoLocation.getProperties());
        prop.remove(GeoLocation.PROPERTY_ID_WRITTEN_ADDRESS);
        return new GeoLocationImpl(geoLocation.getId(), writtenAddress, geoLocation.getGeoLocatedAddress(), geoLocation.getPosition(), prop, geoLocation.getVersion());
    }

    public static GeoLocation createGeoLocation(String id, String writtenAddress, String geoAddress, WGS84Position position, Version version) {
        return new GeoLocationImpl(id, writtenAddress, geoAddress, position, version);
    }

    /**
     * Takes a single address string instead of separate written and geocoded addresses.
     */
    public static GeoLocation createGeoLocation(String id, String address, WGS84Position position, Map<String,String> properties, Version version) {
        return new GeoLocationImpl(id, address, position, properties, version);
    }


    public static GeoLocation createGeoLocation(String id, String writtenAddress, String geoAddress, WGS84Position position, Map<String,String> properties, Version version) {
        return new GeoLocationImpl(id, writtenAddress, geoAddress, position, properties, version);
    }
}
