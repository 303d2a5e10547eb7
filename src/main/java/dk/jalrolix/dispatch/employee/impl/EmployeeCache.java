package dk.jalrolix.dispatch.employee.impl;

import dk.jalrolix.dispatch.database.ResourceStorageCache;
import dk.jalrolix.dispatch.database.ResourcesStorageInterface;
import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.location.GeoLocation;
import dk.jalrolix.dispatch.resource.ResourceEventStream;
import dk.jalrolix.dispatch.util.PropertyUtils;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.version.ExternalResource;

import java.util.Map;

public class EmployeeCache extends ResourceStorageCache<Employee> {

	public EmployeeCache(ResourcesStorageInterface<Employee> database, ResourceEventStream<GeoLocation> locationStream, PropertyUtils propertyUtils) {
		super(database, propertyUtils);

		// React to changes in GeoLocations by invalidating the employee objects that reference the updated location.
		locationStream.addCacheRefreshHandler((source, e) -> {

			var id = e.getUpdatedId();

			// Evicts only cached employees holding a location with the updated id, so other
			// employees stay cached.
			cache.invalidate(c -> c.getGeoLocations().stream().anyMatch(gl -> id.equals(gl.getId())));
		});

	}

	@Override
	protected Map<Class<? extends AbstractResource>, Boolean> getCacheBySources() {
		// ExternalResource is the only by-source lookup, matching the single source column in
		// EmployeeDatabase.
		return Map.of(ExternalResource.class, false);
	}
	
	


}
