package dk.jalrolix.dispatch.employee.attributes;

import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.resource.AbstractResourceAttribute;

/**
 * Attribute "name": the full name exactly as the employee returns it, with no login added.
 * EmployeeNameWithLogin provides that form.
 */
public class EmployeeName extends AbstractResourceAttribute<Employee> {
  /**
   * Default ID for the employee name attribute
   */
  public static final String DEFAULT_ID = "name";
  
  /**
   * Creates a new attribute for the employee name.
   */
  public EmployeeName() {
    super(DEFAULT_ID);
  }

  /* (non-Javadoc)
   * @see dk.jalrolix.dispatch.resource.ResourceAttribute#getAttribute(dk.jalrolix.dispatch.version.AbstractResource)
   */
  @Override
  public String getAttribute(Employee p) {
    return p.getFullName();
  }

}
