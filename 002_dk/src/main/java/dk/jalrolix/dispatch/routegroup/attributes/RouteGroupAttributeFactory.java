/*
 * Sets up the attribute factory for route groups. The constructor passes its collaborators and the
 * type label "RouteGroup" to the base factory, then registers a "name" attribute under the
 * inherited genericTheme. The pattern ".+" matches only non-empty values.
 */
package dk.jalrolix.dispatch.routegroup.attributes;

import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.resource.AttributeTranslater;
import dk.jalrolix.dispatch.resource.PropertyAttribute;
import dk.jalrolix.dispatch.resource.ResourceAttributeFactory;
import dk.jalrolix.dispatch.resource.ResourceAttributeFactoryController;
import dk.jalrolix.dispatch.resource.ResourceGroup;
import dk.jalrolix.dispatch.resource.ResourceProvider;
import dk.jalrolix.dispatch.routegroup.RouteGroup;

public class RouteGroupAttributeFactory extends ResourceAttributeFactory<RouteGroup> {

	public RouteGroupAttributeFactory(ResourceAttributeFactoryController controller,
			ResourceProvider<ResourceGroup> groupService, PropertyService propertyService,
			AttributeTranslater translater) {
		super(controller, groupService, propertyService, "RouteGroup", translater);

		addDefaultAttribute(new PropertyAttribute("name", false, ".+"), genericTheme);
	}

	@Override
	protected boolean editResourceGroups() {
		// Every route group factory answers true here, so the base class's resource-group editing
		// hook is switched on for route groups.
		return true;
	}

}
