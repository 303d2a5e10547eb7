/*
 * Address attribute for Location resources, registered under the id address, that reads the
 * location's own GeoLocation and shows its geo-located address through the parent class.
 */
package dk.jalrolix.dispatch.location.attributes;

import dk.jalrolix.dispatch.location.GeoLocation;
import dk.jalrolix.dispatch.location.Location;

public class LocationAddress
		extends AbstractGeoAddressAttribute<Location>
{
	public static final String DEFAULT_ID = "address";


	public LocationAddress()
	{
		super(DEFAULT_ID);
	}


	@Override
	public GeoLocation getGeoLocation(Location location)
	{
		return location.getGeoLocation();
	}
}
