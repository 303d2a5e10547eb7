/*
 * Builds the attribute factory for service packages by passing its collaborators and the type
 * label "ServicePackage" to the generic resource attribute factory, then registering the defaults:
 * the package name under the inherited genericTheme, and three property-backed attributes, of
 * which curaId alone goes under the inherited externalModule.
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

public class ServicePackageAttributeFactory extends ResourceAttributeFactory<ServicePackage>{



	public ServicePackageAttributeFactory(ResourceAttributeFactoryController manager,
			ResourceProvider<ResourceGroup> groupService, PropertyService propertyService,AttributeTranslater translater) {
		super(manager, groupService, propertyService, "ServicePackage",translater);
		addDefaultAttribute(new ServicePackageName(),genericTheme);

		addDefaultAttribute(new PropertyAttribute("minuteInterval",false));
		addDefaultAttribute(new PropertyAttribute("intervalDescription",false));
		addDefaultAttribute(new PropertyAttribute("curaId",false),externalModule);
	}
	@Override
	protected boolean editResourceGroups() {
		return true;
	}


}
