/*
 * Shows an employee's roles as one comma-separated string of role names. Each role reference taken
 * from the employee is resolved by ID through the stored role provider.
 */
package dk.jalrolix.dispatch.employee.attributes;

import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.resource.AbstractPropertyAttribute;
import dk.jalrolix.dispatch.resource.PropertyAttributeInterface;
import dk.jalrolix.dispatch.resource.ResourceProvider;
import dk.jalrolix.dispatch.role.Role;
import dk.jalrolix.dispatch.role.RoleUtil;
import dk.jalrolix.dispatch.version.AbstractNamedResource;
import dk.jalrolix.dispatch.version.ResourceReference;

import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Employee roles
 */
public class EmployeeRole extends AbstractPropertyAttribute<Employee> implements PropertyAttributeInterface {

  /**
   * Default ID and label ID
   */
  public static final String DEFAULT_ID = "roles";
  
  private ResourceProvider<Role> roleService;
  
  /**
   * Creates a new roles attribute.
   * @param roleService The role service
   */
  public EmployeeRole(ResourceProvider<Role> roleService) {
    super(DEFAULT_ID, DEFAULT_ID);
    this.roleService = roleService; 
  }

  /* (non-Javadoc)
   * @see dk.jalrolix.dispatch.resource.ResourceAttribute#getAttribute(dk.jalrolix.dispatch.version.AbstractResource)
   */
  @Override
  public Object getAttribute(Employee e) {
    Set<ResourceReference> roles = RoleUtil.getRoles(e);
    // Pipeline: reference to ID, ID to Role via roleService, drop IDs that resolve to null, then
    // join the names. For example, two references resolving to "Nurse" and "Driver" give "Nurse,
    // Driver". With no roles, or none resolvable, the result is "". Name order follows the
    // iteration order of the returned set.
    return roles.stream().map(ResourceReference::getReferenceId)
      .map(roleService::getResource).filter(Objects::nonNull)
      .map(AbstractNamedResource::getName)
      .collect(Collectors.joining(", "));
  }

}
