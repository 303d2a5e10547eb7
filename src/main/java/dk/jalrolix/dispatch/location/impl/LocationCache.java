/*
 * Caches Location resources on top of a storage interface. It evicts every cached location whose
 * geolocation id matches an update reported on the given geolocation event stream.
 */
package dk.jalrolix.dispatch.location.impl;

import dk.jalrolix.dispatch.database.ResourceStorageCache;
import dk.jalrolix.dispatch.database.ResourcesStorageInterface;
import dk.jalrolix.dispatch.location.GeoLocation;
import dk.jalrolix.dispatch.location.Location;
import dk.jalrolix.dispatch.resource.ResourceEventStream;
import dk.jalrolix.dispatch.util.PropertyUtils;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.version.ExternalResource;

import java.util.Map;

public class LocationCache extends ResourceStorageCache<Location>
{
	public LocationCache(ResourcesStorageInterface<Location> database, 
			ResourceEventStream<GeoLocation> locationStream, PropertyUtils propertyUtils)
	{
		super(database, propertyUtils);
		
		// Drop cached locations that refer to an updated geolocation
		locationStream.addCacheRefreshHandler((source, e) ->
		{
			String id = e.getUpdatedId();
			// Entries with a null geolocation are never evicted by this handler, and the match
			// compares ids with equals.
			cache.invalidate(c -> (c.getGeoLocation() != null && c.getGeoLocation().getId().equals(id)));
		});
	}

	@Override
	protected Map<Class<? extends AbstractResource>, Boolean> getCacheBySources()
	{
		// Only ExternalResource is listed, mapped to false; what that flag controls is decided by
		// the base cache.
		return Map.of(ExternalResource.class, false);
	}
}
