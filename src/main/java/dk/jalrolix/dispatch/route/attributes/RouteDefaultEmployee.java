/*
 * Shows a route's default employee as name with login, resolved through the employee service,
 * while getAttributeRaw returns the stored default employee value.
 */
package dk.jalrolix.dispatch.route.attributes;

import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.employee.EmployeeFactory;
import dk.jalrolix.dispatch.resource.AbstractResourceAttribute;
import dk.jalrolix.dispatch.resource.ResourceProvider;
import dk.jalrolix.dispatch.route.Route;

import java.util.Optional;

/**
 * The default employee for a route
 */
public class RouteDefaultEmployee extends AbstractResourceAttribute<Route>{
  private ResourceProvider<Employee> employeeService;

  public static final String DEFAULT_ID = "defaultemployee";

  public RouteDefaultEmployee(ResourceProvider<Employee> employeeService) {
    super(DEFAULT_ID);
    this.employeeService = employeeService;
  }

  @Override
  public Object getAttribute(Route r) {
    // A missing default, an unresolved employee or a null formatted name all give "-", since
    // Optional.map turns null results into an empty Optional.
    return Optional
      .ofNullable(r.getDefaultEmployee())
      .map(employeeService::getResource)
      .map(EmployeeFactory::getNameWithLogin)
      .orElse("-");
  }

  @Override
  public Object getAttributeRaw(Route r) {
    return r.getDefaultEmployee();
  }

}
