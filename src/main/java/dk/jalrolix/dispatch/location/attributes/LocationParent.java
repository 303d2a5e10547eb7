/*
 * Attribute that shows the name of a location's parent, looked up by parent id in the location
 * provider and edited through the parent property.
 */
package dk.jalrolix.dispatch.location.attributes;

import dk.jalrolix.dispatch.location.Location;
import dk.jalrolix.dispatch.resource.AbstractPropertyAttribute;
import dk.jalrolix.dispatch.resource.ResourceProvider;
import dk.jalrolix.dispatch.version.NamedResource;

import java.util.Optional;

public class LocationParent
		extends AbstractPropertyAttribute<Location>
{
	public static final String DEFAULT_ID = "locationparent";

	private ResourceProvider<Location> locationService;


	public LocationParent(ResourceProvider<Location> locationService)
	{
		super(DEFAULT_ID, "parent");

		this.locationService = locationService;
	}


	@Override
	public Object getAttribute(Location location)
	{
		// Each map step yields empty on null, so a root location and a parent the provider returns
		// as null both give the empty string.
		return Optional.ofNullable(location.getParentId())
				.map(locationService::getResource)
				.map(NamedResource::getName)
				.orElse("");
	}
}
