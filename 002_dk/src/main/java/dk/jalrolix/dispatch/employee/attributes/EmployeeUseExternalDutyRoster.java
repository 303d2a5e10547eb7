package dk.jalrolix.dispatch.employee.attributes;

import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.resource.AbstractPropertyAttribute;

/**
 * Employee use of external duty roster
 */
public class EmployeeUseExternalDutyRoster extends AbstractPropertyAttribute<Employee> {
  /**
   * Default ID and label ID
   */
  public static final String DEFAULT_ID = "useExternalDutyRoster";

  /**
   * Creates a new external duty roster attribute.
   */
  public EmployeeUseExternalDutyRoster() {
    super(DEFAULT_ID, DEFAULT_ID);
  }

  /* (non-Javadoc)
   * @see dk.jalrolix.dispatch.resource.ResourceAttribute#getAttribute(dk.jalrolix.dispatch.version.AbstractResource)
   */
  @Override
  public String getAttribute(Employee p) {
    String since = p.getProperty(Employee.PROPERTY_EXTERNAL_DUTYROSTER);
    // The stored date text is shown as is, without parsing, and an unset property shows as an
    // empty string. EmployeeUtil decides whether it applies on a given date.
    return since != null ? since : "";
  }

}
