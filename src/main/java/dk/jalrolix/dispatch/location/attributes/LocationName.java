/*
 * Attribute that shows a location's name and is edited through the name property.
 */
package dk.jalrolix.dispatch.location.attributes;

import dk.jalrolix.dispatch.location.Location;
import dk.jalrolix.dispatch.resource.AbstractPropertyAttribute;

public class LocationName
		extends AbstractPropertyAttribute<Location>
{
	public static final String DEFAULT_ID = "name";


	public LocationName()
	{
		super(DEFAULT_ID, "name");
		// As a regular expression, .+ needs one or more characters, so an empty name does not
		// match.
		setProperty("pattern", ".+");
	}


	@Override
	public Object getAttribute(Location location)
	{
		return location.getName();
	}
}
