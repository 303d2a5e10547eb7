/*
 * Resource service for GeoLocation that also geocodes addresses asynchronously and lets a client
 * factory be registered per method name.
 */
package dk.jalrolix.dispatch.location;

import dk.jalrolix.dispatch.resource.ResourceService;

import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

public interface GeoLocationService extends ResourceService<GeoLocation> {
    CompletableFuture<GeoLocation> requestGeoEncoding(String address, String municipality);
    
    void setGeoLocationEncodingClient(String method, Supplier<GeoLocationEncodingClient> factory);

}
