/*
 * Builds the set of attributes used to configure cancellations, registered with the base factory
 * under the type name "Cancellation". The constructor adds three default attributes: the name,
 * which gets the generic theme, and the replacement and include-transport flags. The override
 * reports that resource groups are editable for this type.
 */
package dk.jalrolix.dispatch.cancellation.attributes;

import dk.jalrolix.dispatch.cancellation.Cancellation;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.resource.AttributeTranslater;
import dk.jalrolix.dispatch.resource.ResourceAttributeFactory;
import dk.jalrolix.dispatch.resource.ResourceAttributeFactoryController;
import dk.jalrolix.dispatch.resource.ResourceGroup;
import dk.jalrolix.dispatch.resource.ResourceProvider;

/**
 * Provide a set of attributes for configuring a cancellation
 * 
 */
public class CancellationAttributeFactory extends ResourceAttributeFactory<Cancellation> {
	
	public CancellationAttributeFactory(ResourceAttributeFactoryController controller,
			ResourceProvider<ResourceGroup> groupService, PropertyService propertyService, AttributeTranslater translater) {
		super(controller, groupService, propertyService, "Cancellation", translater);
		// The name is the only default attribute given genericTheme, a value inherited from the
		// base factory.
		addDefaultAttribute(new CancellationName(), genericTheme);
		addDefaultAttribute(new CancellationReplacement());
		addDefaultAttribute(new CancellationIncludeTransport());
	}

	@Override
	protected boolean editResourceGroups() {
		return true;
	}
}
