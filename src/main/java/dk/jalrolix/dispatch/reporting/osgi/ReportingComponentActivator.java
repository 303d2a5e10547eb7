/*
 * Adapts DefaultReportService to the server-module and console-command interfaces, so one object
 * both serves reports and can be registered as a ServerModule and a CommandProvider.
 */
package dk.jalrolix.dispatch.reporting.osgi;

import dk.jalrolix.dispatch.activity.ActivityLogService;
import dk.jalrolix.dispatch.calendar.RouteCalendar;
import dk.jalrolix.dispatch.core.console.CommandProvider;
import dk.jalrolix.dispatch.core.loader.ServerModule;
import dk.jalrolix.dispatch.customer.CustomerService;
import dk.jalrolix.dispatch.employee.EmployeeService;
import dk.jalrolix.dispatch.location.GeoDistanceService;
import dk.jalrolix.dispatch.location.Location;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.reporting.impl.DefaultReportService;
import dk.jalrolix.dispatch.resource.ResourceProvider;
import dk.jalrolix.dispatch.route.RouteService;

/**
 * All reporting behaviour comes from DefaultReportService. Activate and deactivate do nothing, and
 * there is no help text.
 */
public class ReportingComponentActivator extends DefaultReportService implements CommandProvider, ServerModule {

	public ReportingComponentActivator(CustomerService customerService, EmployeeService employeeService,
			RouteService routeService, GeoDistanceService geoDistanceService, PropertyService propertyService,
			ActivityLogService activityLogService, ResourceProvider<Location> locationService, RouteCalendar routeCalendar) {
		// All eight services are forwarded unchanged, in the order DefaultReportService's
		// constructor takes them.
		super(customerService, employeeService, routeService, geoDistanceService, propertyService, activityLogService,
				locationService, routeCalendar);
	}

	/**
	 * Nothing is started or registered here, so within this class the order of activate,
	 * deactivate and report calls makes no difference.
	 */
	@Override
	public void activate() {}

	@Override
	public void deactivate() {}
	
	@Override
	public String getHelp() {
		// Null rather than an empty string: a caller that concatenates this value gets the text
		// "null".
		return null;
	}

}
