/*
 * Declares the role type as a named resource plus the property keys it uses: "profiles", whose
 * comma-separated values RoleUtil checks, the four known profile values, and "scope".
 */
package dk.jalrolix.dispatch.role;

import dk.jalrolix.dispatch.version.AbstractNamedResource;

/**
 * An interface representing a role.
 *
 */
public interface Role extends AbstractNamedResource
{
	public static final String PROPERTY_ID_PROFILES 		= "profiles";
	public static final String PROPERTY_PROFILE_USER 		= "user";
	public static final String PROPERTY_PROFILE_CONFIG 		= "config";
	public static final String PROPERTY_PROFILE_TEAM 		= "team";
	public static final String PROPERTY_PROFILE_APP 		= "app";
	public static final String PROPERTY_ID_SCOPE 			= "scope";
}
