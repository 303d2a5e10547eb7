/*
 * Revalidates employees with the AssignedRoutesOverlap check whenever a route or day-route header
 * changes, mapping each change to the employees it touches.
 */
package dk.jalrolix.dispatch.validation.employee;

import dk.jalrolix.dispatch.dayroute.DayRouteHeader;
import dk.jalrolix.dispatch.dayroute.DayRouteService;
import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.employee.EmployeeService;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.route.Route;
import dk.jalrolix.dispatch.route.RouteService;
import dk.jalrolix.dispatch.validation.ValidationService;
import dk.jalrolix.dispatch.validation.impl.AbstractValidator;

import java.time.LocalDate;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class EmployeeValidator extends AbstractValidator<Employee> {

	private EmployeeService employeeService;

	public EmployeeValidator(ValidationService service, PropertyService propertyService, EmployeeService employeeService, RouteService routeService, DayRouteService dayRouteService) {
		super(service, propertyService);
		this.employeeService = employeeService;
		addValidator(new AssignedRoutesOverlap(routeService, dayRouteService));
		addResoureStream(routeService.resourceUpdated());
		addResoureStream(dayRouteService.resourceUpdated());
	}

	@Override
	protected List<Employee> getResourcesByDayRouteHeader(DayRouteHeader r, DayRouteHeader prev) {
		// Both the current and the previous header contribute their assigned employee id, so the
		// employee who lost the header is re-checked as well as the one who gained it. The
		// distinct step stops a single unchanged employee from being loaded twice.
		return Stream.of(r,prev).filter(Objects::nonNull)
				.map(DayRouteHeader::getAssignedEmployeeId).filter(Objects::nonNull).distinct()
		.map(employeeService::getResource).collect(Collectors.toList());
	}

	@Override
	protected List<Employee> getResourcesByRoute(Route r, Route prev) {
		// Uses the same pairing for routes, taking the default employee from the current and the
		// previous version.
		return Stream.of(r,prev).filter(Objects::nonNull)
				.map(Route::getDefaultEmployee).filter(Objects::nonNull).distinct()
		.map(employeeService::getResource).collect(Collectors.toList());
	}

	@Override
	protected Employee getResource(String resourceId, LocalDate date) {
		// The date is ignored; employees are looked up by id alone.
		return employeeService.getResource(resourceId);
	}
}
