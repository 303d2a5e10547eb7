/*
 * Role attribute with id "roleName" whose value is the role's name, registered by the role
 * attribute factory.
 */
package dk.jalrolix.dispatch.role.attributes;

import dk.jalrolix.dispatch.resource.AbstractResourceAttribute;
import dk.jalrolix.dispatch.role.Role;

public class RoleName extends AbstractResourceAttribute<Role>
{
	public static final String DEFAULT_ID = "roleName";
	
	public RoleName()
	{
		super(DEFAULT_ID);
	}

	@Override
	public Object getAttribute(Role role)
	{
		return role.getName();
	}

}
