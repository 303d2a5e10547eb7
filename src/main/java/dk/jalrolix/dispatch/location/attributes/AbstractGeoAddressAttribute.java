/*
 * Variant of the written-address attribute whose cell text is the geo-located address instead of
 * the written one, while subclasses still supply the GeoLocation.
 */
package dk.jalrolix.dispatch.location.attributes;

import dk.jalrolix.dispatch.location.GeoLocation;
import dk.jalrolix.dispatch.version.AbstractResource;

public abstract class AbstractGeoAddressAttribute<R extends AbstractResource>
		extends AbstractWrittenAddressAttribute<R>
{

	public AbstractGeoAddressAttribute(String id)
	{
		super(id);
	}

	
	@Override
	protected abstract GeoLocation getGeoLocation(R resource);

	
	@Override
	protected String toString(GeoLocation gl)
	{
		return gl.getGeoLocatedAddress();
	}
}
