package dk.jalrolix.dispatch.location.impl;

import dk.jalrolix.dispatch.database.ResourcesStorageInterface;
import dk.jalrolix.dispatch.location.Location;
import dk.jalrolix.dispatch.location.LocationService;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.resource.AbstractResourceService;
import dk.jalrolix.dispatch.version.Version;

import java.util.Map;

public class LocationServiceImpl extends AbstractResourceService<Location> implements LocationService
{
    /**
     * Activates the parent service with the given storage. This must run before the service is
     * used.
     */
    public void setStorage(ResourcesStorageInterface<Location> storage, PropertyService propertyService)
    {
    	super.activate(storage, propertyService);
    }
    
	@Override
	public Location getResourceUpdateInstance(Location model, Map<String, String> properties, Version v)
	{
		// Only properties and version change. The model's id and GeoLocation object are carried
		// over even if the new properties name another geolocation.
		return new Location(model.getId(), model.getGeoLocation(), properties, v);
	}
}
