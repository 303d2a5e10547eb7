/*
 * Sets up attribute handling for service packages on the generic resource attribute factory, with
 * the type label "ServicePackage". After the base constructor runs, it registers a name attribute
 * under the generic theme and three property attributes, each built with false as its second
 * argument. minuteInterval and intervalDescription use the plain addDefaultAttribute call, while
 * curaId is passed the externalModule theme. editResourceGroups is overridden to return true, as
 * in the route group factory.
 */
package dk.jalrolix.dispatch.servicepackage.attributes;

import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.resource.AttributeTranslater;
import dk.jalrolix.dispatch.resource.PropertyAttribute;
import dk.jalrolix.dispatch.resource.ResourceAttributeFactory;
import dk.jalrolix.dispatch.resource.ResourceAttributeFactoryController;
import dk.jalrolix.dispatch.resource.ResourceGroup;
import dk.jalrolix.dispatch.resource.ResourceProvider;
import dk.jalrolix.dispatch.servicepackage.ServicePackage;

public class ServicePackageAttributeFactory extends ResourceAttributeFactory<ServicePackage> {

  public ServicePackageAttributeFactory(ResourceAttributeFactoryController controller,
          ResourceProvider<ResourceGroup> groupService,
          PropertyService propertyService,
          AttributeTranslater translater) {
    super(controller, groupService, propertyService, "ServicePackage", translater);
    addNameAttribute(new ServicePackageName(), genericTheme);
    addDefaultAttribute(new PropertyAttribute("minuteInterval", false));
    addDefaultAttribute(new PropertyAttribute("intervalDescription", false));
    addDefaultAttribute(new PropertyAttribute("curaId", false), externalModule);
  }

  @Override
  protected boolean editResourceGroups() {
    return true;
  }

}
