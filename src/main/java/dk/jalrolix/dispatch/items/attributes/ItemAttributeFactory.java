/*
 * Registers attributes for items by passing "Item" and the shared services to the base factory,
 * then adding only a name attribute in genericTheme. No name pattern is given, and
 * editResourceGroups is not overridden, so the base class's behaviour applies for both.
 */
package dk.jalrolix.dispatch.items.attributes;

import dk.jalrolix.dispatch.items.Item;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.resource.AttributeTranslater;
import dk.jalrolix.dispatch.resource.ResourceAttributeFactory;
import dk.jalrolix.dispatch.resource.ResourceAttributeFactoryController;
import dk.jalrolix.dispatch.resource.ResourceGroup;
import dk.jalrolix.dispatch.resource.ResourceProvider;

public class ItemAttributeFactory extends ResourceAttributeFactory<Item> {


   public ItemAttributeFactory(ResourceAttributeFactoryController instance,ResourceProvider<ResourceGroup> resourceGroupService, PropertyService propertyService, AttributeTranslater attributeTranslater) {
       super(instance,resourceGroupService, propertyService,"Item",attributeTranslater);
       addNameAttribute(new ItemName(),genericTheme);
   }

}
