/*
 * Builds the attribute set for SLA resources. The constructor passes the shared services and the
 * "SLA" type key to the ResourceAttributeFactory base. It then registers three default attributes:
 * the SLA name under the generic theme, and the description and pattern properties.
 */
package dk.jalrolix.dispatch.sla.attributes;

import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.resource.AttributeTranslater;
import dk.jalrolix.dispatch.resource.PropertyAttribute;
import dk.jalrolix.dispatch.resource.ResourceAttributeFactory;
import dk.jalrolix.dispatch.resource.ResourceAttributeFactoryController;
import dk.jalrolix.dispatch.resource.ResourceGroup;
import dk.jalrolix.dispatch.resource.ResourceProvider;
import dk.jalrolix.dispatch.sla.SLA;

public class SLAAttributeFactory extends ResourceAttributeFactory<SLA>
{
	public SLAAttributeFactory(ResourceAttributeFactoryController controller, ResourceProvider<ResourceGroup> groupService, PropertyService propertyService, AttributeTranslater translater)
	{
		super(controller, groupService, propertyService, "SLA", translater);
		// SLAName reads the value from SLA.getName(), while the next two attributes read named
		// properties from the resource's property map.
		addDefaultAttribute(new SLAName(), genericTheme);
		addDefaultAttribute(new PropertyAttribute(SLA.PROPERTY_ID_DESCRIPTION, false));
		addDefaultAttribute(new PropertyAttribute(SLA.PROPERTY_ID_PATTERN, false));
	}

	/**
	 * Returns true for every SLA, whatever its properties.
	 */
	@Override
	protected boolean hasExternalRessource() { return true;}
}
