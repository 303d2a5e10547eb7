package dk.jalrolix.dispatch.resource.rule;

import dk.jalrolix.dispatch.database.ResourceTransaction;
import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.resource.ForbiddenException;
import dk.jalrolix.dispatch.resource.ResourceProvider;
import dk.jalrolix.dispatch.role.Role;
import dk.jalrolix.dispatch.role.RoleUtil;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.version.Version;

import java.util.Map;

/**
 * Optional rule for changing the update to a resource before it is applied and hence before events are triggered for other rules.
 *
 * @param <R> the type of resource that the rule applies to
 */
public interface PreResourceUpdateRule<R extends AbstractResource> {

	/**
	 * Ignore the resource rule
	 * 
	 * @param id the id of the rule to ignore
	 * @param propertyUpdate the property map to apply the ignore to
	 */
	public static void ignoreRule(String id, Map<String, String> propertyUpdate) {
		// Adds the key "ignorePreRule.<id>" with a null value. ignoreRule(R) looks only for the
		// key's presence.
		propertyUpdate.put("ignorePreRule." + id, null);
	}

	/**
	 * Determines if the rule should be ignored.
	 * 
	 * @param r resource for which it is to be determined if the rule should be ignored.
	 * @return <code>true</code> if the rule should be ignored, otherwise <code>false</code>
	 */
	public default boolean ignoreRule(R r) {
		// getId() must match the id passed to the static ignoreRule for the marker to be found.
		return r.hasProperty("ignorePreRule." + getId());
	}

	/**
	 * Gets the id of the rule
	 * 
	 * @return the id of the rule
	 */
	public String getId();

	/**
	 * Determines if the rule is enabled
	 * 
	 * @return <code>true</code> is the rule is enabled, otherwise <code>false</code>; enabled unless the rule says otherwise
	 */
	public default boolean enabled() {
		return true;
	}

	/**
	 * Applies the rule, if the rule encounters an exception a trace should be written to the logger.
	 * 
	 * @param from source resource 
	 * @param to updated resource
	 * @return a map containing all resulting property changes of the change in source resource
	 */
	public default Map<String, String> apply(R from, R to) {
		return apply(from, to, null);
	}

	/**
	 * Applies the rule to an update made within a transaction; a rule implements this or {@link #apply(AbstractResource, AbstractResource)}.
	 *
	 * @param from source resource
	 * @param to updated resource
	 * @param transaction the transaction of the update
	 * @return a map containing all resulting property changes of the change in source resource
	 */
	public default Map<String, String> apply(R from, R to, ResourceTransaction<R> transaction) {
		return apply(from, to);
	}

	/**
	 * The resource as seen within the transaction: its pending update there, else the provider's.
	 *
	 * @param id the id of the resource
	 * @param provider the provider of committed resources
	 * @param transaction the transaction of the update, may be null
	 * @return the resource or null
	 */
	public default R getResource(String id, ResourceProvider<R> provider, ResourceTransaction<R> transaction) {
		R pending = transaction != null ? transaction.getUpdate(id) : null;
		return pending != null ? pending : provider.getResource(id);
	}

	/**
	 * Admin rights may only be given or taken by an administrator: the editor of the update must be
	 * the system administrator, the server or a system user, or an employee with the admin profile.
	 *
	 * @param update the updated resource
	 * @param employeeProvider the employees
	 * @param roleProvider the roles
	 * @throws ForbiddenException if the editor is not an administrator
	 */
	public default void checkAdminRole(R update, ResourceProvider<Employee> employeeProvider, ResourceProvider<Role> roleProvider) {
		String editor = update.getVersion().getEditorId();
		if ("System administrator".equals(editor) || Version.SYSTEM_ID_SERVER.equals(editor) || Version.isAnyUser(editor)) {
			return;
		}
		Employee employee = editor != null ? employeeProvider.getResource(editor) : null;
		if (!RoleUtil.hasAdminProfile(roleProvider, employee)) {
			throw new ForbiddenException("Only an administrator may change admin rights, editor=" + editor + " resource=" + update.getId());
		}
	}
}
