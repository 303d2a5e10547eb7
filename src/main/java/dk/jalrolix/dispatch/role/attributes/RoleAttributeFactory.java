/*
 * Builds the attribute set for Role resources. The base factory is set up with the "Role" type
 * name and the given translater, then a name attribute and two plain property attributes,
 * "profiles" and "scope", are registered in that order.
 */
package dk.jalrolix.dispatch.role.attributes;

import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.resource.AttributeTranslater;
import dk.jalrolix.dispatch.resource.PropertyAttribute;
import dk.jalrolix.dispatch.resource.ResourceAttributeFactory;
import dk.jalrolix.dispatch.resource.ResourceAttributeFactoryController;
import dk.jalrolix.dispatch.resource.ResourceGroup;
import dk.jalrolix.dispatch.resource.ResourceProvider;
import dk.jalrolix.dispatch.role.Role;

/**
 * Attribute factory for roles.
 */
public class RoleAttributeFactory extends ResourceAttributeFactory<Role> {
	
	public RoleAttributeFactory(ResourceAttributeFactoryController controller, ResourceProvider<ResourceGroup> groupProvider, PropertyService propertyService, AttributeTranslater translater) {
		super(controller, groupProvider, propertyService, "Role", translater);
		
		// genericTheme is not declared here and is used only after the super call has completed.
		addNameAttribute(new RoleName(), genericTheme);
		addDefaultAttribute(new PropertyAttribute("profiles", false));
		addDefaultAttribute(new PropertyAttribute("scope", false));
	}

	@Override
	protected boolean editResourceGroups() {
		// Overrides the base factory's hook with a constant true for every role.
		return true;
	}

}
