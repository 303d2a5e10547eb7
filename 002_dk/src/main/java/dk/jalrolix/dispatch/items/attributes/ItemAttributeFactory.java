/*
 * Builds the attribute factory for items by passing the shared controller, group provider,
 * property service and translator to the resource base class. It then registers the item name as a
 * default attribute.
 */
package dk.jalrolix.dispatch.items.attributes;

import dk.jalrolix.dispatch.items.Item;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.resource.AttributeTranslater;
import dk.jalrolix.dispatch.resource.ResourceAttributeFactory;
import dk.jalrolix.dispatch.resource.ResourceAttributeFactoryController;
import dk.jalrolix.dispatch.resource.ResourceGroup;
import dk.jalrolix.dispatch.resource.ResourceProvider;

public class ItemAttributeFactory extends ResourceAttributeFactory<Item>
{

	public ItemAttributeFactory(ResourceAttributeFactoryController attributeFactoryController,
								ResourceProvider<ResourceGroup> resourceGroupProvider, PropertyService propertyService,AttributeTranslater attributeTranslater) {
		super(attributeFactoryController, resourceGroupProvider, propertyService, "Item",attributeTranslater);
		
		// Registers ItemName under the inherited genericTheme, so every item factory starts with
		// the name attribute.
		addDefaultAttribute(new ItemName(),genericTheme);
	}

}
