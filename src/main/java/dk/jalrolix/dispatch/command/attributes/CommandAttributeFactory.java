/*
 * Builds the attribute factory for Command resources by passing the controller, group provider,
 * property service and translater to the shared resource attribute factory under the resource name
 * "Command". The constructor then registers three default property attributes: type, result and
 * state.
 */
package dk.jalrolix.dispatch.command.attributes;

import dk.jalrolix.dispatch.command.Command;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.resource.AttributeTranslater;
import dk.jalrolix.dispatch.resource.PropertyAttribute;
import dk.jalrolix.dispatch.resource.ResourceAttributeFactory;
import dk.jalrolix.dispatch.resource.ResourceAttributeFactoryController;
import dk.jalrolix.dispatch.resource.ResourceGroup;
import dk.jalrolix.dispatch.resource.ResourceProvider;

/**
 * Attribute factory for commands, registering the type, result and state
 * attributes by default.
 */
public class CommandAttributeFactory extends ResourceAttributeFactory<Command> {

	public CommandAttributeFactory(
			ResourceAttributeFactoryController controller, ResourceProvider<ResourceGroup> groupService,
			PropertyService propertyService,
			AttributeTranslater translater) {
		super(controller, groupService,
				propertyService, "Command", translater);

		// All three attributes are registered in this order and get the same false flag, so they
		// differ only by property name.
		addDefaultAttribute(new PropertyAttribute("type", false));
		addDefaultAttribute(new PropertyAttribute("result", false));
		addDefaultAttribute(new PropertyAttribute("state", false));
	}
}
