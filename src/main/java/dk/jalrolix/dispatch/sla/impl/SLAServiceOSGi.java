/*
 * SLAServiceImpl that also implements the CommandProvider and ServerModule interfaces. Beyond what
 * it inherits, its only behaviour is the help text.
 */
package dk.jalrolix.dispatch.sla.impl;

import dk.jalrolix.dispatch.core.console.CommandProvider;
import dk.jalrolix.dispatch.core.loader.ServerModule;
import dk.jalrolix.dispatch.property.PropertyService;

public class SLAServiceOSGi extends SLAServiceImpl implements CommandProvider, ServerModule
{
	public SLAServiceOSGi(PropertyService propertyService)
	{
		super(propertyService);
	}

	@Override
	public String getHelp()
	{
		// Returns null, so this module supplies no help text.
		return null;
	}
	
	
}
