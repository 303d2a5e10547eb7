package dk.jalrolix.dispatch.employee.attributes;

import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.location.GeoLocation;
import dk.jalrolix.dispatch.location.attributes.AbstractWrittenAddressAttribute;

import java.util.List;

/**
 * Return the address of an employee
 */
public class EmployeeAddress extends AbstractWrittenAddressAttribute<Employee> {

  /**
   * Defaut ID for the employee address
   */
  public static final String DEFAULT_ID = "address";
  
  /**
   * Creates a new employee address.
   */
  public EmployeeAddress() {
    super(DEFAULT_ID);
  }


  @Override
  protected GeoLocation getGeoLocation(Employee e) {
    List<GeoLocation> addr = e.getGeoLocations();
    // The first stored location is taken as the address. An employee with no locations gives null
    // rather than an exception.
    return addr.isEmpty() ? null : addr.get(0);
  }
  
}
