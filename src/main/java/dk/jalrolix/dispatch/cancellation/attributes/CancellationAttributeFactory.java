/*
 * Builds the attribute set for cancellation resources. The constructor hands the controller, group
 * provider, property service, the label "Cancellation" and the translator to the shared base. It
 * then registers a name attribute under genericTheme, plus replacement and include-transport as
 * default attributes.
 */
package dk.jalrolix.dispatch.cancellation.attributes;

import dk.jalrolix.dispatch.cancellation.Cancellation;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.resource.AttributeTranslater;
import dk.jalrolix.dispatch.resource.ResourceAttributeFactory;
import dk.jalrolix.dispatch.resource.ResourceAttributeFactoryController;
import dk.jalrolix.dispatch.resource.ResourceGroup;
import dk.jalrolix.dispatch.resource.ResourceProvider;

public class CancellationAttributeFactory extends ResourceAttributeFactory<Cancellation> {

	public CancellationAttributeFactory(ResourceAttributeFactoryController controller,
		ResourceProvider<ResourceGroup> groupService,
		PropertyService propertyService, AttributeTranslater translater) {

		super(controller, groupService, propertyService, "Cancellation", translater);

		addNameAttribute(new CancellationName(), genericTheme);
		addDefaultAttribute(new CancellationReplacement());
		addDefaultAttribute(new CancellationIncludeTransport());
	}

	@Override
	protected boolean editResourceGroups() {
		return true;
	}

}
