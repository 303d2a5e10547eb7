/*
 * Pre-update rule for roles: when a role is created or its profiles change, it detects whether the
 * "admin" profile is being added or removed and, if so, calls checkAdminRole with both providers
 * and then logs the change.
 */
package dk.jalrolix.dispatch.role.impl;

import dk.jalrolix.dispatch.database.ResourceTransaction;
import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.resource.ResourceProvider;
import dk.jalrolix.dispatch.resource.rule.PreResourceUpdateRule;
import dk.jalrolix.dispatch.role.Role;
import dk.jalrolix.dispatch.role.RoleUtil;

import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CheckProfileAssignmentRule implements PreResourceUpdateRule<Role> {
	protected Logger log = Logger.getLogger(getClass().getName());
	private ResourceProvider<Role> roleProvider;
	private ResourceProvider<Employee> employeeProvider;

	public CheckProfileAssignmentRule(ResourceProvider<Employee> employeeProvider, ResourceProvider<Role> roleProvider) {
		this.employeeProvider = employeeProvider;
		this.roleProvider = roleProvider;
	}

	@Override
	public String getId() {
		return "checkRoleAdminProfile";
	}

	@Override
	public boolean enabled() {
		return true;
	}

	@Override
	public Map<String, String> apply(Role prev, Role update, ResourceTransaction<Role> transaction) {
		if (prev == null || RoleUtil.profilesChanged(prev, update)) {
			// A new role (prev null) counts as having no admin profile before, so creating a role
			// with "admin" still triggers the check.
			boolean prevHasAdminProfile = prev != null && RoleUtil.hasAnyProfile(prev, List.of("admin"));
			boolean updatedHasAdminProfile = RoleUtil.hasAnyProfile(update, List.of("admin"));
			// XOR is true only when admin presence differs: admin before and not after gives true,
			// while admin on both sides gives false and skips the check.
			if (prevHasAdminProfile ^ updatedHasAdminProfile) {
				checkAdminRole(update, employeeProvider, roleProvider);
				log.log(Level.INFO, " approved admin profile " + (updatedHasAdminProfile ? "added to" : "removed from") + " role=" + update.getId() + " by user=" + update.getVersion().getEditorId());
			}
		}
		// An empty map is returned on every path that reaches here.
		return Map.of();
	}
}
