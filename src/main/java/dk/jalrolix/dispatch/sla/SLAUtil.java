/*
 * Static helpers that build an SLAServiceImpl from a property service, and an SLAImpl from id,
 * name, properties and version.
 */
package dk.jalrolix.dispatch.sla;

import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.sla.impl.SLAImpl;
import dk.jalrolix.dispatch.sla.impl.SLAServiceImpl;
import dk.jalrolix.dispatch.version.Version;

import java.util.Map;

public class SLAUtil
{
	public static SLAService getSLAService(PropertyService propertyService)
	{
		// Each call creates a separate service, with its own pattern cache and measurement stream.
		return new SLAServiceImpl(propertyService);
	}

	public static SLA createSLA(String id, String name, Map<String, String> prop, Version v)
	{
		return new SLAImpl(id, name, prop, v);
	}
}
