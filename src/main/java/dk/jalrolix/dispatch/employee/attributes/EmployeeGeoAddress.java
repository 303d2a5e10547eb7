package dk.jalrolix.dispatch.employee.attributes;

import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.location.GeoLocation;
import dk.jalrolix.dispatch.location.attributes.AbstractGeoAddressAttribute;

import java.time.LocalDate;

/**
 * Return the geographical address of an employee
 */
public class EmployeeGeoAddress extends AbstractGeoAddressAttribute<Employee> {
  /**
   * Defaut ID for the employee address
   */
  public static final String DEFAULT_ID = "geoaddress";
  
  /**
   * Creates a new employee address.
   */
  public EmployeeGeoAddress() {
    super(DEFAULT_ID);
  }

  @Override
  public GeoLocation getGeoLocation(Employee e) {
    // Resolved against today's date on every call. The value can therefore change from one day to
    // the next without any edit.
    return e.getGeoLocationOn(LocalDate.now());
  }
  
}
