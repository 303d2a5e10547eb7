/*
 * Builds the attribute set for roles on top of the generic resource attribute factory, registering
 * the type under the name "Role". The constructor adds three default attributes: the role name
 * under the generic theme, and the profiles and scope properties as property attributes.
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

public class RoleAttributeFactory extends ResourceAttributeFactory<Role>
{
	public RoleAttributeFactory( ResourceAttributeFactoryController controller, ResourceProvider<ResourceGroup> groupService, PropertyService propertyService, AttributeTranslater translater)
	{
		super(controller, groupService, propertyService, "Role", translater);
		addDefaultAttribute(new RoleName(), genericTheme);
		addDefaultAttribute(new PropertyAttribute(Role.PROPERTY_ID_PROFILES, false));
		addDefaultAttribute(new PropertyAttribute(Role.PROPERTY_ID_SCOPE, false));
	}

	/**
	 * Always true for roles, overriding the base class hook.
	 */
	@Override
	protected boolean editResourceGroups()
	{
		return true;
	}
}
