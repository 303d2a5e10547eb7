/*
 * Contract for a registry of route calendars keyed by calendar id. It lists ids, looks a calendar
 * up, returns the default calendar, and adds new ones. It authenticates an employee against a
 * calendar with a role and pin. It also takes a callback for when a calendar with a given id is
 * added.
 */
package dk.jalrolix.dispatch.calendar;

import dk.jalrolix.dispatch.employee.Employee;

import java.util.List;
import java.util.function.Consumer;

public interface CalendarService {

	public List<String> getRouteCalenders();

	public RouteCalendar getRouteCalendar( String calId );

	public void authenticate( Employee employee, String role, String calId, String pin );

	public RouteCalendar getDefaultRouteCalendar();

	public void addRouteCalendar( RouteCalendar rc );

	public void routeCalendarAdded( String rcId, Consumer<RouteCalendar> callback );

}
