/*
 * Service contract for roles kept under the "roles" property set; createRole returns the new
 * role's id, while setRole writes a role under an id the caller chooses.
 */
package dk.jalrolix.dispatch.role;

import dk.jalrolix.dispatch.resource.ResourceService;
import dk.jalrolix.dispatch.version.VersionModifier;

import java.util.Map;

public interface RoleService extends ResourceService<Role>
{
	public final static String ROLE_PROPERTYSET = "roles";
	public final static String ROLE_ENCODING = "([^|]+)";

	public String createRole( String name, Map<String, String> prop, VersionModifier vm );
	public void setRole( String id, String name, Map<String, String> prop, VersionModifier vm );
	public void deactivate();
}
