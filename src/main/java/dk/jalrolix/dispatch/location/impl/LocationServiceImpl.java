/*
 * Location resource service that adds updates aware of geolocations on top of the generic resource
 * service. Storage is attached through setStorage, which delegates to the inherited activate. The
 * geolocation service field is filled in by the subclass.
 */
package dk.jalrolix.dispatch.location.impl;

import dk.jalrolix.dispatch.database.ResourcesStorageInterface;
import dk.jalrolix.dispatch.location.GeoLocation;
import dk.jalrolix.dispatch.location.GeoLocationService;
import dk.jalrolix.dispatch.location.Location;
import dk.jalrolix.dispatch.location.LocationService;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.resource.AbstractResourceService;
import dk.jalrolix.dispatch.version.Version;

import java.util.Map;

public class LocationServiceImpl extends AbstractResourceService<Location> implements LocationService
{
    /**
     * This class never sets the field, so it must be assigned before an update that names a new
     * geolocation id.
     */
    protected GeoLocationService geoService;

    public void setStorage(ResourcesStorageInterface<Location> storage, PropertyService propertyService)
    {
    	super.activate(storage, propertyService);
    }
    
	@Override
	public Location getResourceUpdateInstance(Location model, Map<String, String> properties, Version v)
	{
		// The model's id is carried over. Its GeoLocation object is kept unless the new properties
		// name another geolocation, which is then looked up.
		String geoId = properties.get(Location.PROPERTY_GEOLOCATION);
		GeoLocation geoLocation = model.getGeoLocation();
		// For example, if the model holds geolocation "g1" and the new properties name "g2", "g2"
		// is looked up; if the properties name "g1", or name no geolocation, the existing object
		// is kept without a lookup.
		if (geoId != null && (geoLocation == null || !geoId.equals(geoLocation.getId())))
			geoLocation = geoService.getResource(geoId);
		return new Location(model.getId(), geoLocation, properties, v);
	}
}
