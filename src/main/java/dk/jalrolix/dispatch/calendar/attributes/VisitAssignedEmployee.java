/*
 * Names the employee responsible for a visit. Completed, cancelled or externally owned visits use
 * the employee id stored on the visit. Otherwise the id comes from the day route header for the
 * visit's route and date. The id is then turned into a display name through the employee provider.
 */
package dk.jalrolix.dispatch.calendar.attributes;

import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.calendar.VisitLifeCycleState;
import dk.jalrolix.dispatch.dayroute.DayRouteHeader;
import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.employee.EmployeeFactory;
import dk.jalrolix.dispatch.resource.AbstractPropertyAttribute;
import dk.jalrolix.dispatch.resource.ResourceProvider;
import dk.jalrolix.dispatch.route.Route;

public class VisitAssignedEmployee extends AbstractPropertyAttribute<ServiceVisit> {

  public static final String DEFAULT_ID = "assignedEmployee";
  
  private ResourceProvider<Employee> employeeService;
  private ResourceProvider<DayRouteHeader> dayRouteService;
  private ResourceProvider<Route> routeService;

	public VisitAssignedEmployee(ResourceProvider<Employee> employeeService, ResourceProvider<DayRouteHeader> dayRouteService, ResourceProvider<Route> routeService) {
    super(DEFAULT_ID, DEFAULT_ID);
    this.employeeService = employeeService;
    this.dayRouteService = dayRouteService;
    this.routeService = routeService;
	}
	
	@Override
	public String getAttribute(ServiceVisit v) {
		// Returned as is when no employee id can be found.
		String s = "-";
		String employeeId = null;
		// Only these visits read the stored property; all other visits go straight to the route
		// lookup.
		if (VisitLifeCycleState.isCompleted(v) || VisitLifeCycleState.isCancelled(v) || v.getCurrentOwner() == ServiceVisit.Origin.External) {
			employeeId = v.getProperty(DEFAULT_ID);
		}
		// Also reached when a completed, cancelled or external visit has no stored id; a visit
		// with no route id keeps "-".
		if (null == employeeId && v.getRouteId() != null) {
      Route r = routeService.getResource(v.getRouteId());
      if (r != null) {
        // The header key combines the route id with the visit's date, so one route can have a
        // different employee each day; a missing header leaves the id null and the result "-".
        DayRouteHeader header = dayRouteService.getResource(DayRouteHeader.getComposedId(v.getRouteId(), v.when().getLocalDate()));
        employeeId = header != null ? header.getAssignedEmployeeId() : null;
      }
      else {
        // A route id that resolves to no route gives "ukendt" rather than "-".
        s = "ukendt";
      }
    }
    if (employeeId != null) {
		  Employee e = employeeService.getResource(employeeId);
			// Both the looked-up employee, which may be null, and the raw id are passed in.
			s = EmployeeFactory.getNameWithLogin(e, employeeId);
		}
		return s;
	}
	
}
