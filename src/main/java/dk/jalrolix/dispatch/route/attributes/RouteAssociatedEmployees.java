/*
 * Lists the employees referenced by a route. A ResourceReferenceUtil reads the route's references,
 * each id is resolved through the employee service, and EmployeeFactory.getNameWithLogin formats
 * it. getAttributeRaw and getPropertyId work on the same id's stored property, and the attribute
 * is read-only.
 */
package dk.jalrolix.dispatch.route.attributes;

import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.employee.EmployeeFactory;
import dk.jalrolix.dispatch.resource.AbstractResourceAttribute;
import dk.jalrolix.dispatch.resource.PropertyAttributeInterface;
import dk.jalrolix.dispatch.resource.ResourceProvider;
import dk.jalrolix.dispatch.route.Route;
import dk.jalrolix.dispatch.version.ResourceReference;
import dk.jalrolix.dispatch.version.ResourceReferenceUtil;

import java.util.Set;
import java.util.stream.Collectors;

/**
 * Employees associated with a route
 */
public class RouteAssociatedEmployees extends AbstractResourceAttribute<Route> implements PropertyAttributeInterface {
  public static final String DEFAULT_ID = "associatedEmployees";
  private ResourceProvider<Employee> employeeService;
  private ResourceReferenceUtil resourceReferenceUtil;

  public RouteAssociatedEmployees(ResourceProvider<Employee> employeeService) {
    super(DEFAULT_ID);
    this.employeeService = employeeService;
    // Built with DEFAULT_ID, the id that getAttributeRaw and getPropertyId also use.
    this.resourceReferenceUtil = new ResourceReferenceUtil(DEFAULT_ID);
  }

  @Override
  public Object getAttribute(Route r) {
    Set<ResourceReference> groups = resourceReferenceUtil.getResourceReferences(r);
    // Names are joined with a bare comma in set iteration order; a route with no references gives
    // an empty string.
    return groups.stream()
      .map(ResourceReference::getReferenceId)
      .map(employeeService::getResource)
      .map(EmployeeFactory::getNameWithLogin)
      .collect(Collectors.joining(","));
  }

  @Override
  public Object getAttributeRaw(Route r) {
    return r.getProperty(DEFAULT_ID);
  }

  @Override
  public String getPropertyId() {
    return DEFAULT_ID;
  }

  @Override
  public boolean isEditable() {
    return false;
  }
}
