/*
 * Sets up attribute handling for SLAs on the generic resource attribute factory, with the type
 * label "SLA". It registers a name attribute under the generic theme and the property attributes
 * "description" and "pattern", each constructed with false as its second argument. Instead of
 * overriding editResourceGroups like the route group and service package factories do, it
 * overrides hasExternalRessource to return true.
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

public class SLAAttributeFactory extends ResourceAttributeFactory<SLA> {
  public SLAAttributeFactory(ResourceAttributeFactoryController controller,
          ResourceProvider<ResourceGroup> groupService,
          PropertyService propertyService,
          AttributeTranslater translater) {
    super(controller, groupService, propertyService, "SLA", translater);
    addNameAttribute(new SLAName(), genericTheme);
    addDefaultAttribute(new PropertyAttribute("description", false));
    addDefaultAttribute(new PropertyAttribute("pattern", false));
  }

  @Override
  protected boolean hasExternalRessource() {
    return true;
  }
}
