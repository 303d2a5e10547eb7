/*
 * Sets up attribute handling for route groups on the generic resource attribute factory. The base
 * constructor receives the controller, the group provider, the property service, the translater
 * and the type label "RouteGroup", and then a name attribute is registered. Unlike the SLA and
 * service package factories, the name attribute here is given the extra pattern argument ".+".
 * editResourceGroups is overridden to return true.
 */
package dk.jalrolix.dispatch.routegroup.attributes;

import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.resource.AttributeTranslater;
import dk.jalrolix.dispatch.resource.ResourceAttributeFactory;
import dk.jalrolix.dispatch.resource.ResourceAttributeFactoryController;
import dk.jalrolix.dispatch.resource.ResourceGroup;
import dk.jalrolix.dispatch.resource.ResourceProvider;
import dk.jalrolix.dispatch.routegroup.RouteGroup;

public class RouteGroupAttributeFactory extends ResourceAttributeFactory<RouteGroup> {
  
  public RouteGroupAttributeFactory(
          ResourceAttributeFactoryController controller,
          ResourceProvider<ResourceGroup> groupService,
          PropertyService propertyService,
          AttributeTranslater translater) {
    super(controller, groupService, propertyService, "RouteGroup", translater);
    addNameAttribute(new RouteGroupName(), genericTheme, ".+");
  }

  @Override
  protected boolean editResourceGroups() {
    return true;
  }
}
