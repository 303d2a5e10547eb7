/*
 * Builds the attribute set for Location resources. The base factory receives the group and
 * property services, the type name Location and the translater, and then four default attributes
 * are registered. The two overrides turn on editing of resource groups and mark these resources as
 * external.
 */
package dk.jalrolix.dispatch.location.attributes;

import dk.jalrolix.dispatch.location.Location;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.resource.AttributeTranslater;
import dk.jalrolix.dispatch.resource.ResourceAttributeFactory;
import dk.jalrolix.dispatch.resource.ResourceAttributeFactoryController;
import dk.jalrolix.dispatch.resource.ResourceAttributeType;
import dk.jalrolix.dispatch.resource.ResourceGroup;
import dk.jalrolix.dispatch.resource.ResourceProvider;

public class LocationAttributeFactory
		extends ResourceAttributeFactory<Location>
{
	public LocationAttributeFactory(ResourceAttributeFactoryController controller,
									ResourceProvider<Location> locationService,
									ResourceProvider<ResourceGroup> groupService,
									PropertyService propertyService,
									AttributeTranslater translater)
	{
		super(controller, groupService, propertyService, "Location", translater);

		// The hierarchy is view-only; parent gets no type or theme, and name and address use the
		// genericTheme and addressTheme fields from the base factory.
		addDefaultAttribute(new LocationHierarchy(locationService), ResourceAttributeType.VIEW_ONLY);
		addDefaultAttribute(new LocationParent(locationService));
		addDefaultAttribute(new LocationName(), genericTheme);
		addDefaultAttribute(new LocationAddress(), addressTheme);
	}
	
	
	@Override
	protected boolean editResourceGroups()
	{
		return true;
	}


	@Override
	protected boolean hasExternalRessource()
	{
		return true;
	}
}
