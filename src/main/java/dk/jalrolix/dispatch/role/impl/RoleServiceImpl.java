/*
 * Stores roles in the "roles" property set through the generic property resource service, building
 * RoleImpl instances for created, loaded, updated and deleted roles. New ids come from a counter
 * that createResource raises to the highest numeric id it has built, so createRole continues past
 * the ids already seen.
 */
package dk.jalrolix.dispatch.role.impl;

import dk.jalrolix.dispatch.property.PropertyResourceServiceImpl;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.role.Role;
import dk.jalrolix.dispatch.role.RoleService;
import dk.jalrolix.dispatch.version.Version;
import dk.jalrolix.dispatch.version.VersionModifier;

import java.util.Map;
import java.util.logging.Level;

public class RoleServiceImpl extends PropertyResourceServiceImpl<Role> implements RoleService
{
	private int groupIdMax;
	
	public RoleServiceImpl( PropertyService propertyService )
	{
		super(propertyService, ROLE_PROPERTYSET);
	}
	
	@Override
	public String createRole( String name, Map<String, String> prop, VersionModifier vm )
	{
		// Pre-increments, so if the highest id seen is 7 the new role gets "8"; the role starts
		// with the null version.
		String id = Integer.toString(++groupIdMax);
		super.setResource(new RoleImpl(id, name, prop, Version.getNullVersion()), vm);
		return id;
	}

	@Override
	public void setRole( String id, String name, Map<String, String> prop, VersionModifier vm )
	{
		super.setResource(new RoleImpl(id,name, prop, Version.getNullVersion()), vm);
	}

	@Override
	protected Role createResource( String id, String name, Map<String, String> properties, Version version )
	{
		try 
		{
            int parsed = Integer.parseInt(id);
            groupIdMax = Math.max(parsed, groupIdMax);
        } 
		catch (NumberFormatException e) 
		{
            // A non-numeric id leaves the counter unchanged, and the role is still built and
            // returned.
            log.log(Level.SEVERE, "Could not parse role id as int, id="+id);
        }
		
		return new RoleImpl(id, name, properties, version);
	}

	@Override
	public Role getDeletedVersion(Role old, Version version)
	{
		return new RoleImpl(old.getId(), old.getName(), old.getProperties(), version);
	}

	@Override
	protected Role getResourceUpdateInstance( Role model, Map<String, String> properties, Version version)
	{
		return new RoleImpl(model.getId(), model.getName(), properties, version);
	}
}
