/*
 * Builds the attribute set for modules. The base factory gets the "Module" label and the shared
 * services, and two default attributes are registered: the translated name and the active flag.
 */
package dk.jalrolix.dispatch.module.attributes;

import dk.jalrolix.dispatch.module.Module;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.resource.AttributeTranslater;
import dk.jalrolix.dispatch.resource.ResourceAttributeFactory;
import dk.jalrolix.dispatch.resource.ResourceAttributeFactoryController;
import dk.jalrolix.dispatch.resource.ResourceGroup;
import dk.jalrolix.dispatch.resource.ResourceProvider;

public class ModuleAttributeFactory extends ResourceAttributeFactory<Module> {

    public ModuleAttributeFactory(ResourceAttributeFactoryController controller,
	    ResourceProvider<ResourceGroup> groupService, PropertyService propertyService,
	    AttributeTranslater translater) {
	super(controller, groupService, propertyService, "Module", translater);
	// The property service also goes to ModuleActive, so the active flag is read through the same
	// property service as the base factory uses.
	addDefaultAttribute(new ModuleName());
	addDefaultAttribute(new ModuleActive(propertyService));
    }
}
