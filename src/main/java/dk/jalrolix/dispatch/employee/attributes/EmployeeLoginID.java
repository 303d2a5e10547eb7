package dk.jalrolix.dispatch.employee.attributes;

import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.resource.AbstractResourceAttribute;

import java.util.Arrays;

public class EmployeeLoginID extends AbstractResourceAttribute<Employee> {
  /**
   * Default ID for the employee login attribute
   */
  public static final String DEFAULT_ID = "login";
  
  /**
   * Creates a new attribute for the employee login ID.
   */
  public EmployeeLoginID() {
    super(DEFAULT_ID);
  }

  /* (non-Javadoc)
   * @see dk.jalrolix.dispatch.resource.ResourceAttribute#getAttribute(dk.jalrolix.dispatch.version.AbstractResource)
   */
  @Override
  public String getAttribute(Employee p) {
    // An unset curaId gives null. "user/ab12" gives "ab12", and a value with no slash is returned
    // whole. split drops a trailing empty part, so "user/" gives "user".
    String externalID = p.getProperty("curaId");
    // Use the last "/"-separated segment of the external ID
    return externalID != null ? Arrays.stream(externalID.split("/")).reduce((first,second) -> second).orElse(externalID) : null;
  }

}
