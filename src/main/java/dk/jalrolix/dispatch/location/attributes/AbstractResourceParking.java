/*
 * Exposes a resource's parking time, read through TransportUtil, as a whole-minute string
 * attribute under the id and property name parking.
 */
package dk.jalrolix.dispatch.location.attributes;

import dk.jalrolix.dispatch.location.TransportUtil;
import dk.jalrolix.dispatch.resource.AbstractPropertyAttribute;
import dk.jalrolix.dispatch.resource.PropertyAttributeInterface;
import dk.jalrolix.dispatch.version.AbstractResource;

import java.time.Duration;
import java.util.Optional;

public class AbstractResourceParking<R extends AbstractResource>
		extends AbstractPropertyAttribute<R>
		implements PropertyAttributeInterface
{
	public static final String DEFAULT_ID = "parking";


	public AbstractResourceParking()
	{
		super(DEFAULT_ID, "parking");
	}


	@Override
	public Object getAttribute(R resource)
	{
		// Duration.toMinutes truncates, so 90 seconds gives "1" and two hours give "120"; a null
		// parking property gives the empty string.
		return Optional.ofNullable(TransportUtil.getParkingProperty(resource))
				.map(Duration::toMinutes)
				.map(l -> Long.toString(l)).orElse("");
	}
}
