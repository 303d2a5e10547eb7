/*
 * A static factory that passes the eight services it receives, in the same order, to a new
 * ReportingComponentActivator, which hands them on to DefaultReportService.
 */
package dk.jalrolix.dispatch.reporting.osgi;

import dk.jalrolix.dispatch.activity.ActivityLogService;
import dk.jalrolix.dispatch.calendar.RouteCalendar;
import dk.jalrolix.dispatch.customer.CustomerService;
import dk.jalrolix.dispatch.employee.EmployeeService;
import dk.jalrolix.dispatch.location.GeoDistanceService;
import dk.jalrolix.dispatch.location.Location;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.resource.ResourceProvider;
import dk.jalrolix.dispatch.route.RouteService;

/**
 * Each call creates a new activator; no instance is shared.
 */
public class ReportServiceLoader {

	/**
	 * No argument is checked here; each goes straight to the activator's constructor.
	 */
	public static ReportingComponentActivator load(CustomerService customerService, EmployeeService employeeService,
			RouteService routeService, GeoDistanceService geoDistanceService, PropertyService propertyService,
			ActivityLogService activityLogService, ResourceProvider<Location> locationService, RouteCalendar routeCalendar) {
		// Every parameter has its own distinct type, so a reordered argument fails to compile
		// rather than passing the wrong service.
		return new ReportingComponentActivator(customerService, employeeService, routeService, geoDistanceService,
				propertyService, activityLogService, locationService, routeCalendar);
	}
	
}
