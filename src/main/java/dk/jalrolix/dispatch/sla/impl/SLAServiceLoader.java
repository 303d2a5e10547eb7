/*
 * Creates the SLAServiceOSGi variant, so the returned service also implements CommandProvider and
 * ServerModule.
 */
package dk.jalrolix.dispatch.sla.impl;

import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.sla.SLAService;

public class SLAServiceLoader
{
	public static SLAService load(PropertyService propertyService)
	{
		return new SLAServiceOSGi(propertyService);
	}
}
