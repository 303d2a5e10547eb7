package dk.jalrolix.dispatch.employee.attributes;

import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.resource.AbstractPropertyAttribute;

/**
 * Return the translated position reporting state of an employee.
 */
public class EmployeePositionReportingState extends AbstractPropertyAttribute<Employee> {

  /**
   * Property for position reporting state
   */
  public static final String PROPERTY_ID = "positionReportingState";
  
  /**
   * This has the same value as PROPERTY_ID, so the property name and the translation key prefix
   * stay in line.
   */
  private static final String ID = "positionReportingState";
  
  /**
   * The position reporting state.
   */
  public static enum PositionReportingState {
    DEFAULT, 
    ALLOWED, 
    NOT_ALLOWED, 
    ACTIVATED,
    DISABLED
  };
  
  
  /**
   * Creates a new position reporting state attribute.
   */
  public EmployeePositionReportingState() {
    super(ID, ID);
  }

  @Override
  public Object getAttribute(Employee v) {
    String value = v.getProperty(PROPERTY_ID);
    // For example, a stored "ALLOWED" is looked up as the key "positionReportingState.ALLOWED". An
    // unset property shows as an empty string.
    return value != null ? translate(ID + "." + value) : "";
  }

}
