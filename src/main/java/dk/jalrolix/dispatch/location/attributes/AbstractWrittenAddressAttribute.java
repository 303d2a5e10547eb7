/*
 * Base for address attributes: subclasses supply the GeoLocation, and from it this class derives
 * the cell text, an HTML tooltip with both addresses and a red background when the location is not
 * valid.
 */
package dk.jalrolix.dispatch.location.attributes;

import dk.jalrolix.dispatch.location.GeoLocation;
import dk.jalrolix.dispatch.resource.AbstractResourceAttribute;
import dk.jalrolix.dispatch.version.AbstractResource;

import java.awt.Color;
import java.util.Optional;

public abstract class AbstractWrittenAddressAttribute<R extends AbstractResource>
		extends AbstractResourceAttribute<R>
{
	public AbstractWrittenAddressAttribute(String id)
	{
		super(id);
	}


	protected abstract GeoLocation getGeoLocation(R resource);


	/**
	 * Hook that picks the cell text; the geo-address subclass overrides it to show the geo-located
	 * address instead.
	 */
	protected String toString(GeoLocation gl)
	{
		return gl.getWrittenAddress();
	}


	@Override
	public String getToolTipText(R resource)
	{
		GeoLocation gl = getGeoLocation(resource);
		if (gl != null)
		{
			String written = gl.getWrittenAddress();
			String geo = gl.getGeoLocatedAddress();

			// A missing geo-located address is shown as blank text, so the tooltip keeps its
			// second labelled line.
			return "<html>"
					+ "<p>Adresse: " + written
					+ "<p>GPS-adresse: " + (geo != null ? geo : "")
					+ "</html>";
		}
		else
		{
			return null;
		}
	}


	@Override
	public Color getBackgroundColor(R resource)
	{
		return GeoLocation.isValid(getGeoLocation(resource)) ? null : Color.RED;
	}


	@Override
	public String getAttribute(R resource)
	{
		// A resource without a GeoLocation shows an empty string, so toString is never called with
		// null.
		return Optional.ofNullable(getGeoLocation(resource))
				.map(this::toString).orElse("");
	}
}
