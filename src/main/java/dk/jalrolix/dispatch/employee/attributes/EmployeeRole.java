/*
 * Shows an employee's roles as one comma-separated string of role names, resolved through the role
 * provider given to the constructor.
 */
package dk.jalrolix.dispatch.employee.attributes;

import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.resource.ResourceProvider;
import dk.jalrolix.dispatch.resource.ResourceReferenceAttribute;
import dk.jalrolix.dispatch.role.Role;
import dk.jalrolix.dispatch.role.RoleUtil;
import dk.jalrolix.dispatch.version.ResourceReference;

import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

public class EmployeeRole extends ResourceReferenceAttribute<Employee,Role> {
	
	public static final String DEFAULT_ID = "roles";

	private ResourceProvider<Role> roleService;
	
	public EmployeeRole(ResourceProvider<Role> roleService) {
		super(DEFAULT_ID, DEFAULT_ID, Role.class,true,false);
		this.roleService = roleService;

	}
	
	@Override
	public Object getAttribute(Employee e) {
		
		Set<ResourceReference> roles = RoleUtil.getRoles(e);
		// Each reference id is looked up in roleService, and ids with no role are dropped; for
		// example, roles "Driver" and "Nurse" plus one unresolved reference give "Driver, Nurse",
		// in the order the set iterates.
		return roles.stream().map(r->r.getReferenceId()).map(roleService::getResource).filter(Objects::nonNull).map(r->r.getName()).collect(Collectors.joining(", "));
	}

}
