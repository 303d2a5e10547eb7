/*
 * Registers attributes for modules by passing "Module" to the base factory, then adding a name
 * attribute with no theme or pattern and a ModuleActive attribute. The property service goes to
 * both the base constructor and ModuleActive.
 */
package dk.jalrolix.dispatch.module.attributes;

import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.resource.AttributeTranslater;
import dk.jalrolix.dispatch.resource.ResourceAttributeFactory;
import dk.jalrolix.dispatch.resource.ResourceAttributeFactoryController;
import dk.jalrolix.dispatch.resource.ResourceGroup;
import dk.jalrolix.dispatch.resource.ResourceProvider;

/**
 * The qualified name is needed because a bare "Module" would resolve to java.lang.Module, as this
 * package neither declares nor imports one.
 */
public class ModuleAttributeFactory extends ResourceAttributeFactory<dk.jalrolix.dispatch.module.Module> {


   public ModuleAttributeFactory(ResourceAttributeFactoryController instance,ResourceProvider<ResourceGroup> resourceGroupService, PropertyService propertyService, AttributeTranslater attributeTranslater) {
       super(instance,resourceGroupService, propertyService,"Module",attributeTranslater);
       addNameAttribute(new ModuleName());
       addDefaultAttribute(new ModuleActive(propertyService));
   }

}
