/*
 * Storage contract for day route headers, adding two date queries to the generic resource storage:
 * days from a given date on, by employee or by route, each excluding one route or employee.
 */
package dk.jalrolix.dispatch.dayroute.impl;

import dk.jalrolix.dispatch.database.ResourcesStorageInterface;
import dk.jalrolix.dispatch.dayroute.DayRouteHeader;

import java.time.LocalDate;
import java.util.List;

public interface DayRouteHeaderStorageInterface extends ResourcesStorageInterface<DayRouteHeader> {

	public List<LocalDate> getAssignedDaysByEmployee(String employeeId, String excludedRoute, LocalDate after);

	public List<LocalDate> getAssignedDaysByRoute(String routeId, String excludedEmployee, LocalDate after);

}
