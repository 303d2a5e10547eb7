/*
 * Asynchronous geocoding of an address within a municipality into a GeoLocation.
 */
package dk.jalrolix.dispatch.location;

import java.util.concurrent.CompletableFuture;

public interface GeoLocationEncodingClient {
    CompletableFuture<GeoLocation> requestGeoEncoding(String address, String municipality);
    
}
