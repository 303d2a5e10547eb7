/*
 * Caches customers from the customer storage and keeps them in step with geo location edits: when
 * the location stream reports an update, each cached customer that references the updated location
 * id is evicted, so its next read loads it again.
 */
package dk.jalrolix.dispatch.customer.impl;

import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.database.ResourceStorageCache;
import dk.jalrolix.dispatch.database.ResourcesStorageInterface;
import dk.jalrolix.dispatch.location.GeoLocation;
import dk.jalrolix.dispatch.resource.ResourceEventStream;
import dk.jalrolix.dispatch.util.PropertyUtils;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.version.ExternalResource;

import java.util.Map;

public class CustomerCache extends ResourceStorageCache<Customer> {

    public CustomerCache(ResourcesStorageInterface<Customer> database, ResourceEventStream<GeoLocation> locationStream,
            PropertyUtils propertyUtils) {
        super(database, propertyUtils);
        //invalidate cached customers when a location used by customers is updated.
        locationStream.addCacheRefreshHandler((source, e) -> {
            var id = e.getUpdatedId();
            // Matching is by id only, so a customer with several locations is evicted if any one
            // of them changed.
            cache.invalidate(c -> c.getGeoLocations().stream().anyMatch(gl -> gl.getId().equals(id)));
        });

    }

    @Override
    protected Map<Class<? extends AbstractResource>, Boolean> getCacheBySources() {
        // External references are the only source type listed for a by-source cache.
        return Map.of(ExternalResource.class, false);
    }

}
