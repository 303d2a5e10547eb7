/*
 * Concrete role: a named resource with id, name, properties and version, adding nothing beyond the
 * Role constants.
 */
package dk.jalrolix.dispatch.role.impl;

import dk.jalrolix.dispatch.role.Role;
import dk.jalrolix.dispatch.version.NamedResource;
import dk.jalrolix.dispatch.version.Version;

import java.util.Map;

public class RoleImpl extends NamedResource implements Role
{
	public RoleImpl(String id, String name, Map<String, String> prop, Version version)
	{
		super(id, name, prop, version);
	}
}
