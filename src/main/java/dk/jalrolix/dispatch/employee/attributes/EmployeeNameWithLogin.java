package dk.jalrolix.dispatch.employee.attributes;

import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.employee.EmployeeFactory;
import dk.jalrolix.dispatch.resource.AbstractResourceAttribute;

public class EmployeeNameWithLogin extends AbstractResourceAttribute<Employee> {
  /**
   * Default ID for the employee name with login attribute
   */
  public static final String DEFAULT_ID = "nameWithLogin";
  
  /**
   * Creates a new attribute for the employee name with login.
   */
  public EmployeeNameWithLogin() {
    super(DEFAULT_ID);
  }

  /* (non-Javadoc)
   * @see dk.jalrolix.dispatch.resource.ResourceAttribute#getAttribute(dk.jalrolix.dispatch.version.AbstractResource)
   */
  @Override
  public String getAttribute(Employee p) {
    // This follows the rules of EmployeeFactory.getNameWithLogin. A null employee gives "?", and
    // logins of type device are never appended.
    return EmployeeFactory.getNameWithLogin(p);
  }

}
