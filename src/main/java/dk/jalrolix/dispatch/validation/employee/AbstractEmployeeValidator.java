/*
 * Base for employee checks: every employee is included and dated at LocalDate.EPOCH rather than a
 * real day. A day-route or route change triggers a re-check when it is new or alters the employee
 * or the route time, or, for routes, the day groups.
 */
package dk.jalrolix.dispatch.validation.employee;

import dk.jalrolix.dispatch.dayroute.DayRouteHeader;
import dk.jalrolix.dispatch.dayroute.DayRouteUtil;
import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.route.Route;
import dk.jalrolix.dispatch.route.RouteUtil;
import dk.jalrolix.dispatch.validation.impl.AbstractResourceValidator;

import java.time.LocalDate;

public abstract class AbstractEmployeeValidator extends AbstractResourceValidator<Employee> {

	@Override
	public LocalDate getDate(Employee r) {
		return LocalDate.EPOCH;
	}
	
	@Override
	public boolean includeResource(Employee resource) {
		return true;
	}
	
	@Override
	public boolean isValidationNeeded(DayRouteHeader prev, DayRouteHeader current) {
		return prev == null || DayRouteUtil.changeOfEmployee(prev,current) || DayRouteUtil.changeOfRouteWhen(prev, current);
	}
	
	@Override
	public boolean isValidationNeeded(Route prev, Route current) {
		return prev == null || RouteUtil.changeOfRouteWhen(prev, current) || RouteUtil.changedEmployee(current,prev) || RouteUtil.changeOfDayGroups(current, prev);
	}

}
